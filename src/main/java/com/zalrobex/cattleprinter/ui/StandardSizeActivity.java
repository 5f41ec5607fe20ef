/*
 * Lists six standard ID photo sizes with their print dimensions and lets the user either take a
 * new photo or pick an existing image, cropped to the chosen size's width-to-height ratio. A tap
 * on a row stores the photo type label and aspect ratio in fields, then shows a bottom sheet. The
 * sheet's actions read those same fields when starting the camera screen or the image selector.
 * When camera or storage permission is missing it is requested first, and
 * onRequestPermissionsResult resumes the matching action. A working directory under the external
 * cache is emptied when the screen opens and again when it is destroyed.
 */
package com.zalrobex.cattleprinter.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.multi_image_selector.MultiImageSelector;
import com.zalrobex.cattleprinter.ui.adapter.RightArrowAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.FileUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;
import java.util.Arrays;

public class StandardSizeActivity extends BaseActivity {
    public static final String TAG = "StandardSizeActivity";

    /**
     * Built once by initBottomSheetDialog at the end of onCreate. The list click listener can rely
     * on it because clicks only arrive after onCreate has returned.
     */
    private BottomSheetDialog bottomSheetDialog;
    private String standardPhotoType; /* 证件照片类型 */
    private float aspectRatio; /* 证件照片宽高比（宽 / 高） */
    private File standardPhotoDir; /* 用于存放裁剪、处理过的证件照片的目录 */
    /**
     * The rationale dialog shown while a permission request is pending; onRequestPermissionsResult
     * closes it whether or not the permission was granted.
     */
    private Dialog topDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standard_size);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        /* 创建standard目录并删除其中所有图片 */
        standardPhotoDir = new File(getExternalCacheDir() + File.separator + "standard");
        FileUtil.mkDir(standardPhotoDir);
        FileUtil.emptyDir(standardPhotoDir);

        ListView listView = findViewById(R.id.listView);

        String[] photoSizes = getResources().getStringArray(R.array.standard_photo_size);
        // The order must match the standard_photo_size rows and the position switch in the click
        // listener. For example, position 0 is 25*35mm, whose ratio is 25 / 35f, about 0.714.
        String[] printSizes = new String[] {
                getString(R.string.print_size, "25*35mm"),
                getString(R.string.print_size, "35*49mm"),
                getString(R.string.print_size, "22*32mm"),
                getString(R.string.print_size, "35*45mm"),
                getString(R.string.print_size, "33*48mm"),
                getString(R.string.print_size, "35*53mm")
        };

        // Each row shows a size name on the left and, at the same index, its print size on the
        // right.
        RightArrowAdapter adapter = RightArrowAdapter.createInstance(this,
                R.layout.item_bottom_value_right_arrow,
                Arrays.asList(photoSizes),
                Arrays.asList(printSizes));

        listView.setAdapter(adapter);

        /* 点击item显示BottomSheetDialog */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the row position to a type label and a width/height ratio; for example,
                // position 3 gives 35 / 45f, about 0.778. A position outside 0 to 5 leaves the
                // previous selection unchanged.
                switch (position) {
                    case 0:
                        standardPhotoType = "一寸";
                        // The float literal forces float division; the integer division 25 / 35
                        // would give 0.
                        aspectRatio = 25 / 35f;
                        break;
                    case 1:
                        standardPhotoType = "二寸";
                        aspectRatio = 35 / 49f;
                        break;
                    case 2:
                        standardPhotoType = "小一寸";
                        aspectRatio = 22 / 32f;
                        break;
                    case 3:
                        standardPhotoType = "小二寸";
                        aspectRatio = 35 / 45f;
                        break;
                    case 4:
                        standardPhotoType = "大一寸";
                        aspectRatio = 33 / 48f;
                        break;
                    case 5:
                        standardPhotoType = "大二寸";
                        aspectRatio = 35 / 53f;
                        break;
                }

                bottomSheetDialog.show();
            }
        });

        initBottomSheetDialog();
    }

    private void initBottomSheetDialog() {
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);

        View view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_dialog_layout, null);
        bottomSheetDialog.setContentView(view);

        TextView takePhotoTextView = view.findViewById(R.id.takePhotoTextView);

        takePhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(TAG, "Click takePhotoTextView");
                bottomSheetDialog.cancel();
                // Camera permission is checked on every tap. Request code 1 is what
                // onRequestPermissionsResult matches to continue with startStandardPhotoActivity
                // once permission is granted.
                if (ContextCompat.checkSelfPermission(StandardSizeActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    topDialog = DisplayUtil.createTopDialog(StandardSizeActivity.this,
                            getString(R.string.camera_permission_rationale));
                    ActivityCompat.requestPermissions(StandardSizeActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            1);
                } else {
                    startStandardPhotoActivity();
                }
            }
        });

        TextView choosePhotoTextView = view.findViewById(R.id.choosePhotoTextView);

        choosePhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(TAG, "Click choosePhotoTextView");
                bottomSheetDialog.cancel();
                // Storage permission uses request code 2, which resumes with
                // startMultiImageSelector when granted.
                if (ContextCompat.checkSelfPermission(StandardSizeActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    topDialog = DisplayUtil.createTopDialog(StandardSizeActivity.this,
                            getString(R.string.storage_permission_rationale2));
                    ActivityCompat.requestPermissions(StandardSizeActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                } else {
                    startMultiImageSelector();
                }
            }
        });

        TextView cancelTextView = view.findViewById(R.id.cancelTextView);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.cancel();
            }
        });
    }

    /**
     * The extra keys and types (a File, a String and a float) must match what
     * StandardPhotoActivity reads back.
     */
    private void startStandardPhotoActivity() {
        Intent intent = new Intent(this, StandardPhotoActivity.class);
        intent.putExtra("standard_photo_dir", standardPhotoDir);
        intent.putExtra("standard_photo_type", standardPhotoType);
        intent.putExtra("standard_photo_aspect_ratio", aspectRatio);
        startActivity(intent);
    }

    /**
     * Sets up the selector without a camera entry and with a count of 1. It passes the crop module
     * name, type label, ratio and output directory, so the picked image is cropped to the chosen
     * size.
     */
    private void startMultiImageSelector() {
        MultiImageSelector selector = MultiImageSelector.create();
        selector.showCamera(false);
        selector.count(1);
        selector.multi();
        selector.origin(null);
        selector.clipModule("standard_print_module");
        selector.clipImageType(standardPhotoType);
        selector.clipAspectRatio(aspectRatio);
        selector.clipImageDir(standardPhotoDir);
        selector.start(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Closes the rationale dialog first, then checks only the first result. An empty
        // grantResults array is treated like a denial and shows the toast.
        DisplayUtil.closeTopDialog(topDialog);
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startStandardPhotoActivity();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMultiImageSelector();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes the screen; every item is reported as handled because the
        // method returns true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the working directory again as the screen goes away, matching the emptying done
        // in onCreate.
        FileUtil.emptyDir(standardPhotoDir);
    }
}

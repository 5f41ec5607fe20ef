/*
 * Collects one or two certificate images (front and back, or a single page) and hands them to
 * CertificatePrintActivity. The "certificate_type" extra sets each side's aspect ratio and labels
 * in initView. Tapping a slot records which side is being filled in certificateFront, asks for a
 * sub-kind first in combination mode, and then offers camera capture or gallery pick through a
 * bottom sheet. Both routes get the side's ratio and the shared cache folder, and the finished
 * image path comes back as a new intent to onNewIntent, which fills the slot. The folder is
 * emptied on creation and on destroy, so images never outlive one screen session.
 */
package com.zalrobex.cattleprinter.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.multi_image_selector.MultiImageSelector;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.FileUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;
import java.util.ArrayList;

public class CertificateAddActivity extends BaseActivity {
    public static final String TAG = "CertificateAddActivity";

    private Dialog topDialog;

    /**
     * Which slot the next returned image fills: true for the first, false for the second. Every
     * slot tap sets it before any dialog opens, and startCerPhotoActivity, startMultiImageSelector
     * and onNewIntent read it later, so it must not change between a tap and the image's return.
     */
    private boolean certificateFront = true;
    private BottomSheetDialog bottomSheetDialog;

    private RelativeLayout firstCerRelativeLayout;
    private RelativeLayout secondCerRelativeLayout;

    private ImageView firstCerImageView;
    private ImageView secondCerImageView;
    /**
     * Null until an image arrives for that slot; confirm needs at least one of the two paths to be
     * non-null.
     */
    private String certificateFrontPath;
    private String certificateBackPath;

    private String certificateType;
    /**
     * Width-to-height ratio for the first slot, used both to size the shown image and as the crop
     * ratio sent to the capture and pick screens.
     */
    private float aspectRatio;
    /**
     * Ratio for the second slot. In combination mode only the choice in the second list dialog
     * sets it, and it stays 0 for types that set no second ratio.
     */
    private float aspectRatio2;
    /**
     * Copy of aspectRatio2 taken only when a second image actually arrives, so reopening the
     * second list and picking another entry without adding an image does not change the ratio sent
     * to printing.
     */
    private float realAspectRatio2;

    private File certificateDir;

    private AlertDialog.Builder combinateCer1ListDialog;
    private AlertDialog.Builder combinateCer2ListDialog;

    private String[] combinateCer1List;
    private String[] combinateCer2List;
    /**
     * Checked holds the entry just tapped in a list dialog; Selected holds the entry whose image
     * was accepted and is preselected next time. -1 means none, so the dialog opens with nothing
     * checked.
     */
    private int combinateCer1CheckedItem = -1;
    private int combinateCer1SelectedItem = -1;
    private int combinateCer2CheckedItem = -1;
    private int combinateCer2SelectedItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//是否显示返给按钮
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Images live under a "certificate" folder in the app's external cache. Emptying it right
        // after creating it drops files from earlier sessions, so the fixed front/back file names
        // start fresh.
        certificateDir = new File(getExternalCacheDir() + File.separator + "certificate");
        FileUtil.mkDir(certificateDir);
        FileUtil.emptyDir(certificateDir);

        // Each slot has two tap targets: this placeholder layout, shown until an image arrives,
        // and the image view that replaces it (see initView), so a filled slot can be tapped to
        // pick again.
        firstCerRelativeLayout = findViewById(R.id.firstCerRelativeLayout);
        firstCerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "Click firstCerRelativeLayout");
                certificateFront = true;
                // Combination mode first asks which kind of certificate goes in this slot; the
                // list's click handler then opens the same bottom sheet.
                if ("combination_certificate".equals(certificateType)) {
                    popCombinateCer1ListDialog();
                } else {
                    bottomSheetDialog.show();
                }
            }
        });

        secondCerRelativeLayout = findViewById(R.id.secondCerRelativeLayout);
        secondCerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "Click secondCerRelativeLayout");
                certificateFront = false;
                if ("combination_certificate".equals(certificateType)) {
                    popCombinateCer2ListDialog();
                } else {
                    bottomSheetDialog.show();
                }
            }
        });

        Button confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With neither side filled there is nothing to print, so a tip is shown and no
                // screen is started.
                if (certificateFrontPath == null && certificateBackPath == null) {
                    Toast.makeText(CertificateAddActivity.this,
                            R.string.add_picture_tips,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(CertificateAddActivity.this,
                        CertificatePrintActivity.class);
                // Paths go in front then back, and each ratio extra is sent only with its image;
                // for example, with only a back image the list has one entry and only
                // "certificate_aspect_ratio2" is set.
                ArrayList<String> certificatePaths = new ArrayList<>();
                if (certificateFrontPath != null) {
                    certificatePaths.add(certificateFrontPath);
                    intent.putExtra("certificate_aspect_ratio", aspectRatio);
                }
                if (certificateBackPath != null) {
                    certificatePaths.add(certificateBackPath);
                    intent.putExtra("certificate_aspect_ratio2", realAspectRatio2);
                }
                intent.putStringArrayListExtra("certificatePaths", certificatePaths);
                intent.putExtra("certificate_type", certificateType);
                startActivity(intent);
            }
        });

        // initView must run after both slot layouts are looked up, because the business license
        // branch hides the second one and resizes the first.
        initView();
        initBottomSheetDialog();
    }

    /**
     * Reads the certificate type and sets labels and ratios to match; an unknown or missing type
     * leaves both ratios at 0 and the layout's default texts.
     */
    @SuppressLint("SetTextI18n")
    private void initView() {
        firstCerImageView = findViewById(R.id.firstCerImageView);
        secondCerImageView = findViewById(R.id.secondCerImageView);

        TextView titleTextView = findViewById(R.id.tv_title);
        TextView tipTextView = findViewById(R.id.tipTextView);
        TextView firstCerTextView = findViewById(R.id.tv_name1);
        TextView secondCerTextView = findViewById(R.id.tv_name2);

        Intent intent = getIntent();
        certificateType = intent.getStringExtra("certificate_type");

        // For these two-sided types both slots share one ratio. The shown width is later height
        // times ratio, so a 200 px high slot at 1.4666667 becomes (int) 293.33 = 293 px wide.
        if ("common_certificates".equals(certificateType)) {//普通证件
            aspectRatio = (float) 1.5851852;
            aspectRatio2 = (float) 1.5851852;
            titleTextView.setText(R.string.common_certificates);
            firstCerTextView.setText(R.string.common_certificates_names1);
            secondCerTextView.setText(R.string.common_certificates_names2);
        } else if ("household_registration_book".equals(certificateType)) {//户口簿副本
            aspectRatio = (float) 1.3619047;
            aspectRatio2 = (float) 1.3619047;
            titleTextView.setText(R.string.household_registration_book);
            firstCerTextView.setText(R.string.household_registration_book_name1);
            secondCerTextView.setText(R.string.household_registration_book_name2);
        } else if ("motor_vehicle_certificate".equals(certificateType)) {//机动车证件
            aspectRatio = (float) 1.4666667;
            aspectRatio2 = (float) 1.4666667;
            titleTextView.setText(R.string.motor_vehicle_certificate);
            firstCerTextView.setText(R.string.motor_vehicle_certificate_names1);
            secondCerTextView.setText(R.string.motor_vehicle_certificate_names2);
        } else if ("business_license".equals(certificateType)) {//营业执照
            aspectRatio = (float) 0.70714283;
            titleTextView.setText(R.string.business_license);
            secondCerRelativeLayout.setVisibility(View.GONE);
            tipTextView.setText(R.string.certificate_add_tips2);
            firstCerTextView.setText(R.string.business_license);
            ViewGroup.LayoutParams layoutParams = firstCerRelativeLayout.getLayoutParams();
            int marginPx = DisplayUtil.dp2px(this, 50);
            layoutParams.height = layoutParams.height * 2 + marginPx;

            layoutParams = firstCerImageView.getLayoutParams();
            layoutParams.height = layoutParams.height * 2 + marginPx;
        } else if ("combination_certificate".equals(certificateType)) {//组合证件
            aspectRatio = (float) 1.5851852;
            titleTextView.setText(R.string.combination_certificate);
            firstCerTextView.setText(R.string.combination_certificate_name1);
            secondCerTextView.setText(R.string.combination_certificate_name2);

            combinateCer1ListDialog = new AlertDialog.Builder(CertificateAddActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
            combinateCer1ListDialog.setTitle(R.string.combination_certificate_name1);
            combinateCer1List = getResources().getStringArray(R.array.combination_certificate1_names);

            combinateCer2ListDialog = new AlertDialog.Builder(CertificateAddActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
            combinateCer2ListDialog.setTitle(R.string.combination_certificate_name2);
            combinateCer2List = getResources().getStringArray(R.array.combination_certificate2_names);
        }

        firstCerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "Click firstCerImageView");
                certificateFront = true;
                if ("combination_certificate".equals(certificateType)) {
                    popCombinateCer1ListDialog();
                } else {
                    bottomSheetDialog.show();
                }
            }
        });

        secondCerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "Click secondCerImageView");
                certificateFront = false;
                if ("combination_certificate".equals(certificateType)) {
                    popCombinateCer2ListDialog();
                } else {
                    bottomSheetDialog.show();
                }
            }
        });
    }

    /**
     * Reuses the stored builder and sets its item list again each time, so the preselected entry
     * reflects the last accepted image. Choosing an entry only records it as checked and opens the
     * bottom sheet; it becomes the selection only when an image comes back in onNewIntent.
     */
    private void popCombinateCer1ListDialog() {
        combinateCer1ListDialog.setSingleChoiceItems(combinateCer1List, combinateCer1SelectedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        combinateCer1CheckedItem = which;
                        bottomSheetDialog.show();
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Works like the first list, but the choice also fixes the second slot's ratio: entry 0 gives
     * 1.3619047 and any other entry gives 1.4666667. The ratio is set before the user picks a
     * source in the sheet, so the capture or pick screen receives the chosen value.
     */
    private void popCombinateCer2ListDialog() {
        combinateCer2ListDialog.setSingleChoiceItems(combinateCer2List, combinateCer2SelectedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        combinateCer2CheckedItem = which;
                        bottomSheetDialog.show();
                        dialog.dismiss();
                        if (which == 0) {
                            aspectRatio2 = (float) 1.3619047;
                        } else {
                            aspectRatio2 = (float) 1.4666667;
                        }
                    }
                }).show();
    }

    /**
     * Builds the single source-choice sheet once. Every slot tap shows this same instance, and
     * each option cancels it before acting.
     */
    private void initBottomSheetDialog() {
        bottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View rootView = layoutInflater.inflate(R.layout.bottom_sheet_dialog_layout, null);
        bottomSheetDialog.setContentView(rootView);

        TextView takePhotoTextView = rootView.findViewById(R.id.takePhotoTextView);
        takePhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "Click takePhotoTextView");
                bottomSheetDialog.cancel();

                // Without camera permission, a rationale dialog is shown at the top while the
                // system prompt runs. Request code 1 routes the answer to
                // onRequestPermissionsResult, which closes that dialog and starts capture if
                // permission was granted.
                if (ContextCompat.checkSelfPermission(CertificateAddActivity.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 不具有拍照权限，需要进行权限申请
                    topDialog = DisplayUtil.createTopDialog(CertificateAddActivity.this,
                            getString(R.string.camera_permission_rationale));
                    ActivityCompat.requestPermissions(CertificateAddActivity.this,
                            new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    startCerPhotoActivity();
                }
            }
        });
        TextView choosePhotoTextView = rootView.findViewById(R.id.choosePhotoTextView);
        choosePhotoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "Click choosePhotoTextView");
                bottomSheetDialog.cancel();

                // Same pattern for storage with request code 2, leading to the image picker
                // instead.
                if (ContextCompat.checkSelfPermission(CertificateAddActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 不具有储存空间读取权限，需要进行权限申请
                    topDialog = DisplayUtil.createTopDialog(CertificateAddActivity.this,
                            getString(R.string.storage_permission_rationale2));
                    ActivityCompat.requestPermissions(CertificateAddActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    startMultiImageSelector();
                }
            }
        });
        TextView cancelTextView = rootView.findViewById(R.id.cancelTextView);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.cancel();
            }
        });
    }

    /**
     * Receives the finished image path from the capture or pick flow. certificateFront, as set by
     * the last tap, picks the slot. The image view's width is set from its height and that slot's
     * ratio, the bitmap is decoded from the file, and the placeholder is hidden. Only here does
     * the list choice become the preselected entry.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);

        String certificatePath = intent.getStringExtra("certificate_path");

        ViewGroup.LayoutParams layoutParams;
        if (certificateFront) {
            layoutParams = firstCerImageView.getLayoutParams();
            layoutParams.width = (int) (layoutParams.height * aspectRatio);
            certificateFrontPath = certificatePath;
            firstCerImageView.setImageBitmap(BitmapFactory.decodeFile(certificatePath));
            firstCerImageView.setVisibility(View.VISIBLE);
            firstCerRelativeLayout.setVisibility(View.GONE);

            combinateCer1SelectedItem = combinateCer1CheckedItem;
        } else {
            layoutParams = secondCerImageView.getLayoutParams();
            layoutParams.width = (int) (layoutParams.height * aspectRatio2);
            certificateBackPath = certificatePath;
            secondCerImageView.setImageBitmap(BitmapFactory.decodeFile(certificatePath));
            secondCerImageView.setVisibility(View.VISIBLE);
            secondCerRelativeLayout.setVisibility(View.GONE);

            combinateCer2SelectedItem = combinateCer2CheckedItem;
            realAspectRatio2 = aspectRatio2;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every menu item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The rationale dialog is closed first, whatever the answer.
        DisplayUtil.closeTopDialog(topDialog);
        switch (requestCode) {
            case 1://摄像头权限申请
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户授予了权限，执行相应的操作
                    startCerPhotoActivity();
                } else {
                    // 用户拒绝了权限
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;

            case 2://储存空间读取权限申请
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户授予了权限，执行相应的操作
                    startMultiImageSelector();
                } else {
                    // 用户拒绝了权限
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Passes the shared folder (a File, sent as Serializable), the side and that side's ratio.
     * CertificatePhotoActivity names its file from the side and hands the ratio on for cropping.
     */
    private void startCerPhotoActivity() {
        Intent intent = new Intent(this, CertificatePhotoActivity.class);
        intent.putExtra("certificate_dir", certificateDir);
        intent.putExtra("certificate_front", certificateFront);
        intent.putExtra("certificate_type", certificateType);
        if (certificateFront) {
            intent.putExtra("certificate_aspect_ratio", aspectRatio);
        } else {
            intent.putExtra("certificate_aspect_ratio", aspectRatio2);
        }
        startActivity(intent);
    }

    /**
     * Asks for one image only, with no camera tile in the picker. The crop settings mirror
     * startCerPhotoActivity, so both routes crop to the side's ratio with certificateDir given as
     * the clip folder.
     */
    private void startMultiImageSelector() {
        MultiImageSelector selector = MultiImageSelector.create();
        selector.showCamera(false);  //是否显示拍照
        selector.count(1);   //单选 1 多选 >1
        selector.multi();
        selector.origin(null);
        selector.clipModule("certificate_print_module");
        selector.clipImageType(certificateType);
        if (certificateFront) {
            selector.clipAspectRatio(aspectRatio);
        } else {
            selector.clipAspectRatio(aspectRatio2);
        }
        selector.clipImageDir(certificateDir);
        selector.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the folder on exit so captured images are not kept after the screen is gone.
        FileUtil.emptyDir(certificateDir);
    }
}

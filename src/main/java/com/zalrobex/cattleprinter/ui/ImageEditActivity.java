package com.zalrobex.cattleprinter.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.ui.view.ClipViewLayout;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;

/**
 * Crops the image_path picture with a frame of clip_aspect_ratio (width / height), writes the crop
 * into clip_image_dir and hands it on by clip_module: "standard_print_module" goes to
 * StandardPrintActivity, "certificate_print_module" goes back to the CertificateAddActivity that
 * started the flow (its onNewIntent takes certificate_path).
 */
public class ImageEditActivity extends BaseActivity {
    public static final String TAG = "ImageEditActivity";

    /** 裁剪框左右至少留出的边距(dp) */
    private static final int CLIP_MARGIN_DP = 20;

    private ClipViewLayout clipViewLayout;
    private String clipImageType;
    private String clipModule;
    private File clipImageDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_edit);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.image_edit_title);
        }

        Intent intent = getIntent();
        final String imagePath = intent.getStringExtra("image_path");
        clipImageType = intent.getStringExtra("clip_image_type");
        // This is 0 when the extra is absent. The layout pass below treats any ratio of 0 or less
        // as a square frame.
        final float aspectRatio = intent.getFloatExtra("clip_aspect_ratio", 0);
        clipModule = intent.getStringExtra("clip_module");
        clipImageDir = (File) intent.getSerializableExtra("clip_image_dir");

        // ClipViewLayout's touch and rotate handling need a loaded image, so an unreadable one
        // ends the screen here.
        if (imagePath == null || BitmapUtil.getImageWidthHeight(imagePath)[0] <= 0) {
            Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        clipViewLayout = findViewById(R.id.clipViewLayout);
        clipViewLayout.setAspectRatio(aspectRatio);
        // The frame spans the width less the margins; a tall frame that would not fit the height
        // is narrowed by a wider horizontal padding, which ClipViewLayout's border check uses too.
        // The padding needs the measured size and must be set before the image is placed, so the
        // image is set here and placed on the layout pass that requestLayout brings.
        clipViewLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the padding and image are set only once. The
                        // requestLayout below would otherwise fire this listener again and reload
                        // the image.
                        clipViewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        float density = getResources().getDisplayMetrics().density;
                        float margin = CLIP_MARGIN_DP * density;
                        int width = clipViewLayout.getWidth();
                        float clipWidth = width - 2 * margin;
                        float maxHeight = clipViewLayout.getHeight() - 2 * margin;
                        // ClipView keeps a square frame for a missing ratio.
                        float ratio = aspectRatio > 0 ? aspectRatio : 1;
                        // For example, width 1080 px at density 3 gives margin 60 and clipWidth
                        // 960. With height 1500, maxHeight is 1380. A ratio of 0.5 needs 1920 px
                        // of height, so clipWidth shrinks to 1380 * 0.5 = 690.
                        if (clipWidth / ratio > maxHeight) {
                            clipWidth = maxHeight * ratio;
                        }
                        // setHorizontalPadding takes dp, hence the division by density. In the
                        // example above, (1080 - 690) / 2 / 3 = 65 dp on each side.
                        clipViewLayout.setHorizontalPadding((width - clipWidth) / 2 / density);
                        clipViewLayout.setImageSrc(imagePath);
                        clipViewLayout.requestLayout();
                    }
                });

        Button rotateButton = findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipViewLayout.rotate90();
            }
        });

        Button restoreButton = findViewById(R.id.restoreButton);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clipViewLayout.restore();
            }
        });
    }

    /**
     * 保存裁剪结果并交给下一个界面。每次裁剪写入新文件，证件的正反面因此不会互相覆盖。
     */
    private void confirm() {
        // A null crop leaves the screen open so the user can try again.
        Bitmap bitmap = clipViewLayout.clip();
        if (bitmap == null) {
            Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name comes from the current time in milliseconds, so each confirm writes its
        // own file in clipImageDir.
        String clipPath = new File(clipImageDir, "clip_" + System.currentTimeMillis() + ".jpg")
                .getAbsolutePath();
        try {
            BitmapUtil.saveBitmap(bitmap, clipPath);
        } catch (Exception e) {
            // A failed save also keeps the screen open and hands nothing on.
            LogUtil.e(TAG, "saveBitmap failed: " + e.getMessage());
            Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Any other or missing clip_module only saves the file and closes the screen.
        if ("standard_print_module".equals(clipModule)) {
            Intent intent = new Intent(this, StandardPrintActivity.class);
            // StandardPrintActivity receives clip_image_type under the key standardSize.
            intent.putExtra("standardSize", clipImageType);
            intent.putExtra("standardPhotoPath", clipPath);
            startActivity(intent);
        } else if ("certificate_print_module".equals(clipModule)) {
            // Returns to the CertificateAddActivity instance below in the task, which keeps the
            // side being filled, instead of creating a new one.
            Intent intent = new Intent(this, CertificateAddActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("certificate_path", clipPath);
            startActivity(intent);
        }
        // Runs after a successful save in every module case, so the user cannot return to this
        // crop with back.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_confirm_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.confirmItem) {
            // When confirm fails, it returns before finish, so the screen stays open.
            confirm();
        }
        return true;
    }
}

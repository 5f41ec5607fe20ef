/*
 * Camera screen for one certificate side with two modes: a live preview with a shutter, and a
 * confirm view for the shot just taken. The shot arrives as a bitmap through the surface view's
 * callback, which switches to confirm mode. Accepting writes it into the caller's folder under a
 * name chosen by side, opens ImageEditActivity with the crop ratio, type and folder, and closes
 * this screen. Rejecting, or pressing back in confirm mode, returns to the preview.
 */
package com.zalrobex.cattleprinter.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.ui.view.CameraSurfaceView;
import com.zalrobex.cattleprinter.ui.view.CameraTopRectView;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;

@SuppressLint("ClickableViewAccessibility")
public class CertificatePhotoActivity extends BaseActivity {
    public static final String TAG = "CertificatePhotoActivity";

    private CameraSurfaceView cameraSurfaceView;
    private RelativeLayout photoRelativeLayout;
    private RelativeLayout photoConfirmRelativeLayout;
    private String picPath;
    private Bitmap picBmp;
    private File certificateDir;
    private boolean certificateFront = true;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_photo);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageButton photoImageButton = findViewById(R.id.photoImageButton);
        cameraSurfaceView = findViewById(R.id.cameraSurfaceView);
        // The shutter is disabled when a shot is requested and re-enabled only here, so repeated
        // taps cannot start a second capture before the first bitmap arrives.
        cameraSurfaceView.setOnPictureTakenListener(new CameraSurfaceView.OnPictureTakenListener() {
            @Override
            public void onPictureTaken(Bitmap bitmap) {
                picBmp = bitmap;

                enterPhotoConfirmUI();

                photoImageButton.setClickable(true);
            }
        });
        photoRelativeLayout = findViewById(R.id.photoRelativeLayout);
        photoConfirmRelativeLayout = findViewById(R.id.photoConfirmRelativeLayout);

        // Scales the shutter down on press and back on release, then passes the event to the
        // button's own handler so its click listener still fires; returning true keeps the rest of
        // the touch sequence coming to this listener.
        @SuppressLint("ClickableViewAccessibility") View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        photoImageButton.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        photoImageButton.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                        break;
                    default:
                        break;
                }
                photoImageButton.onTouchEvent(event);
                return true;
            }
        };
        photoImageButton.setOnTouchListener(mOnTouchListener);
        photoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "photoImageButton click!");
                photoImageButton.setClickable(false);
                cameraSurfaceView.takePicture();
            }
        });

        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The overlay rectangle is linked to the preview and takes the side's ratio. 0, the
        // default when the extra is absent, leaves the overlay's own ratio unchanged.
        CameraTopRectView cameraTopRectView = findViewById(R.id.rectOnCamera);
        cameraSurfaceView.setTopView(cameraTopRectView);

        Intent intent = getIntent();
        String certificateType = intent.getStringExtra("certificate_type");
        float aspectRatio = intent.getFloatExtra("certificate_aspect_ratio", 0);
        if (aspectRatio != 0) {
            cameraTopRectView.setAspectRatio(aspectRatio);
        }
        // The caller sends this as a Serializable File. The saved image must land here because the
        // caller empties this folder on start and on exit.
        certificateDir = (File) intent.getSerializableExtra("certificate_dir");
        certificateFront = intent.getBooleanExtra("certificate_front", true);


        ImageButton confirmImageButton = findViewById(R.id.confirmImageButton);
        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving has to come first, since saveBitmap is what sets picPath before it goes
                // into the intent.
                saveBitmap(picBmp);

                Intent intent = new Intent(CertificatePhotoActivity.this,
                        ImageEditActivity.class);
                intent.putExtra("image_path", picPath);
                intent.putExtra("clip_image_type", certificateType);
                intent.putExtra("clip_aspect_ratio", aspectRatio);
                intent.putExtra("clip_module", "certificate_print_module");
                intent.putExtra("clip_image_dir", certificateDir);
                startActivity(intent);
                CertificatePhotoActivity.this.finish();
            }
        });
        ImageButton cancelImageButton = findViewById(R.id.cancelImageButton);
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPhotoUI();
            }
        });
    }

    /**
     * In confirm mode, back discards the shot and returns to the preview instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (photoRelativeLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            enterPhotoUI();
        }
    }

    /**
     * Fixed names per side mean a new shot overwrites the earlier one for that side. A null bitmap
     * writes nothing and leaves picPath as it was.
     */
    private void saveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                String fileName;
                if (certificateFront) {
                    fileName = "certificate_front.jpg";
                } else {
                    fileName = "certificate_back.jpg";
                }
                picPath = certificateDir + File.separator + fileName;
                LogUtil.d(TAG, "---------自定义照片保存路径：" + picPath);
                BitmapUtil.saveBitmap(bitmap, picPath);
            } catch (Exception e) {
                // No file to edit: the editor gets no path and says the image is unusable.
                picPath = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Restarts the camera preview so another shot can be taken.
     */
    private void enterPhotoUI() {
        photoRelativeLayout.setVisibility(View.VISIBLE);
        photoConfirmRelativeLayout.setVisibility(View.GONE);
        cameraSurfaceView.startPreview();
    }

    private void enterPhotoConfirmUI() {
        photoRelativeLayout.setVisibility(View.GONE);
        photoConfirmRelativeLayout.setVisibility(View.VISIBLE);
    }
}

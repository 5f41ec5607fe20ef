/*
 * Takes a photo with CameraXView into standard.jpg in the directory passed by the caller, then
 * crops it to the rectangle drawn by CameraXTopView, mirroring front-camera shots. The result is
 * held in memory and shown in a confirm layout. Confirming writes it over the same file and opens
 * ImageEditActivity with that path, the photo type, the aspect ratio and the directory. The camera
 * layout and the confirm layout are toggled by enterPhotoUI and enterPhotoConfirmUI. Those methods
 * also bind and unbind the camera, so only one of the two screens is ever active.
 */
package com.zalrobex.cattleprinter.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.camera.core.CameraSelector;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.ui.view.CameraXTopView;
import com.zalrobex.cattleprinter.ui.view.CameraXView;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;

public class StandardPhotoActivity extends BaseActivity {
    public static final String TAG = "StandardPhotoActivity";
    private CameraXView cameraXView;
    private RelativeLayout photoRelativeLayout;
    private RelativeLayout photoConfirmRelativeLayout;
    /**
     * Holds the scaled, cropped and possibly mirrored capture from the picture callback until
     * confirm; each new capture replaces it.
     */
    private Bitmap bitmap;
    /**
     * One path is used for the camera output, for decoding, for saving and for the
     * ImageEditActivity intent, so the cropped image overwrites the raw capture.
     */
    private String picPath;
    private File picCacheDir;//拍照得到的照片存放目录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置布局
        setContentView(R.layout.activity_standard_photo);
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        final String standardPhotoType = intent.getStringExtra("standard_photo_type");
        final float aspectRatio = intent.getFloatExtra("standard_photo_aspect_ratio", 0);
        // The directory extra must be present; without it getAbsolutePath on the next line throws.
        picCacheDir = (File) intent.getSerializableExtra("standard_photo_dir");
        picPath = picCacheDir.getAbsolutePath() + File.separator + "standard.jpg";//拍照得到的照片路径
        //拍照按钮
        final ImageButton photoImageButton = (ImageButton) findViewById(R.id.photoImageButton);
        //相机顶层透明界面
        final CameraXTopView cameraXTopView = (CameraXTopView) findViewById(R.id.rectOnCamera);
        // 0 is the getFloatExtra default when no ratio was passed, so the overlay keeps its own
        // rectangle.
        if (aspectRatio != 0) {
            cameraXTopView.setAspectRatio(aspectRatio);
        }
        //拍照控件
        cameraXView = (CameraXView) findViewById(R.id.cameraXView);
        cameraXView.openCamera(this, picPath, new CameraXView.OnPictureTakenListener() {
            @Override
            public void onPictureTaken(final Boolean isSuccess, final int cameraType) {
                // The result is applied on the UI thread because it changes views and button
                // state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Re-enabled on both outcomes; the click handler disables it, so a second
                        // tap cannot start another capture while one is in progress.
                        photoImageButton.setClickable(true);
                        if (!isSuccess) {
                            //拍照失败
                            Toast.makeText(StandardPhotoActivity.this, R.string.photo_fail
                                    , Toast.LENGTH_SHORT).show();
                        } else {
                            //成功拍照后, 进入拍照截图界面
                            bitmap = BitmapFactory.decodeFile(picPath);
                            LogUtil.d(TAG, "bitmap.width = " + bitmap.getWidth() + ", bitmap.height = " + bitmap.getHeight());
                            int width = cameraXTopView.getViewWidth();
                            int height = cameraXTopView.getViewHeight();
                            LogUtil.d(TAG, "cameraXTopView.width = " + width + ", cameraXTopView.height = " + height);
                            // Scaling the capture to the overlay's size puts both in one
                            // coordinate space, so the overlay rectangle serves directly as crop
                            // bounds; e.g. a rect from (100,200) to (500,700) crops a 400 x 500
                            // region.
                            bitmap = BitmapUtil.zoomBitmap(bitmap, width, height);
                            int rectLeft = cameraXTopView.getRectLeft();
                            int rectTop = cameraXTopView.getRectTop();
                            int rectRight = cameraXTopView.getRectRight();
                            int rectBottom = cameraXTopView.getRectBottom();
                            bitmap = BitmapUtil.cropBitmap(bitmap, rectLeft, rectTop, rectRight - rectLeft, rectBottom - rectTop);
                            if (cameraType == CameraSelector.LENS_FACING_FRONT) {
                                //镜像照片
                                bitmap = BitmapUtil.reverseBitmap(bitmap);
                            }
                            // The camera is unbound here and rebound only when the user returns
                            // through cancel or back.
                            enterPhotoConfirmUI();
                        }
                    }
                });
            }
        });
        photoRelativeLayout = (RelativeLayout) findViewById(R.id.photoRelativeLayout);
        photoConfirmRelativeLayout = (RelativeLayout) findViewById(R.id.photoConfirmRelativeLayout);
        //拍照按钮触摸监听注册
        photoImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        photoImageButton.animate().scaleX(0.9f).scaleY(0.9f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                        photoImageButton.animate().scaleX(1).scaleY(1).setDuration(100).start();
                        break;
                }
                // The listener returns true and so consumes the event; forwarding it keeps the
                // button's own click handling, and with it the click listener, working. The scale
                // animation is visual feedback only.
                photoImageButton.onTouchEvent(event);
                return true;
            }
        });
        //拍照按钮监听注册
        photoImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "photoImageButton click!");
                photoImageButton.setClickable(false);
                cameraXView.takePicture();
            }
        });
        //返回键
        ImageButton photoCancelImageButton = (ImageButton) findViewById(R.id.photoCancelImageButton);
        photoCancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //翻转摄像头镜头
        ImageButton shotCutImageButton = (ImageButton) findViewById(R.id.shotCutImageButton);
        shotCutImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraXView.shotCut();
            }
        });
        //照片确认按钮
        ImageButton confirmImageButton = (ImageButton) findViewById(R.id.confirmImageButton);
        confirmImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存照片
                saveBitmap(bitmap);
                //跳转至图片处理界面
                Intent imageEditIntent = new Intent(StandardPhotoActivity.this, ImageEditActivity.class);
                // saveBitmap ran first, so the file at picPath that ImageEditActivity reads is the
                // cropped image. finish() removes this screen, so back from the editor does not
                // return to the camera.
                imageEditIntent.putExtra("clip_image_type", standardPhotoType);
                imageEditIntent.putExtra("clip_aspect_ratio", aspectRatio);
                imageEditIntent.putExtra("image_path", picPath);
                imageEditIntent.putExtra("clip_image_dir", picCacheDir);
                imageEditIntent.putExtra("clip_module", "standard_print_module");
                startActivity(imageEditIntent);
                finish();
            }
        });
        //照片取消按钮
        ImageButton cancelImageButton = (ImageButton) findViewById(R.id.cancelImageButton);
        cancelImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //切换至相机
                enterPhotoUI();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭相机
        cameraXView.closeCamera();
    }

    @Override
    public void onBackPressed() {
        // In camera mode back leaves the activity; in confirm mode it returns to the camera, like
        // the cancel button.
        if (photoRelativeLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            enterPhotoUI();
        }
    }

    /**
     * Does nothing for a null bitmap; a write failure is only printed, and the confirm handler
     * still opens the editor.
     */
    private void saveBitmap(Bitmap bmp) {
        if (bmp != null) {
            try {
                BitmapUtil.saveBitmap(bmp, picPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //转至拍照模式
    private void enterPhotoUI() {
        // Rebinding restores the preview that enterPhotoConfirmUI unbound.
        cameraXView.bindCamera();
        photoRelativeLayout.setVisibility(View.VISIBLE);
        photoConfirmRelativeLayout.setVisibility(View.GONE);
    }

    //转至拍照预览
    private void enterPhotoConfirmUI() {
        cameraXView.unBindCamera();
        photoRelativeLayout.setVisibility(View.GONE);
        photoConfirmRelativeLayout.setVisibility(View.VISIBLE);
    }
}

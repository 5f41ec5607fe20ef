/*
 * Shows a live preview from the legacy Camera API and captures cropped still photos. The surface
 * callbacks drive the camera's life: surfaceCreated opens it and binds it to the surface,
 * surfaceChanged applies sizes and starts the preview, and surfaceDestroyed stops and releases it.
 * takePicture reapplies the same parameters and asks for a JPEG. The jpeg callback then decodes,
 * rotates, scales and crops the image to the window of the CameraTopRectView given to setTopView,
 * and hands the result to the listener. setTopView must be called before a picture arrives, and
 * takePicture and startPreview need the surface to exist.
 */
package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.IOException;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraSurfaceView";
    private SurfaceHolder holder;
    private Camera mCamera;
    /**
     * The screen size is read once in the constructor. setCameraParams uses it instead of the
     * surface size that surfaceChanged receives.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private Context mContext;
    private CameraTopRectView topView;
    private OnPictureTakenListener onPictureTakenListener;

    public void setOnPictureTakenListener(OnPictureTakenListener onPictureTakenListener) {
        this.onPictureTakenListener = onPictureTakenListener;
    }

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        getScreenMetrix(context);
        initView();
    }

    private void getScreenMetrix(Context context) {
        Point screenWidthAndHeight = DisplayUtil.getScreenWidthAndHeight(context);
        mScreenWidth = screenWidthAndHeight.x;
        mScreenHeight = screenWidthAndHeight.y;
    }

    private void initView() {
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // The camera is opened only when none is held, so a repeated surfaceCreated does not open
        // the device twice. surfaceDestroyed clears the field so that the next creation reopens
        // it. If binding the surface fails, the error is only printed and the camera stays open.
        if (mCamera == null) {
            mCamera = Camera.open();
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.d(TAG, "------surfaceChanged");
        setCameraParams(mCamera, mScreenWidth, mScreenHeight);
        mCamera.startPreview();
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.d(TAG, "------surfaceDestroyed");
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    private void setCameraParams(Camera camera, int width, int height) {
        LogUtil.d(TAG, "------setCameraParams  width=" + width + "  height=" + height);
        Camera.Parameters parameters = camera.getParameters();

        // 获取摄像头支持的PictureSize列表
        List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
        // This is screen height over width, e.g. 1920 / 1080 = 1.78 in portrait. getProperSize
        // compares it with width over height of the camera's landscape sizes, so a 1920x1080 size
        // matches.
        float windowRatio = (float) height / width; // 预览窗口高宽比
        Camera.Size pictureSize = getProperSize(pictureSizeList, windowRatio);
        if (null == pictureSize) {
            Log.i(TAG, "null == picSize");
            pictureSize = parameters.getPictureSize();
        }
        float picWidth = pictureSize.width;
        float picHeight = pictureSize.height;
        LogUtil.d(TAG, "----------picSize.width=" + pictureSize.width + " --- picSize.height=" + pictureSize.height);
        // This is picture height over width, e.g. 1080 / 1920 = 0.5625. The view is then resized
        // to (int)(1920 * 0.5625) = 1080 wide by 1920 high, so the preview keeps the picture's
        // shape. With a 4:3 fallback such as 1440x1080 the ratio is 0.75 and the view becomes 1440
        // wide.
        float pictureRatio = picHeight / picWidth;
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (height * pictureRatio), height);
        setLayoutParams(layoutParams);

        // 设置PreviewSize
        Camera.Size previewSize = getProperSize(parameters.getSupportedPreviewSizes(), windowRatio);
        // When no preview size matches, the camera's current preview size is kept.
        if (previewSize != null) {
            LogUtil.d(TAG, "----------preSize.width=" + previewSize.width + " --- preSize.height=" + previewSize.height);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }

        // 这里照片质量
        parameters.setJpegQuality(100);
        if (parameters.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // 连续对焦
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.cancelAutoFocus();
        // 设置输出图像方向，注意聚焦点所在的坐标
        camera.setDisplayOrientation(90);
        // None of the choices above reach the device until this call applies them.
        camera.setParameters(parameters);
    }

    /**
     * 获取宽高比与期望比例相同的尺寸，没有则取4:3的尺寸
     */
    private Camera.Size getProperSize(List<Camera.Size> sizes, float targetRatio) {
        Log.i(TAG, "screenRatio=" + targetRatio);
        Camera.Size result = null;
        float currentRatio;
        // The first size in list order whose width over height equals the target exactly as a
        // float wins. Failing that, the first exact 4/3 size wins, and null is returned when
        // neither exists.
        for (Camera.Size size : sizes) {
            currentRatio = (float) size.width / size.height;
            if (currentRatio - targetRatio == 0) {
                result = size;
                break;
            }
        }
        if (null == result) {
            for (Camera.Size size : sizes) {
                currentRatio = (float) size.width / size.height;
                if (currentRatio == 4.0f / 3) {
                    result = size;
                    break;
                }
            }
        }
        return result;
    }

    // 拍照瞬间调用
    private Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            LogUtil.d(TAG, "---------执行到这里了吗+1：shutter");
        }
    };

    // 获得没有压缩过的图片数据
    private Camera.PictureCallback raw = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            LogUtil.d(TAG, "---------执行到这里了吗+：raw");
        }
    };

    // 照片成功生成时调用
    private Camera.PictureCallback jpeg = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // When data is null, nothing is passed to the listener.
            if (null != data) {
                LogUtil.d(TAG, "---------执行到这里了吗+3");
                // data是字节数据，将其解析成位图
                Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length);
                // 由于预览图旋转了90°(竖屏)，所以把原位图也旋转90°
                Bitmap rotatedBitmap = BitmapUtil.rotateBitmap(temp, 90f);
                // Width over height after rotation, e.g. 3024x4032 gives 0.75. With an overlay
                // view height of 1920 the image is zoomed to 1440x1920, so its pixels line up with
                // the overlay's screen coordinates before the crop at the overlay window.
                float ratio = (float)rotatedBitmap.getWidth() / rotatedBitmap.getHeight();
                int width = (int) (topView.getViewHeight() * ratio);
                int height = topView.getViewHeight();
                Bitmap compressBitmap = BitmapUtil.zoomBitmap(rotatedBitmap, width, height);
                // The crop takes the window's left and top plus its width and height, all read
                // from topView.
                Bitmap clipBitmap = BitmapUtil.cropBitmap(compressBitmap, topView.getRectLeft(), topView.getRectTop(), topView.getRectRight() - topView.getRectLeft(), topView.getRectBottom() - topView.getRectTop());

                if (onPictureTakenListener != null) {
                    onPictureTakenListener.onPictureTaken(clipBitmap);
                }
            }
        }
    };

    public void takePicture() {
        setCameraParams(mCamera, mScreenWidth, mScreenHeight);
        // The shutter and raw slots are passed as null, so only the JPEG callback runs.
        mCamera.takePicture(null, null, jpeg);
    }

    public void startPreview() {
        // The legacy camera stops its preview after a capture, so this restarts it once the photo
        // has been handled.
        mCamera.startPreview();
    }

    public interface OnPictureTakenListener {
        /**
         * Receives the rotated, scaled and cropped bitmap, and only when the camera returned
         * non-null data.
         */
        public void onPictureTaken(Bitmap bitmap);
    }

    public void setTopView(CameraTopRectView topView) {
        // Supplies the crop window and the target height that the jpeg callback uses.
        this.topView = topView;
    }
}

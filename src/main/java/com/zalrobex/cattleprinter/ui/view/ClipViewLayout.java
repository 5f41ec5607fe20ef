/*
 * Lets the user move, zoom and turn an image under a fixed crop frame, then cut out the framed
 * pixels. An ImageView with a ClipView overlay on top both fill the layout, so frame coordinates
 * and image view coordinates are the same. setImageSrc waits for layout, then decodes the file
 * scaled down to the screen size, bakes in its EXIF rotation, and scales and centres it so it
 * covers the frame. The resulting placement is kept as the restore point. Gestures, rotations and
 * restore all edit the current matrix against a saved baseline. mClipRect stays null until an
 * image is placed, and every editing method does nothing until then.
 */
package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.IOException;

/**
 * @Description 剪切控件
 */
public class ClipViewLayout extends RelativeLayout {

    private static final String TAG = "ClipViewLayout";

    private ClipView mClipView;
    private ImageView mImageView;

    /**
     * 用户左右预留给截图框的距离
     */
    private float mHorizontalPadding;
    private Context context;

    //Matrix变换矩阵
    //更改图片的偏移量、缩放等参数后得到的即时结果
    private Matrix mMatrix = new Matrix();
    //图片用户第一次的原生matrix
    private Matrix mSrcMatrix = new Matrix();
    //缩放后要保存的矩阵
    private Matrix mSavedMatrix = new Matrix();
    /**
     * The screen size limits the size the image is decoded at, so large photos are sampled down
     * before they are shown.
     */
    private int mWidthPixels;
    private int mHeightPixels;

    /**
     * 图片显示的区域
     */
    private Rect mClipRect;

    /**
     * 动作标志：无
     */
    private static final int NONE = 0;
    /**
     * 动作标志：拖动
     */
    private static final int DRAG = 1;
    /**
     * 动作标志：缩放
     */
    private static final int ZOOM = 2;
    /**
     * 初始化动作标志
     */
    private int mode = NONE;

    // 记录手指按下的点
    private PointF mStart = new PointF();
    // 记录两指的中点
    private PointF mMid = new PointF();
    //缩放开始时的手指间距
    private float mOldDist = 1f;

    /**
     * Reused buffer for reading the nine matrix entries without allocating on each call.
     */
    private final float[] mMatrixValues = new float[9];

    public ClipViewLayout(Context context) {
        this(context, null);
    }

    public ClipViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        mClipView = new ClipView(context);
        mImageView = new ImageView(context);
        android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(mImageView, lp);
        addView(mClipView, lp);
        Point wh = DisplayUtil.getScreenWidthAndHeight(context);
        mWidthPixels = wh.x;
        mHeightPixels = wh.y;
    }

    /**
     * 设置剪切区的水平padding
     *
     * @param padding
     */
    public void setHorizontalPadding(float padding) {
        // Converts dp to pixels once; the pixel value is what both this layout and the overlay
        // use.
        padding = DisplayUtil.dp2px(context, padding);
        mHorizontalPadding = padding;
        mClipView.setmHorizontalPadding(padding);
    }

    public void setAspectRatio(float aspectRatio) {
        mClipView.setAspectRatio(aspectRatio);
    }

    public void rotate90() {
        // With no image placed yet there is no frame to fit, and nothing to turn.
        if (mClipRect == null) {
            return;
        }
        RectF imageRect = getMatrixRectF(mMatrix);
        float midX = (imageRect.left + imageRect.right) / 2f;
        float midY = (imageRect.top + imageRect.bottom) / 2f;
        // Turns a quarter about the image's own centre, so the image stays where it is.
        mMatrix.postRotate(90, midX, midY);
        RectF rotateRectF = getMatrixRectF(mMatrix);
        // A quarter turn swaps the image's width and height, so it may no longer cover the frame.
        // The larger ratio enlarges it until both sides do: a rotated 600 by 400 image under a 500
        // by 500 frame gives ratios 0.83 and 1.25, so it is scaled by 1.25 to 750 by 500.
        if (rotateRectF.width() < mClipRect.width() || rotateRectF.height() < mClipRect.height()) {
            // 旋转后，图像宽度不大于剪切选区宽度
            float widthRatio = mClipRect.width() / rotateRectF.width();
            float heightRatio = mClipRect.height() / rotateRectF.height();
            float scale = widthRatio > heightRatio ? widthRatio : heightRatio;
            mMatrix.postScale(scale, scale, midX, midY);
        }

        checkBorder();
        mImageView.setImageMatrix(mMatrix);
        // Becomes the baseline that rotate(angle) and later drags start from.
        mSavedMatrix.set(mMatrix);
    }

    /**
     * Rotates from the matrix saved when the image was last placed (loaded, moved, turned a
     * quarter or restored), not the current one, so repeated calls do not stack.
     */
    public void rotate(int angle) {
        if (mClipRect == null) {
            return;
        }
        double radian = Math.toRadians(angle);
        // beta is the angle whose tangent is the frame's shorter side over its longer side, so it
        // is at most 45 degrees whichever way the frame is oriented.
        double beta = Math.atan((double) mClipRect.height() / mClipRect.width());
        if (mClipRect.height() > mClipRect.width()) {
            beta = Math.atan((double) mClipRect.width() / mClipRect.height());
        }
        // Magnification needed so the turned image still covers the frame. For a square frame,
        // beta is 45 degrees: at 0 degrees the divisor is 1 and the scale is 1; at 45 degrees the
        // tangent term is huge, so the divisor is about 0.707 and the scale about 1.414.
        double scale = 1 / (Math.cos(radian) - Math.sin(radian) / Math.tan(radian + beta));
        LogUtil.d(TAG, "scale = " + scale);

        // Starting from the saved matrix makes each call an absolute angle: calling with 10 and
        // then 20 gives 20 degrees, not 30.
        mMatrix.set(mSavedMatrix);
        RectF imageRect = getMatrixRectF(mMatrix);
        float midX = (imageRect.left + imageRect.right) / 2f;
        float midY = (imageRect.top + imageRect.bottom) / 2f;
        mMatrix.postRotate(angle, midX, midY);
        mMatrix.postScale((float) scale, (float) scale, midX, midY);
        mImageView.setImageMatrix(mMatrix);
    }

    public void restore() {
        // Returns to the placement made when the image was loaded and makes it the new baseline,
        // so dragging continues from there.
        mMatrix.set(mSrcMatrix);
        mImageView.setImageMatrix(mMatrix);
        mSavedMatrix.set(mMatrix);
    }

    public void setImageSrc(final String path) {

        // The image is placed only after a layout pass, because initSrcPic needs the ImageView's
        // size and the frame's rectangle. The listener removes itself, so it runs once per call.
        mImageView.getViewTreeObserver().
            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                          @Override
                                          public void onGlobalLayout() {
                                              initSrcPic(path);
                                              mImageView
                                                  .getViewTreeObserver()
                                                  .removeGlobalOnLayoutListener(
                                                      this);
                                          }
                                      }
            );
    }

    /**
     * 对剪切的图片进行各种初始化变换
     *
     * @param path
     */
    private void initSrcPic(String path) {
        // An empty path leaves the view unchanged, and mClipRect stays null, so touches and turns
        // do nothing until an image is placed.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Bitmap bitmap;
        // Only the dimensions are read here; each one is then capped at the screen size before
        // decoding.
        int[] widthHeight = BitmapUtil.getImageWidthHeight(path);
        int w = widthHeight[0];
        int h = widthHeight[1];
        if (w > mWidthPixels) {
            w = mWidthPixels;
        }
        if (h > mHeightPixels) {
            h = mHeightPixels;
        }
        bitmap = BitmapUtil.getFitSampleBitmap(path, w, h);
        if (bitmap == null) {
            return;
        }

        int degree = getExifOrientation(path);
        Matrix matrix = new Matrix();
        // The EXIF rotation is baked into the bitmap itself, so the placement matrix starts with
        // no rotation.
        matrix.setRotate(degree);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
            .getHeight(), matrix, true);

        // 缩放图片使其填充截图框
        mClipRect = mClipView.getClipRect();
        float widthRatio = (float) mClipRect.width() / bitmap.getWidth();
        float heightRatio = (float) mClipRect.height() / bitmap.getHeight();
        // Takes the larger ratio so the image covers the frame in both directions: a 1000 by 500
        // bitmap under an 800 by 800 frame gives 0.8 and 1.6, so it is scaled by 1.6 to 1600 by
        // 800.
        float scale = widthRatio > heightRatio ? widthRatio : heightRatio;
        mMatrix.postScale(scale, scale);

        // Centres the scaled bitmap in the view; with a 1080 px wide view and that 1600 px width,
        // translateX is 540 - 800 = -260.
        int translateX = mImageView.getWidth() / 2
            - (int) (bitmap.getWidth() * scale / 2);
        int translateY = mImageView.getHeight() / 2
            - (int) (bitmap.getHeight() * scale / 2);
        mMatrix.postTranslate(translateX, translateY);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setImageMatrix(mMatrix);
        mImageView.setImageBitmap(bitmap);
        // Stores this placement as the restore point and as the first baseline for gestures.
        mSrcMatrix.set(mMatrix);
        mSavedMatrix.set(mMatrix);
    }

    private static int getExifOrientation(String filepath) {
        // Returns 0 when the file cannot be read, has no orientation tag, or has any orientation
        // other than the three plain rotations.
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }
        return degree;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches before an image is placed have no frame to keep it in.
        if (mClipRect == null) {
            return true;
        }
        // The mask removes the pointer index, so a second finger going down is seen as
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "onTouchEvent: ACTION_DOWN");
                // Each move is applied to this snapshot, using the total offset since the finger
                // went down, so small moves do not add up rounding errors.
                mSavedMatrix.set(mMatrix);
                mStart.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Fingers closer than 10 px do not start a zoom, which keeps the later ratio from
                // dividing by a tiny distance; the gesture stays a drag.
                mOldDist = spacing(event);
                if (mOldDist > 10f) {
                    mSavedMatrix.set(mMatrix);
                    midPoint(mMid, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // After a pinch, an image shrunk below the frame is scaled back up about the pinch
                // midpoint until it covers the frame again.
                if (mode == ZOOM) {
                    RectF imageRect = getMatrixRectF(mMatrix);
                    if (imageRect.width() < mClipRect.width() || imageRect.height() < mClipRect.height()) {
                        // 缩放后，图像宽度不大于剪切选区宽度
                        float widthRatio = mClipRect.width() / imageRect.width();
                        float heightRatio = mClipRect.height() / imageRect.height();
                        float scale = widthRatio > heightRatio ? widthRatio : heightRatio;
                        mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                    }
                }
                // Every gesture ends by shifting the image to close any gap at the edges, and the
                // result becomes the new baseline.
                checkBorder();
                mImageView.setImageMatrix(mMatrix);
                mSavedMatrix.set(mMatrix);
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                //是否在拖动
                Log.d(TAG, "onTouchEvent: mode =" + mode);
                if (mode == DRAG) {
                    // A drag moves the image by the finger's total offset from where it went down.
                    mMatrix.set(mSavedMatrix);
                    float dx = event.getX() - mStart.x;
                    float dy = event.getY() - mStart.y;
                    mMatrix.postTranslate(dx, dy);
                }
                //是否在缩放
                else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        mMatrix.set(mSavedMatrix);
                        // The zoom is the ratio of the current finger spacing to the spacing at
                        // the start of the pinch; going from 200 px to 300 px apart scales the
                        // baseline by 1.5 about the midpoint.
                        float scale = newDist / mOldDist;
                        mMatrix.postScale(scale, scale, mMid.x, mMid.y);// 縮放
                    }
                }
                mImageView.setImageMatrix(mMatrix);
                break;
        }
        // Always returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * 获取当前Matrix对应的图片真实区域
     *
     * @param matrix
     * @return
     */
    private RectF getMatrixRectF(Matrix matrix) {
        // Maps the drawable's own bounds through the matrix to get its on-screen rectangle; with
        // no drawable the rectangle is empty.
        RectF rectF = new RectF();
        Drawable d = mImageView.getDrawable();
        if (null != d) {
            rectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rectF);
        }
        return rectF;
    }

    /**
     * 剪切图片边界检查和修正
     */
    private void checkBorder() {
        RectF rect = getMatrixRectF(mMatrix);
        float deltaX = 0;
        float deltaY = 0;

        int viewWidth = mImageView.getWidth();
        int viewHeight = mImageView.getHeight();
        float topPadding = mClipRect.top;

        // 缩放时进行边界检测，防止出现白边
        if (rect.left > mHorizontalPadding) {
            // A gap on the left pulls the image left to the inset: with a padding of 40 and the
            // left edge at 60, deltaX is -20. If the right edge also falls short, the right-hand
            // correction below replaces this one.
            deltaX = -rect.left + mHorizontalPadding;
        }
        if (rect.right < viewWidth - mHorizontalPadding) {
            deltaX = viewWidth - mHorizontalPadding - rect.right;
        }

        // The frame's top is used as both the top and the bottom margin when gaps are closed
        // vertically.
        if (rect.top > topPadding) {
            deltaY = -rect.top + topPadding;
        }
        if (rect.bottom < viewHeight - topPadding) {
            deltaY = viewHeight - topPadding - rect.bottom;
        }

        Log.i(TAG, "checkBorder: deltaX=" + deltaX + " deltaY = " + deltaY);
        mMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 获取当前的缩放比例
     *
     * @return
     */
    private float getScale() {
        mMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * 两点的距离
     */
    private float spacing(MotionEvent event) {
        // Distance between the first two pointers; it needs at least two fingers down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 两点的中点
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * 截取截图框内（mClipView）的区域
     *
     * @return 返回此区域的bitmap
     */
    public Bitmap clip() {
        mImageView.setDrawingCacheEnabled(true);
        mImageView.buildDrawingCache();
        Bitmap cropBitmap = null;
        try {
            // Because the image view and the overlay are the same size, the frame rectangle can be
            // cut directly from the image view's rendered pixels.
            cropBitmap = Bitmap.createBitmap(mImageView.getDrawingCache(),
                mClipRect.left, mClipRect.top, mClipRect.width(),
                mClipRect.height());
            LogUtil.d(TAG, "cropBitmap.w = " + cropBitmap.getWidth() + ", h = " + cropBitmap.getHeight());
        } catch (Exception e) {
            // Any failure, including calling this before an image is placed, returns null.
            e.printStackTrace();
        }
        // The cache is released whether or not the cut succeeded.
        mImageView.destroyDrawingCache();
        return cropBitmap;
    }
}

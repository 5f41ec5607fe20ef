/*
 * Covers a preview area that is screen-wide with a 3:4 width-to-height ratio. It darkens
 * everything outside a centered portrait window, writes a hint above the window and draws a frame
 * image scaled exactly into it. The geometry is computed from the screen width in the constructor.
 * setAspectRatio reshapes the window and picks the frame image listed for the new ratio. The
 * getters expose the window and the view size to callers.
 */
package com.zalrobex.cattleprinter.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.util.BitmapUtil;
import com.zalrobex.cattleprinter.util.DisplayUtil;

/**
 * 描述：带框线的遮罩层，用于照相和视频采集时
 */

public class CameraXTopView extends View {

    private static final int PADDING_DP = 50;       //左右的外边距
    public static final String TAG = "CameraXTopView";

    private String tips;
    private Rect rect;
    private Paint wordPaint; //画笔
    private Bitmap frameBmp;    //帧图

    private int viewWidth, viewHeight;  //控件的宽高
    public int rectWidth, rectHeight;   //矩形的宽高
    private int rectTop, rectBottom, rectLeft, rectRight;   //矩形的上下左右坐标，left,top为线条最外边坐标

    public CameraXTopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tips = context.getString(R.string.refer_auxiliary_line_shoot);

        //获取屏幕宽高
        Point screenWidthAndHeight = DisplayUtil.getScreenWidthAndHeight(context);
        viewWidth = screenWidthAndHeight.x; //屏幕宽
        // The height comes from the width, not from the screen: a width of 1080 gives 1440.
        viewHeight = (int) (viewWidth * 4 / 3.0F);    //按3:4计算的控件高

        // The context must be an Activity. At density 3 the width is 1080 - 300 = 780 and the
        // height is (int)(780 * 35 / 25) = 1092, which puts the top at (1440 - 1092) / 2 = 174 and
        // the left at 150.
        rectWidth = viewWidth - DisplayUtil.dp2px((Activity) context, 2 * PADDING_DP);//固定宽度，比屏幕宽度小左右两个外边距
        rectHeight = (int) (rectWidth * 35.f / 25);     //根据默认证件照的宽高比

        rectTop = (viewHeight - rectHeight) / 2;
        rectLeft = (viewWidth - rectWidth) / 2;
        rectBottom = rectTop + rectHeight;
        rectRight = rectLeft + rectWidth;

        //文字画笔
        wordPaint = new Paint();
        wordPaint.setAntiAlias(true);
        wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wordPaint.setStrokeWidth(3);
        wordPaint.setTextSize(40);
        wordPaint.setTextAlign(Paint.Align.CENTER);

        //帧图
        frameBmp = BitmapUtil.drawableToBitamp(getResources().getDrawable(R.drawable.standard_one_two_inch));
        // The frame is scaled to the window size so it can be drawn at the window's top-left
        // corner with no further scaling.
        frameBmp = BitmapUtil.zoomBitmap(frameBmp, rectWidth, rectHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One paint is used for both the masks and the text, so this black is set again on every
        // draw and white is set only before the text. The mask edges are computed from the halves
        // of the view and window heights rather than from rectTop and rectBottom.
        wordPaint.setColor(0xa0000000); //设置画笔颜色为透明黑色
        //底部蒙板
        canvas.drawRect(rect = new Rect(0,viewHeight/2 + rectHeight/2, viewWidth, viewHeight), wordPaint);
        //头部蒙板
        canvas.drawRect(rect = new Rect(0, 0, viewWidth, viewHeight/2 - rectHeight/2), wordPaint);
        //左边蒙板
        canvas.drawRect(rect = new Rect(0, viewHeight/2 - rectHeight/2, (viewWidth - rectWidth)/2, viewHeight/2 + rectHeight/2), wordPaint);
        //右边蒙板
        canvas.drawRect(rect = new Rect(viewWidth - (viewWidth - rectWidth)/2, viewHeight/2 - rectHeight/2, viewWidth, viewHeight/2 + rectHeight/2), wordPaint);

        //tips
        rect = new Rect(rectLeft, rectTop - 80, rectRight, rectTop - 10);
        Paint.FontMetricsInt fontMetricsInt = wordPaint.getFontMetricsInt();
        // This uses the same vertical centering of the glyph box in the 70 pixel band above the
        // window.
        int baseline = rect.top + (rect.bottom - rect.top - fontMetricsInt.bottom + fontMetricsInt.top) / 2
                - fontMetricsInt.top;
        wordPaint.setColor(Color.WHITE);
        canvas.drawText(tips, rect.centerX(), baseline, wordPaint);


        //框线
        canvas.drawBitmap(frameBmp, rectLeft, rectTop, null);
    }

    public int getRectLeft() {
        return rectLeft;
    }

    public int getRectTop() {
        return rectTop;
    }

    public int getRectRight() {
        return rectRight;
    }

    public int getRectBottom() {
        return rectBottom;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setAspectRatio(float ratio) {
        // The ratio is width over height: 0.6875 gives (int)(780 / 0.6875) = 1134. The width stays
        // the same and the window is recentered with no upward shift.
        rectHeight = (int) (rectWidth / ratio);     //根据当前证件照的宽高比
        rectTop = (viewHeight - rectHeight) / 2;
        rectBottom = rectTop + rectHeight;

        // The frame is chosen by exact float equality with the listed ratios. Any other value,
        // even a near miss, gets the default frame.
        if (ratio == 55.f/80 || ratio == 0.6875f || ratio == 35.f/53) {
            frameBmp = BitmapUtil.drawableToBitamp(getResources().getDrawable(R.drawable.standard_one_small_inch));
        } else if(ratio == 0.7777778F) {
            frameBmp = BitmapUtil.drawableToBitamp(getResources().getDrawable(R.drawable.standard_two_small_inch));
        } else {
            frameBmp = BitmapUtil.drawableToBitamp(getResources().getDrawable(R.drawable.standard_one_two_inch));
        }
        // The frame is rescaled every time, because the window size has just changed.
        frameBmp = BitmapUtil.zoomBitmap(frameBmp, rectWidth, rectHeight);
        invalidate();
    }
}

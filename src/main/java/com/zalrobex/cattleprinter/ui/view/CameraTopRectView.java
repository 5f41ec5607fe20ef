/*
 * Darkens the whole screen except a card-shaped window, writes a hint above the window and draws
 * green corner brackets on it. All coordinates come from the screen size in the constructor, not
 * from the measured view size, so they match only when the view fills the screen.
 * CameraSurfaceView reads the window through the getters to crop its photo. setAspectRatio
 * reshapes the window but keeps its width.
 */
package com.zalrobex.cattleprinter.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.util.DisplayUtil;

/**
 * 描述：带框线的遮罩层，用于照相和视频采集时
 */

public class CameraTopRectView extends View {

    private static final int TOP_BAR_HEIGHT = 50;//顶部bar栏Y坐标向下移50dp
    private static final int BOTTOM_BTN_HEIGHT = 66;//底部照相按钮高度
    private static final int LINE_WIDTH = 5;      //线条宽
    private static final int LEFT_PADDING = 10;  //距离左边的间距
    private static final int RIGHT_PADDING = 10; //距离右边的间距

    private String tips;
    private Rect rect;
    private Paint linePaint, wordPaint; //画笔
    /**
     * The upward shift in pixels is stored so that setAspectRatio can recenter with the same
     * offset.
     */
    private int rectTopMove;

    private int lineWidth;

    private int viewWidth, viewHeight;  //控件的宽高
    public int rectWidth, rectHeight;   //矩形的宽高
    private int rectTop, rectBottom, rectLeft, rectRight;   //矩形的上下左右坐标，left,top为线条最外边坐标
    private int lineLen;    //各个线段长度

    public CameraTopRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tips = context.getString(R.string.put_ID_in_box);

        //获取屏幕宽高
        Point screenWidthAndHeight = DisplayUtil.getScreenWidthAndHeight(context);
        viewWidth = screenWidthAndHeight.x; //屏幕宽
        viewHeight = screenWidthAndHeight.y;    //屏幕高

        // The context must be an Activity or the cast throws. At 1080x1920 and density 3, the
        // width is 1080 - 60 = 1020 and the height is (int)(1020 * 54 / 85.6) = 643.
        rectWidth = viewWidth - DisplayUtil.dp2px((Activity) context, 20.0F);//固定宽度，比屏幕宽度小20dp
        rectHeight = (int) (rectWidth * 54 / 85.6);     //根据当前证件比例（宽高比等同身份证）

        rectTopMove = DisplayUtil.dp2px((Activity) context, TOP_BAR_HEIGHT);//顶部bar栏Y坐标向下移50dp
        // The window is centered and then lifted by the shift. In the example this gives (1920 -
        // 643) / 2 - 150 = 488, with bottom 1131, left 30 and right 1050.
        rectTop = (viewHeight - rectHeight) / 2 - rectTopMove;
        rectLeft = (viewWidth - rectWidth) / 2;
        rectBottom = rectTop + rectHeight;
        rectRight = rectLeft + rectWidth;

        // Each bracket arm is one eighth of the screen width, which is 135 pixels at 1080.
        lineLen = viewWidth / 8;   //各个线段长度

        //框线画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.rgb(139, 202, 143));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setAlpha(255);

        //文字画笔
        wordPaint = new Paint();
        wordPaint.setAntiAlias(true);
        wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wordPaint.setStrokeWidth(3);
        wordPaint.setTextSize(40);
        wordPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One paint serves both the masks and the text, so its color is reset to translucent black
        // before the masks on every draw and turned white only for the text. The top and bottom
        // masks span the full width, while the side masks cover only the window's height, so no
        // area is darkened twice.
        wordPaint.setColor(0xa0000000); //设置画笔颜色为透明黑色
        //底部蒙板
        canvas.drawRect(rect = new Rect(0,rectBottom, viewWidth, viewHeight), wordPaint);
        //头部蒙板
        canvas.drawRect(rect = new Rect(0, 0, viewWidth, rectTop), wordPaint);
        //左边蒙板
        canvas.drawRect(rect = new Rect(0, rectTop, rectLeft, rectBottom), wordPaint);
        //右边蒙板
        canvas.drawRect(rect = new Rect(rectRight, rectTop, viewWidth, rectBottom), wordPaint);

        rect = new Rect(rectLeft, rectTop - 80, rectRight, rectTop - 10);
        Paint.FontMetricsInt fontMetricsInt = wordPaint.getFontMetricsInt();
        // This centers the full glyph box (metrics top, which is negative, to bottom) inside the
        // 70 pixel band from rectTop - 80 to rectTop - 10. Subtracting metrics top then turns the
        // box's top into a baseline.
        int baseline = rect.top + (rect.bottom - rect.top - fontMetricsInt.bottom + fontMetricsInt.top) / 2
                - fontMetricsInt.top;
        wordPaint.setColor(Color.WHITE);
        canvas.drawText(tips, rect.centerX(), baseline, wordPaint);

        // Eight segments are drawn, two per corner, each lineLen long and running from the corner
        // along its edges.
        canvas.drawLine(rectLeft, rectTop, rectLeft+lineLen, rectTop, linePaint);//第一条线
        canvas.drawLine(rectRight - lineLen, rectTop, rectRight, rectTop, linePaint);//第2条线
        canvas.drawLine(rectLeft, rectTop, rectLeft, rectTop + lineLen, linePaint);
        canvas.drawLine(rectRight, rectTop, rectRight, rectTop + lineLen, linePaint);
        canvas.drawLine(rectLeft, rectBottom, rectLeft + lineLen, rectBottom, linePaint);
        canvas.drawLine(rectRight - lineLen, rectBottom, rectRight, rectBottom, linePaint);
        canvas.drawLine(rectLeft, rectBottom - lineLen, rectLeft, rectBottom, linePaint);
        canvas.drawLine(rectRight, rectBottom - lineLen, rectRight, rectBottom, linePaint);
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

    public void setTips(String tips) {
        this.tips = tips;
        // Redraws so that the new hint appears.
        invalidate();
    }

    public void setAspectRatio(float ratio) {
        // The ratio is width over height, so 1.5 gives 1020 / 1.5 = 680. Only height, top and
        // bottom change, while left, right and bracket length stay as they were.
        rectHeight = (int) (rectWidth / ratio);     //根据当前证件的宽高比
        rectTop = (viewHeight - rectHeight) / 2 - rectTopMove;
        rectBottom = rectTop + rectHeight;
        invalidate();
    }
}

package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * 裁剪框遮罩：剪切区外画半透明黑色，剪切区内透明并画白色边框。
 * 剪切区左右各留mHorizontalPadding，高度按宽高比(宽 / 高)计算，垂直居中。
 */
public class ClipView extends View {

    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * 剪切区左右的边距(像素)
     */
    private float mHorizontalPadding;
    /**
     * 剪切区宽高比(宽 / 高)，未设置时为正方形
     */
    private float mAspectRatio = 1f;

    public ClipView(Context context) {
        super(context);
        maskPaint.setColor(0xa0000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    public void setmHorizontalPadding(float horizontalPadding) {
        mHorizontalPadding = horizontalPadding;
        invalidate();
    }

    /**
     * A ratio of 0 or less (none given) keeps the current frame shape.
     */
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio > 0) {
            mAspectRatio = aspectRatio;
            invalidate();
        }
    }

    /**
     * 剪切区在本控件中的位置；高度超出控件时截为控件高度，保证区域不越界
     */
    public Rect getClipRect() {
        int width = getWidth();
        int height = getHeight();
        int left = (int) mHorizontalPadding;
        int right = width - left;
        int clipHeight = (int) ((right - left) / mAspectRatio);
        if (clipHeight > height) {
            clipHeight = height;
        }
        int top = (height - clipHeight) / 2;
        return new Rect(left, top, right, top + clipHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = getClipRect();
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, rect.top, maskPaint);
        canvas.drawRect(0, rect.bottom, width, height, maskPaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, maskPaint);
        canvas.drawRect(rect.right, rect.top, width, rect.bottom, maskPaint);
        canvas.drawRect(rect, borderPaint);
    }
}

/*
 * Draws a fixed 78 by 42 pixel battery icon: a rounded outline, a fill bar whose length follows
 * the charge level, and a solid terminal on the right. setPower stores the level and invalidates
 * the view, so the next onDraw repaints the bar from the new value.
 */
package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalrobex.cattleprinter.R;

/**
 * 描述：电量条
 */
public class BatteryView extends View {

    /**
     * 电量
     */
    private int power;

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size the parent asks for is discarded, because the fixed dimensions set next always
        // replace it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //固定电池图标的宽高
        setMeasuredDimension(78, 42);
    }

    /**
     * 绘制电池
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.main_text_color2));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        float left = 3;
        float top = 3;
        float rX = 6;
        float rY = 6;
        RectF rectF = new RectF(left, top, 69, 39);
        canvas.drawRoundRect(rectF, rX, rY, paint);

        //电量条
        int width = 54;
        int bottom = 33;
        int startLeft = 9;
        int startTop = 9;
        // The level is read as a percentage and is not clamped. For example, 50 gives a right edge
        // of 9 + 54 * 0.5 = 36, 100 reaches 63, and values above 100 run past the outline.
        float power = (float) this.power / 100;
        paint.setStyle(Paint.Style.FILL);
        // At zero no fill is drawn at all. The paint stays in FILL style, so the terminal below is
        // drawn solid.
        if (power != 0) {
            canvas.drawRect(new Rect(startLeft, startTop, (int)(startLeft + width * power), bottom), paint);
        }

        //电池头
        canvas.drawRect(new Rect(72, 15, 78, 27), paint);
    }

    /**
     * 设置电量
     */
    public void setPower(int power) {
        this.power = power;
        invalidate();
    }
}

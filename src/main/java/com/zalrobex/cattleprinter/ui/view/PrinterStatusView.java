package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalrobex.cattleprinter.R;

/**
 * 描述：打印机状态指示圆点，颜色表示状态(离线、在线、打印中、错误)
 */
public class PrinterStatusView extends View {

    /**
     * 圆点颜色，默认灰色(离线)
     */
    private int viewColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PrinterStatusView(Context context) {
        super(context);
        viewColor = getResources().getColor(R.color.gray);
    }

    public PrinterStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewColor = getResources().getColor(R.color.gray);
    }

    /**
     * 绘制圆点
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(viewColor);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }

    /**
     * 设置圆点颜色
     */
    public void setViewColor(int color) {
        this.viewColor = color;
        invalidate();
    }
}

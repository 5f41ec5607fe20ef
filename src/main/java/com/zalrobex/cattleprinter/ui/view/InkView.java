package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalrobex.cattleprinter.R;

/**
 * 描述：墨水余量条，竖直的外框内按余量百分比从下往上填充墨水颜色；
 * 墨水颜色由布局中的id决定(cyanInkView、magentaInkView、yellowInkView、blackInkView)
 */
public class InkView extends View {

    /**
     * 墨盒状态：0-正常，1-缺墨，2-不存在
     */
    private int inkStatus;

    /**
     * 墨水余量：0-100
     */
    private int inkValue;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InkView(Context context) {
        super(context);
    }

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 绘制墨水条
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float strokeWidth = 4;
        float half = strokeWidth / 2;
        RectF frame = new RectF(half, half, getWidth() - half, getHeight() - half);

        // 余量，缺墨时外框为红色，墨盒不存在时外框为灰色且不填充
        if (inkStatus != 2) {
            float percent = Math.max(0, Math.min(100, inkValue)) / 100f;
            float innerTop = strokeWidth + (getHeight() - strokeWidth * 2) * (1 - percent);
            if (percent > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getInkColor());
                canvas.drawRect(strokeWidth, innerTop, getWidth() - strokeWidth, getHeight() - strokeWidth, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        if (inkStatus == 1) {
            paint.setColor(getResources().getColor(R.color.red));
        } else if (inkStatus == 2) {
            paint.setColor(getResources().getColor(R.color.gray));
        } else {
            paint.setColor(getResources().getColor(R.color.main_text_color2));
        }
        canvas.drawRoundRect(frame, 6, 6, paint);
        if (inkStatus == 2) {
            // 墨盒不存在：画叉
            canvas.drawLine(frame.left, frame.top, frame.right, frame.bottom, paint);
            canvas.drawLine(frame.right, frame.top, frame.left, frame.bottom, paint);
        }
    }

    private int getInkColor() {
        int id = getId();
        if (id == R.id.cyanInkView) {
            return Color.rgb(0, 174, 239);
        } else if (id == R.id.magentaInkView) {
            return Color.rgb(236, 0, 140);
        } else if (id == R.id.yellowInkView) {
            return Color.rgb(255, 221, 0);
        }
        return Color.BLACK;
    }

    /**
     * 设置墨盒状态：0-正常，1-缺墨，2-不存在
     */
    public void setInkStatus(int inkStatus) {
        this.inkStatus = inkStatus;
        invalidate();
    }

    /**
     * 设置墨水余量(0-100)
     */
    public void setInkValue(int inkValue) {
        this.inkValue = inkValue;
        invalidate();
    }
}

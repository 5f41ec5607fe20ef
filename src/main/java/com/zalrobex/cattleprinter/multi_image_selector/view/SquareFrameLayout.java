/*
 * A FrameLayout that is always as tall as it is wide.
 */
package com.zalrobex.cattleprinter.multi_image_selector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 正方形的FrameLayout，用于修饰在图片选择框
 *
 */
public class SquareFrameLayout extends FrameLayout {
	
	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// After the normal measure pass, the measured width replaces the height, so whatever
		// height spec the parent gives is ignored.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

}

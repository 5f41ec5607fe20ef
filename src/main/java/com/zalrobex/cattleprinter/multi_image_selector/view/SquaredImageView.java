/*
 * An ImageView kept square, visible only inside its package.
 */
package com.zalrobex.cattleprinter.multi_image_selector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形图片显示视图
 *
 */
class SquaredImageView extends ImageView {

	public SquaredImageView(Context context) {
		super(context);
	}

	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width is reused as the height after the normal pass, so the view's height
		// always follows its width.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

}

/*
 * ViewPager whose height is always measured as exactly the setting_item_height dimension, whatever
 * the parent offers. Width is measured normally.
 */
package com.veltazo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.veltazo.comicscreen.R;

public class MenuViewPager extends ViewPager {
	
	public MenuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.setting_item_height), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}

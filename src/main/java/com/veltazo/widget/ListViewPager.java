package com.veltazo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the file browser's tabs (folders, files, details).
 */
public class ListViewPager extends ViewPager {

	public ListViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

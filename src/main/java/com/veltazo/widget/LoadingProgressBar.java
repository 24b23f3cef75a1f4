/*
 * Tints the indeterminate drawable with one fixed color through SRC_IN, which keeps the drawable's
 * shape and alpha but replaces its color.
 */
package com.veltazo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LoadingProgressBar extends ProgressBar {

	public LoadingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		getIndeterminateDrawable().setColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_IN);
	}
	
}

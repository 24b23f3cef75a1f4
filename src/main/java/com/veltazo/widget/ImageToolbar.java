package com.veltazo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The reader's toolbar: the support Toolbar under the name the reader's layout gives it.
 */
public class ImageToolbar extends Toolbar {

	public ImageToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

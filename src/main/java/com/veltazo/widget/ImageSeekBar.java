/*
 * Seek bar drawn on a software layer in both constructors. It holds a style resource id that
 * callers can read and replace; the id is only stored here.
 */
package com.veltazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.veltazo.comicscreen.R;

public class ImageSeekBar extends AppCompatSeekBar {
	
	/**
	 * Defaults to R.style.ActivitySlider until setCurrentStyle changes it.
	 */
	int currentStyle = R.style.ActivitySlider;
	
	public ImageSeekBar(Context context) {
		super(context);
		useSoftwareLayer();
	}

	public ImageSeekBar(Context context, AttributeSet set) {
		super(context, set);
		useSoftwareLayer();
	}
	
	private void useSoftwareLayer() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public int getCurrentStyle() {
		return currentStyle;
	}
	
	public void setCurrentStyle(int style) {
		currentStyle = style;
	}
	
}

/*
 * Seek bar that reports values shifted by minValue: internal progress runs from 0 to max minus
 * min, while callers see min to max. Its own listener is installed on super and forwards events to
 * the stored listener, adding minValue to the progress.
 */
package com.veltazo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class RangeSeekBar extends AppCompatSeekBar {

	protected int minValue = 0;

	protected OnSeekBarChangeListener progressListener;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		installListener();
	}

	private void installListener() {
		// Registered through super because this class's setOnSeekBarChangeListener only stores the
		// caller's listener.
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
				if(progressListener != null) {
					progressListener.onProgressChanged(seekBar, minValue + progresValue, fromUser);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if(progressListener != null) {
					progressListener.onStartTrackingTouch(seekBar);
				}
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if(progressListener != null) {
					progressListener.onStopTrackingTouch(seekBar);
				}
			}
		});
	}

	public int getRngeProgress() {
		return super.getProgress() + minValue;
	}

	@Override
	public void setMin(int min) {
		// Shrinks max by min, so it expects max to already hold the top of the range. With max
		// 100, setMin(20) gives an internal range of 0 to 80, which maps to 20 to 100.
		minValue = min;
		setMax(getMax() - minValue);
	}
	
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		progressListener = listener;
	}

	public void setRngeProgress(int progress) {
		// With min 20, setRngeProgress(50) stores an internal progress of 30.
		super.setProgress(progress - minValue);
	}

}

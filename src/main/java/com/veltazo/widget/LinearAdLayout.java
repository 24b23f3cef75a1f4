/*
 * LinearLayout that can stop its children from receiving touches for a while. While a delayed
 * empty message from setFreeze is pending, every event is intercepted, and onTouchEvent consumes
 * everything that reaches this layout.
 */
package com.veltazo.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearAdLayout extends LinearLayout {
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public LinearAdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(handler.hasMessages(0)) return true;
		else return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	public void setFreeze(long ms) {
		if(ms == 0) return;
		// Zero is ignored and values above 1300 are cut to 1300, so 5000 gives 1300. Each call
		// queues another message, and the freeze lasts until the last pending one fires.
		ms =  ms > 1300 ? 1300 : ms;
		handler.sendEmptyMessageDelayed(0, ms);
	}
	
}

/*
 * Watches touches on an ImagePhotoView. When one finger of several lifts, a view zoomed past 1
 * goes to its scroll parent, and past 1.15 an image check runs after the zoom animation delay plus
 * 100 ms.
 */
package com.veltazo.widget;

import zoomLocked.ImageAttacher;
import zoomLocked.WatchTouchListener;

import android.view.MotionEvent;

class PointerUpListener implements WatchTouchListener {

	final ImagePhotoView owner;

	PointerUpListener(ImagePhotoView view) {
		this.owner = view;
	}

	@Override
	public void onWatchTouch(MotionEvent event) {
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_UP:
				final float scale = owner.getScale();
				if(scale > 1f) owner.transferToParent();
				if(scale > 1.15f) {
					final ImagePhotoView view = this.owner;
					this.owner.postDelayed(() -> view.checkImageAsync(), ImageAttacher.ANIMATION_DELAY + 100);
				}
		}
	}
}

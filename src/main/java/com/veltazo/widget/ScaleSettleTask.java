/*
 * Posted after a double-tap zoom: hands the view to its scroll parent and, for targets above 1.15,
 * queues the image check.
 */
package com.veltazo.widget;

class ScaleSettleTask implements Runnable {

	final ImagePhotoView owner;
	final float targetScale;

	ScaleSettleTask(ImagePhotoView view, float scale) {
		this.owner = view;
		this.targetScale = scale;
	}

	@Override
	public void run() {
		owner.transferToParent();
		if(targetScale > 1.15f) {
			final ImagePhotoView view = owner;
			owner.post(() -> view.checkImageAsync());
		}
	}
}

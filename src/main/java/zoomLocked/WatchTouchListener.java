package zoomLocked;

import android.view.MotionEvent;

/**
 * Sees every touch event of a ScalableView before the zoom gestures handle it.
 */
public interface WatchTouchListener {

	void onWatchTouch(MotionEvent event);
}

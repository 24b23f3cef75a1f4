package zoomLocked;

import android.view.MotionEvent;

/**
 * Takes a double tap on a ScalableView; returning true keeps the default zoom step from running.
 */
public interface DoubleTapListener {

	boolean onDoubleTap(MotionEvent event);
}

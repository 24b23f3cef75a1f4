package zoom;

import android.widget.ImageView;

/**
 * Told when a pinch changes the scale of a zoomable view, and when the pinch ends.
 */
public interface ScaleChangeListener {

	void onScaleChanged(ImageView view, float scale);

	void onScaleFinished(float focusX, float focusY, float scale);
}

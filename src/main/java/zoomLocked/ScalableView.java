/*
 * Draws always through a matrix and leaves zooming, dragging and fitting to an ImageAttacher made
 * in its constructor, which also takes over the touch and layout listeners. The scale type a
 * caller asks for is kept by the attacher and used only to fit the image. A new image or frame
 * refits it and drops the zoom back to the minimum, and the other methods pass straight to the
 * attacher.
 */
package zoomLocked;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import zoom.ScaleChangeListener;

/**
 * ImageView that zooms by pinch and double tap through its ImageAttacher, within the scale
 * limits, and drags and flings the zoomed image.
 */
public class ScalableView extends ImageView {

	private ImageAttacher attacher;
	/**
	 * Holds a scale type set while ImageView's constructor runs; it must stay without an
	 * initializer, since field initializers run after super returns and would wipe the value.
	 */
	private ScaleType pendingScaleType;

	public ScalableView(Context context) {
		this(context, null);
	}

	public ScalableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attacher = new ImageAttacher(this);
		// the view always draws through the attacher's matrix
		super.setScaleType(ScaleType.MATRIX);
		// Hands that type on; the attacher ignores it when it equals its own FIT_CENTER default.
		if (pendingScaleType != null) {
			attacher.setScaleType(pendingScaleType);
			pendingScaleType = null;
		}
	}

	public ImageAttacher getAttacher() {
		return attacher;
	}

	@Override
	public ScaleType getScaleType() {
		// Reports the fitting type rather than the MATRIX the view really draws with.
		return attacher == null ? super.getScaleType() : attacher.getScaleType();
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// ImageView's constructor sets its scale type before the attacher exists.
		if (attacher == null) pendingScaleType = scaleType;
		else attacher.setScaleType(scaleType);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The null check matters for calls made while ImageView's constructor runs, before the
		// attacher exists.
		if (attacher != null) attacher.update();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		if (attacher != null) attacher.update();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		if (attacher != null) attacher.update();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Only a real change of size or position refits, and since update resets the zoom matrix,
		// a resize drops the zoom to the minimum.
		if (changed && attacher != null) attacher.update();
		return changed;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		// True while the shown image reaches more than half a pixel past that edge; false without
		// a drawable.
		return attacher.canScroll(direction, true);
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return attacher.canScroll(direction, false);
	}

	/** True while a pinch is under way. */
	public boolean isZooming() {
		return attacher.isScaling();
	}

	public float getScale() {
		return attacher.getCurrentScale();
	}

	public void setScale(float scale, float focalX, float focalY) {
		attacher.setScaleAt(scale, focalX, focalY, false);
	}

	public void applyScale(float scale, float focalX, float focalY, boolean animate) {
		attacher.setScaleAt(scale, focalX, focalY, animate);
	}

	public float getMinimumScale() {
		return attacher.getMinimumScale();
	}

	public float getMediumScale() {
		return attacher.getMidScale();
	}

	public float getMaximumScale() {
		return attacher.getMaximumScale();
	}

	public void setMaximumScale(float scale) {
		// Keeps the minimum and pulls the mid down to halfway when needed: with levels 1, 1, 3 and
		// a new maximum of 2 the mid stays 1; any maximum not above the minimum throws
		// IllegalArgumentException.
		attacher.setMaximumScale(scale);
	}

	public void setScaleLevels(float minimum, float medium, float maximum) {
		attacher.setScaleLevels(minimum, medium, maximum);
	}

	public void setZoomTransitionDuration(int duration) {
		attacher.setZoomTransitionDuration(duration);
	}

	public RectF getDisplayRect() {
		return attacher.getDisplayRect();
	}

	/** Copies the zoom matrix (without the fitting) into the given matrix. */
	public void readMatrix(Matrix matrix) {
		attacher.getSuppMatrix(matrix);
	}

	/** Sets the zoom matrix, as read by readMatrix. */
	public boolean applyMatrix(Matrix matrix) {
		// Returns false and changes nothing without a drawable; otherwise the translation is
		// corrected to keep the image covering or centred in the view, so a matrix read back may
		// differ.
		return attacher.setDisplayMatrix(matrix);
	}

	public void setOnDoubleTapListener(DoubleTapListener listener) {
		attacher.doubleTapListener = listener;
	}

	public void setOnWatchTouchListener(WatchTouchListener listener) {
		attacher.watchTouchListener = listener;
	}

	public void setOnScaleChangeListener(ScaleChangeListener listener) {
		attacher.scaleChangeListener = listener;
	}
}

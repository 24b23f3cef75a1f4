package zoomLocked;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import zoom.ScaleChangeListener;

/**
 * Gives an ImageView pinch and double-tap zoom, drag and fling. The view shows the drawable
 * through a base matrix (fitted by the scale type) times a zoom matrix; the scale is that of the
 * zoom matrix, kept between the minimum and the maximum.
 */
public class ImageAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	/** Time in ms a zoom animation takes by default; callers wait this long before acting on it. */
	public static final int ANIMATION_DELAY = 200;
	/** Scale used where the image's aspect gives no better fill scale. */
	public static final float DEFAULT_ASPECT = 2.0f;

	private final ImageView imageView;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private final RectF displayRect = new RectF();
	private final float[] values = new float[9];
	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	// The page rests fitted at 1.0, which is both the minimum and the mid scale: a double tap at
	// mid zooms in, and any other scale returns there.
	private float minScale = 1.0f;
	private float midScale = 1.0f;
	private float maxScale = 3.0f;
	private int zoomDuration = ANIMATION_DELAY;
	private boolean fitWidth = false;
	private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private FlingTask flingTask;
	private float lastX, lastY;
	private boolean dragging;

	DoubleTapListener doubleTapListener;
	WatchTouchListener watchTouchListener;
	ScaleChangeListener scaleChangeListener;

	public ImageAttacher(ImageView view) {
		this.imageView = view;
		view.setOnTouchListener(this);
		view.addOnLayoutChangeListener(this);
		scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
				float scale = getCurrentScale();
				// The pinch stops at the limits instead of overshooting them.
				if ((scale < maxScale || factor < 1f) && (scale > minScale || factor > 1f)) {
					float target = Math.max(minScale, Math.min(maxScale, scale * factor));
					zoomMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
					checkAndDisplay();
					if (scaleChangeListener != null) scaleChangeListener.onScaleChanged(imageView, getCurrentScale());
				}
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if (scaleChangeListener != null)
					scaleChangeListener.onScaleFinished(detector.getFocusX(), detector.getFocusY(), getCurrentScale());
			}
		});
		gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) return true;
				// Without a listener a double tap steps up to mid, then max, then back to min.
				float scale = getCurrentScale();
				float next = scale < midScale ? midScale : scale < maxScale ? maxScale : minScale;
				setScaleAt(next, e.getX(), e.getY(), true);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (getCurrentScale() <= minScale) return false;
				flingTask = new FlingTask((int) velocityX, (int) velocityY);
				imageView.post(flingTask);
				return true;
			}
		});
	}

	public float getMinimumScale() {
		return minScale;
	}

	public float getMidScale() {
		return midScale;
	}

	public float getMaximumScale() {
		return maxScale;
	}

	/** Sets the three zoom steps; they must rise from minimum to maximum, the mid may be the minimum. */
	public void setScaleLevels(float minimum, float medium, float maximum) {
		if (minimum > medium || medium >= maximum)
			throw new IllegalArgumentException("scale levels must rise: " + minimum + ", " + medium + ", " + maximum);
		minScale = minimum;
		midScale = medium;
		maxScale = maximum;
	}

	public void setMaximumScale(float scale) {
		setScaleLevels(minScale, Math.min(midScale, (minScale + scale) / 2f), scale);
	}

	public void setZoomTransitionDuration(int duration) {
		zoomDuration = duration < 0 ? ANIMATION_DELAY : duration;
	}

	/** In fit-width mode the image fills the view's width at the minimum scale. */
	public void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
		update();
	}

	public ImageView.ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ImageView.ScaleType type) {
		if (type == null || type == ImageView.ScaleType.MATRIX || type == scaleType) return;
		scaleType = type;
		update();
	}

	public boolean isScaling() {
		return scaleDetector.isInProgress();
	}

	public float getCurrentScale() {
		zoomMatrix.getValues(values);
		return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
	}

	/** Zooms to the scale (clamped to the limits) around the given point of the view. */
	public void setScaleAt(float scale, float focalX, float focalY, boolean animate) {
		scale = Math.max(minScale, Math.min(maxScale, scale));
		if (animate) {
			imageView.post(new ZoomTask(getCurrentScale(), scale, focalX, focalY));
		} else {
			zoomMatrix.setScale(scale, scale, focalX, focalY);
			checkAndDisplay();
		}
	}

	/** The drawable's bounds as shown on the view, or null without a drawable. */
	public RectF getDisplayRect() {
		checkBounds();
		return getDisplayRect(getDrawMatrix());
	}

	/** The matrix the view draws with: base times zoom. */
	public Matrix getDrawMatrix() {
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(zoomMatrix);
		return drawMatrix;
	}

	/** Copies the zoom matrix into the given one. */
	public void getSuppMatrix(Matrix matrix) {
		matrix.set(zoomMatrix);
	}

	/** Replaces the zoom matrix; the image is then kept inside the view. */
	public boolean setDisplayMatrix(Matrix matrix) {
		if (imageView.getDrawable() == null) return false;
		zoomMatrix.set(matrix);
		checkAndDisplay();
		return true;
	}

	/** Refits the image after a new drawable, size or scale type, back at the minimum zoom. */
	public void update() {
		updateBaseMatrix(imageView.getDrawable());
		zoomMatrix.reset();
		zoomMatrix.postScale(minScale, minScale);
		checkAndDisplay();
	}

	public boolean canScroll(int direction, boolean horizontal) {
		RectF rect = getDisplayRect();
		if (rect == null) return false;
		if (horizontal) {
			return direction < 0 ? rect.left < -0.5f : rect.right > viewWidth() + 0.5f;
		}
		return direction < 0 ? rect.top < -0.5f : rect.bottom > viewHeight() + 0.5f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (watchTouchListener != null) watchTouchListener.onWatchTouch(event);
		if (imageView.getDrawable() == null) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (flingTask != null) flingTask.cancel();
				lastX = event.getX();
				lastY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					float dx = event.getX() - lastX, dy = event.getY() - lastY;
					dragging = true;
					zoomMatrix.postTranslate(dx, dy);
					checkAndDisplay();
					// At an edge the parent (a pager) may take over the horizontal drag.
					ViewParent parent = imageView.getParent();
					if (parent != null) parent.requestDisallowInterceptTouchEvent(canScroll(dx > 0 ? -1 : 1, true));
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int up = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(up);
				lastY = event.getY(up);
				break;
			default:
				break;
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
			updateBaseMatrix(imageView.getDrawable());
		checkAndDisplay();
	}

	private int viewWidth() {
		return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
	}

	private int viewHeight() {
		return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
	}

	private RectF getDisplayRect(Matrix matrix) {
		Drawable d = imageView.getDrawable();
		if (d == null) return null;
		displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(displayRect);
		return displayRect;
	}

	private void updateBaseMatrix(Drawable d) {
		baseMatrix.reset();
		if (d == null) return;
		float vw = viewWidth(), vh = viewHeight();
		int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
		if (vw <= 0 || vh <= 0 || dw <= 0 || dh <= 0) return;
		float sx = vw / dw, sy = vh / dh;
		if (scaleType == ImageView.ScaleType.FIT_XY) {
			baseMatrix.setScale(sx, sy);
			return;
		}
		float s;
		if (fitWidth) s = sx;
		else if (scaleType == ImageView.ScaleType.CENTER) s = 1f;
		else if (scaleType == ImageView.ScaleType.CENTER_CROP) s = Math.max(sx, sy);
		else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) s = Math.min(1f, Math.min(sx, sy));
		else s = Math.min(sx, sy);
		baseMatrix.setScale(s, s);
		float extraX = vw - dw * s, extraY = vh - dh * s;
		if (scaleType == ImageView.ScaleType.FIT_START) {
			baseMatrix.postTranslate(0, 0);
		} else if (scaleType == ImageView.ScaleType.FIT_END) {
			baseMatrix.postTranslate(Math.max(0, extraX), Math.max(0, extraY));
		} else {
			baseMatrix.postTranslate(extraX / 2f, fitWidth ? Math.max(0, extraY / 2f) : extraY / 2f);
		}
	}

	private void checkAndDisplay() {
		if (checkBounds()) imageView.setImageMatrix(getDrawMatrix());
	}

	/** Moves the zoom matrix so the image covers the view, or is centred where it is smaller. */
	private boolean checkBounds() {
		RectF rect = getDisplayRect(getDrawMatrix());
		if (rect == null) return false;
		float h = rect.height(), w = rect.width(), dx = 0, dy = 0;
		int vh = viewHeight(), vw = viewWidth();
		if (h <= vh) dy = (vh - h) / 2 - rect.top;
		else if (rect.top > 0) dy = -rect.top;
		else if (rect.bottom < vh) dy = vh - rect.bottom;
		if (w <= vw) dx = (vw - w) / 2 - rect.left;
		else if (rect.left > 0) dx = -rect.left;
		else if (rect.right < vw) dx = vw - rect.right;
		// A fitted side stays where the scale type put it, not in the middle.
		if (w <= vw && scaleType == ImageView.ScaleType.FIT_START) dx = -rect.left;
		if (w <= vw && scaleType == ImageView.ScaleType.FIT_END) dx = vw - rect.right;
		zoomMatrix.postTranslate(dx, dy);
		return true;
	}

	private class ZoomTask implements Runnable {
		final float from, to, focalX, focalY;
		final long start = SystemClock.uptimeMillis();

		ZoomTask(float from, float to, float focalX, float focalY) {
			this.from = from;
			this.to = to;
			this.focalX = focalX;
			this.focalY = focalY;
		}

		@Override
		public void run() {
			float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) Math.max(1, zoomDuration));
			float target = from + (to - from) * interpolator.getInterpolation(t);
			float delta = target / getCurrentScale();
			zoomMatrix.postScale(delta, delta, focalX, focalY);
			checkAndDisplay();
			// An animated zoom (a double tap) is reported like a pinch.
			if (scaleChangeListener != null) scaleChangeListener.onScaleChanged(imageView, getCurrentScale());
			if (t < 1f) imageView.postOnAnimation(this);
		}
	}

	private class FlingTask implements Runnable {
		final OverScroller scroller = new OverScroller(imageView.getContext());
		int currentX, currentY;

		FlingTask(int velocityX, int velocityY) {
			RectF rect = getDisplayRect();
			if (rect == null) return;
			int startX = Math.round(-rect.left), startY = Math.round(-rect.top);
			int maxX = Math.max(0, Math.round(rect.width() - viewWidth()));
			int maxY = Math.max(0, Math.round(rect.height() - viewHeight()));
			currentX = startX;
			currentY = startY;
			scroller.fling(startX, startY, -velocityX, -velocityY, 0, maxX, 0, maxY, 0, 0);
		}

		void cancel() {
			scroller.forceFinished(true);
		}

		@Override
		public void run() {
			if (scroller.isFinished() || !scroller.computeScrollOffset()) return;
			int x = scroller.getCurrX(), y = scroller.getCurrY();
			zoomMatrix.postTranslate(currentX - x, currentY - y);
			checkAndDisplay();
			currentX = x;
			currentY = y;
			imageView.postOnAnimation(this);
		}
	}
}

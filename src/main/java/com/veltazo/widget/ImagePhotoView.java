/*
 * Displays one reader page image with pinch and double-tap zoom on ScalableView, and adjusts
 * itself whenever a drawable is set: very wide or very tall images get a higher maximum scale, and
 * views inside a horizontal scroller get a width matched to the image. A double tap at the mid
 * scale zooms to a target chosen from the hosting ImgActivity's colorFilter and doubleTapScale
 * fields. From any other scale it returns to the mid scale and may re-lock the pager. Once a zoom
 * settles, PointerUpListener or ScaleSettleTask calls transferToParent and checkImageAsync, whose
 * background file check posts its result back through view tags.
 */
package com.veltazo.widget;

import zoomLocked.DoubleTapListener;
import zoomLocked.ImageAttacher;
import zoomLocked.ScalableView;

import pager.GestureTarget;

import app.archive.FileUtils;
import app.pdf.TileDrawable;
import app.prefs2.FileObject;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.shockwave.pdfium.PdfDocument;
import com.veltazo.comicscreen.ImgActivity;

public class ImagePhotoView extends ScalableView implements GestureTarget {

	/**
	 * Cached in onAttachedToWindow, so it stays null until attachment; the double-tap code uses it
	 * without a null check.
	 */
	ImageAttacher attacher;
	GestureDetector gestureDetector;
	boolean extremeAspect = false;
	boolean loading = false;

	public ImagePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private void checkExtremeAspect(Drawable drawable) {
		final float aspect = (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
		// Example: an 800×4000 image has aspect 0.2, so it counts as extreme and its maximum scale
		// becomes twice its aspect-fill scale.
		if(aspect > 2.8f || aspect < 0.3f) {
			extremeAspect = true;
			setMaximumScale(computeAspectScale(drawable)*2f);
		}
	}

	/**
	 * colorFilter 1 always targets aspect-fill. Value 2 does so only for extreme images and
	 * otherwise multiplies by doubleTapScale percent. Value 3 multiplies when the tap hits the
	 * displayed image and otherwise targets aspect-fill. An aspect-fill target that already equals
	 * the current scale to 2 decimals becomes the minimum scale instead.
	 */
	private float computeDoubleTapScale(float currScale, float focusX, float focusY) {
		final ImgActivity activity2 = (ImgActivity)getContext();
		final Drawable drawable = getDrawable();
		if(drawable == null || activity2.colorFilter == 0) return currScale;
		float scale = currScale;

		switch (activity2.colorFilter) {
			case 1:
				scale = computeAspectScale(drawable);
				if (FileUtils.floatsEqualTo2Dp(scale, currScale)) {
					scale = attacher.getMinimumScale();
				}
				break;
			case 2:
				if(extremeAspect) {
					scale = computeAspectScale(drawable);
					if (FileUtils.floatsEqualTo2Dp(scale, currScale)) {
						scale = attacher.getMinimumScale();
					}
				}
				else scale *= activity2.doubleTapScale / 100f;
				break;
			case 3:
				final RectF rect = attacher.getDisplayRect();
				if(rect.contains(focusX, focusY))
					scale *= activity2.doubleTapScale / 100f;
				else {
					scale = computeAspectScale(drawable);
					if (FileUtils.floatsEqualTo2Dp(scale, currScale)) {
						scale = attacher.getMinimumScale();
					}
				}
				break;
		}

		// Infinite results or anything under 1.05 snap to the minimum, and anything above the
		// maximum is cut to it; e.g. currScale 1 and doubleTapScale 250 under colorFilter 2 give
		// 2.5.
		if(Float.isInfinite(scale) || scale < 1.05f) scale = attacher.getMinimumScale();
		else if(scale > attacher.getMaximumScale()) scale = attacher.getMaximumScale();

		return scale;
	}

	/**
	 * Divides the larger aspect ratio by the smaller, giving the zoom that fills the view's other
	 * dimension: a 1000×3000 image (0.333) in a 1080×1920 view (0.5625) gives 1.69. An unmeasured
	 * view (NaN or infinity) and equal ratios (1) fall back to DEFAULT_ASPECT.
	 */
	private float computeAspectScale(Drawable drawable) {
		final float aspectRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();
		final float boundRatio = (float)getMeasuredWidth() / (float)getMeasuredHeight();
		float scale;
		if(aspectRatio > boundRatio) scale = aspectRatio / boundRatio;
		else scale = boundRatio / aspectRatio;
		if(Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 1f) scale = ImageAttacher.DEFAULT_ASPECT;
		return scale;
	}

	final void transferToParent() {
		final View viewParent = (View)getParent();
		if(viewParent instanceof ImageScrollViewV) {
			if(getHeight() > viewParent.getHeight())
				((ImageScrollViewV)viewParent).transferPhoto(this);
		}
	}

	/**
	 * Runs on checkImageAsync's background thread, so only the file test happens here and every
	 * view change is posted to the UI thread. An unloadable file just gets its result tag set to
	 * false, which makes later checkImageAsync calls return early.
	 */
	private void checkImageFile(String path, ImagePhotoView view) {
		FileObject file = new FileObject(path);
		boolean checked = FileUtils.isLoadableImage(file);
		file.close();
		if(!checked) {
			view.post(() -> view.setTag(2131297203, false));
			return;
		}
		view.post(new Runnable() {
			@Override
			public void run() {
				// Position and scale are captured on the UI thread before showImageDetail so the
				// view can be restored to the same spot afterwards.
				final float scrollY = view.getScrollY();
				final float scale = view.getScale();
				final RectF rectf = view.getDisplayRect();
				final RectF rect = new RectF(rectf.left, rectf.top, rectf.right, rectf.bottom);
				// Drawing stays off while showImageDetail runs and the matrix is rebuilt from the
				// captured scale, the left pan (only when negative) and the top minus the scroll
				// offset, so no intermediate frame shows.
				view.setWillNotDraw(true);
				view.setTag(2131297204, null);
				ImgActivity activity2 = (ImgActivity)getContext();
				activity2.showImageDetail(ImagePhotoView.this);
				final Matrix matrix = new Matrix();
				view.readMatrix(matrix);
				matrix.setScale(scale, scale);
				view.applyMatrix(matrix);
				view.readMatrix(matrix);
				if(rect.left < 0) matrix.postTranslate(rect.left, 0f);
				matrix.postTranslate(0f, -1f * scrollY + rect.top);
				view.applyMatrix(matrix);
				view.setWillNotDraw(false);
			}
		});
	}

	private void setupGestures() {
		setOnWatchTouchListener(new PointerUpListener(this));
		setOnDoubleTapListener(new DoubleTapListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				onDoubleTapAt(event.getX(), event.getY());
				return true;
			}
		});
	}

	@Override
	public PdfDocument.Link getLinkAt(MotionEvent event) {
		if(!(getDrawable() instanceof TileDrawable)) return null;
		TileDrawable drawable = (TileDrawable)getDrawable();
		return drawable.getLinkAt(event.getX(), event.getY());
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		final ImgActivity context = (ImgActivity)getContext();
		// A rotated pager mirrors the requested direction before the base check.
		if(context.pager.getRotation() != 0.0f) direction *= -1;
		return super.canScrollHorizontally(direction);
	}

	@Override
	public boolean canScrollVertically(int direction) {
		final ImgActivity context = (ImgActivity)getContext();
		if(context.pager.getRotation() != 0.0f) direction *= -1;
		return super.canScrollVertically(direction);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if(this.gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean isOnLink(MotionEvent event) {
		if(!(getDrawable() instanceof TileDrawable)) return false;
		TileDrawable drawable = (TileDrawable)getDrawable();
		return drawable.isOnLink(event.getX(), event.getY());
	}

	@Override
	public void setScale(float scale, float focalX, float focalY) {
		if(getAttacher() != null) super.setScale(scale, focalX, focalY);
	}

	public float getRealScale() {
		return super.getScale() / getMinimumScale();
	}

	public boolean hasLinks() {
		if(!(getDrawable() instanceof TileDrawable)) return false;
		TileDrawable drawable = (TileDrawable)getDrawable();
		return drawable.hasLinks();
	}

	public void onDoubleTapAt(float x, float y) {
		// A scale equal to the mid scale at 2 decimals means the view is at rest, so it zooms in
		// and runs ScaleSettleTask after the animation delay; otherwise it animates back to mid.
		// An ArrayIndexOutOfBoundsException in this block is swallowed.
		try {
			float scale = attacher.getCurrentScale();
			if (FileUtils.floatsEqualTo2Dp(scale, attacher.getMidScale())) {
				scale = computeDoubleTapScale(scale, x, y);
				attacher.setScaleAt(scale, x, y, true);
				postDelayed(new ScaleSettleTask(this, scale), ImageAttacher.ANIMATION_DELAY);
			} else {
				final ImageViewPager parent = ((ImgActivity) getContext()).pager.getViewPager();
				attacher.setScaleAt(attacher.getMidScale(), x, y, true);

				final Object listenerTag = getTag(2131297204);
				if(listenerTag == null) { parent.setZoomLockMode(true); return; }

				// page containers are tagged with their position offset by 100000000
				final ViewGroup viewItem = (ViewGroup) parent.findViewWithTag(parent.getCurrentItem() + 100000000);

				// The pager is locked only when the other view on the current page, found by id
				// according to tag value 1 or 2, is missing or at scale 1; otherwise the lock mode
				// is left as it is.
				if (listenerTag.equals(1)) {
					final ImagePhotoView next = viewItem.findViewById(2131296612);
					if(next == null || next.getScale() == 1.0f) parent.setZoomLockMode(true);
				}
				else if (listenerTag.equals(2)) {
					final ImagePhotoView prev = viewItem.findViewById(2131296611);
					if(prev == null || prev.getScale() == 1.0f) parent.setZoomLockMode(true);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(getContext() instanceof ImgActivity)
			setupGestures();
		this.attacher = getAttacher();
		setZoomTransitionDuration(150);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Each guard returns without work; a check needs a bitmap drawable, a counter tag of at least
	 * 2, no result tag yet and a path tag.
	 */
	public void checkImageAsync() {
		final Drawable drawable = getDrawable();
		if(drawable == null)  return;
		if(!(drawable instanceof BitmapDrawable)) return;
		final Object count = getTag(2131297202);
		if(count == null) return;
		if((int) count < 2) return;
		if(getTag(2131297203) != null) return;
		final String path = (String)getTag(2131297205);
		if(path != null) {
			final ImagePhotoView view = this;
			new java.lang.Thread(() -> view.checkImageFile(path, view)).start();
		}
	}

	/**
	 * The width is the image aspect times the measured height, capped at 32766 px: height 2000
	 * with ratio 1.5 gives 3000, and any ratio from 16.38 up gives the cap.
	 */
	public void adjustLayoutWidth(Drawable drawable) {
		final ViewParent parent = getParent();
		if(parent == null || !(parent.getParent() instanceof HorizontalScrollView)) return;

		final float height = (float)this.getMeasuredHeight();
		final float imageRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();
		float maxWidth;
		if(imageRatio >= 32766f/height)
			maxWidth = 32766f;
		else maxWidth = (int)(imageRatio * height);

		ViewGroup.LayoutParams params = this.getLayoutParams();
		params.width = (int)maxWidth;
		this.setLayoutParams(params);
	}

	@Override
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// FIT_XY views skip alignment, width adjustment and the aspect check.
		if(getScaleType() == ImageView.ScaleType.FIT_XY) {
			super.setImageDrawable(drawable);
			return;
		}
		if(drawable != null) {
			final Object listenerTag = getTag(2131297204);
			if(listenerTag != null) {
				final float measuredRatio = (float)getWidth() / (float)getHeight();
				final float imageRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();
				// A view proportionally wider than the image enables fit-width and aligns by tag
				// value, with the alignments swapped when the pager is rotated; e.g. a 1080×1920
				// view with a 600×1200 image qualifies, and tag 1 unrotated gets FIT_END.
				if(measuredRatio > imageRatio) {
					final ImgActivity activity2 = (ImgActivity)getContext();
					getAttacher().setFitWidth(true);
					if(activity2.pager.getRotation() == 0.0f) {
						if(listenerTag.equals(1)) setScaleType(ImageView.ScaleType.FIT_END);
						else if(listenerTag.equals(2)) setScaleType(ImageView.ScaleType.FIT_START);
					}
					else {
						if(listenerTag.equals(1)) setScaleType(ImageView.ScaleType.FIT_START);
						else if(listenerTag.equals(2)) setScaleType(ImageView.ScaleType.FIT_END);
					}
				}
				adjustLayoutWidth(drawable);
			}

			checkExtremeAspect(drawable);
		}
		super.setImageDrawable(drawable);
	}

	@Override
	public void setMaximumScale(float level) {
		if(getAttacher() != null) super.setMaximumScale(level);
	}

	/**
	 * The level is relative to the minimum scale, so 2 with minimum 1.5 becomes 3 and is cut to
	 * the maximum if above it. The call is ignored while getAttacher returns null.
	 */
	public void setScaleClamped(float level, float focalX, float focalY, boolean animate) {
		if(getAttacher() != null) {
			level *= getMinimumScale();
			if(level > getMaximumScale()) level = getMaximumScale();
			else if(level < getMinimumScale()) level = getMinimumScale();
			super.applyScale(level, focalX, focalY, animate);
		}
	}
}

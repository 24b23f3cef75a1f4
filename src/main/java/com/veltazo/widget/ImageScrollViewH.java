/*
 * Hosts one or two page images (image_first, image_second) in a horizontal scroll, and decides per
 * gesture whether this view, the touched image or the enclosing ImageViewPager handles the drag.
 * onAttachedToWindow walks the context chain to ImgActivity, looks up the pager and creates both
 * gesture detectors, and the touch overrides rely on those fields. dispatchTouchEvent feeds every
 * event to the pager detector, which sets or releases the pager's disallow-intercept flag.
 * onInterceptTouchEvent uses the image detector to leave drags the touched image can still scroll.
 * Scrolling redraws animated or tiled child drawables.
 */
package com.veltazo.widget;

import app.image.AnimatedImageDrawable2;

import app.pdf.TileDrawable;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.veltazo.comicscreen.ImgActivity;
import com.veltazo.comicscreen.R;

public class ImageScrollViewH extends HorizontalScrollView {

	/**
	 * Created on attach and fed from dispatchTouchEvent, with PagerGestureListener deciding
	 * whether the pager may take over the drag.
	 */
	private GestureDetector pagerGestureDetector;
	/**
	 * Fed from onInterceptTouchEvent. Its onScroll result says whether the image under the finger
	 * can still scroll in the drag direction.
	 */
	private GestureDetector imageGestureDetector;
	
	/**
	 * The activity's R.id.content view. It supplies zoom lock mode and rotation, and receives
	 * requestDisallowInterceptTouchEvent calls.
	 */
	private ImageViewPager viewPager;

	public ImageScrollViewH(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
		setDefaultFocusHighlightEnabled(false);
	}

	public ImageScrollViewH(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setDefaultFocusHighlightEnabled(false);
	}
	
	// 터치한 좌표 기준으로 접촉된 뷰 찾기
	private View findViewAt(MotionEvent event) {
		// Adds the scroll offsets because event coordinates are relative to the visible area,
		// while hit rects do not move with scrolling. For example, scrolled 300 px with a touch at
		// x 50 gives content x 350.
		int hOffset = computeHorizontalScrollOffset();
		int vOffset = computeVerticalScrollOffset();

		int x = hOffset + (int) event.getX();
		int y = vOffset + (int) event.getY();
		
		View view;
		Rect rect;
		
		// image_first is tested before image_second, so it wins if both contain the point. Returns
		// null when neither view exists or contains the point.
		view = findViewById(R.id.image_first);
		if(view != null) {
			rect = new Rect();
			view.getHitRect(rect);
			if(rect.contains(x, y)) return view;
		}
		
		view = findViewById(R.id.image_second);
		if(view != null) {
			rect = new Rect();
			view.getHitRect(rect);
			if(rect.contains(x, y)) return view;
		}

		return null;
	}
	
	/**
	 * Counts a child as zoomed only when it holds a TileDrawable and reports isZooming. Other
	 * drawables never count as zoomed.
	 */
	private boolean isZoomedPhoto() {
		ImagePhotoView photoView;

		photoView = (ImagePhotoView) findViewById(R.id.image_first);
		if(photoView != null && photoView.getDrawable() instanceof TileDrawable) {
			if(photoView.isZooming()) return true;
		}
		
		photoView = (ImagePhotoView) findViewById(R.id.image_second);
		if(photoView != null && photoView.getDrawable() instanceof TileDrawable) {
			if(photoView.isZooming()) return true;
		}
		
		return false;
	}
	
	@Override
	public int computeHorizontalScrollRange() {
		return super.computeHorizontalScrollRange();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Runs before normal dispatch so that the down event always reaches
		// PagerGestureListener.onDown, even when a child later consumes the gesture. The
		// detector's return value is ignored.
		pagerGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Context context = getContext();
		// Unwraps ContextWrapper layers, such as theme wrappers, until ImgActivity or a
		// non-wrapper is reached. Without an ImgActivity, the pager and both detectors stay null.
		while(!(context instanceof ImgActivity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		boolean flag = context instanceof ImgActivity;

		if(flag) {
			viewPager = (ImageViewPager) ((ImgActivity) context).findViewById(R.id.content);
			pagerGestureDetector = new GestureDetector(getContext(), new PagerGestureListener());
			imageGestureDetector = new GestureDetector(getContext(), new ImageGestureListener());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Priority order: a zoomed tiled image gets default ScrollView interception, then zoom
		// lock claims every event from the children, and only otherwise is the image detector
		// consulted.
		boolean isZoomed = isZoomedPhoto();
		boolean mainLock = viewPager.getZoomLockMode();
		
		// 이미지 확대중
		if(isZoomed) return super.onInterceptTouchEvent(ev);
		
		// 이미지 확대중도 아니고 스크롤 불가
		if(mainLock) return true;
		
		// 이미지 여백 가로 스크롤중
		boolean hor = imageGestureDetector.onTouchEvent(ev);
		// The image detector returns true when the touched image can scroll along the dominant
		// axis. In that case interception is refused, so the image keeps the drag.
		return super.onInterceptTouchEvent(ev) && !hor;
	}

	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		
		// After over-scroll, children holding AnimatedImageDrawable2 or TileDrawable are
		// invalidated so they redraw for the new position. Other drawables are left alone.
		View view = findViewById(R.id.image_first);
		if(view != null && view instanceof ImageView) {
			ImageView photo = (ImageView) view;
			if(photo.getDrawable() instanceof AnimatedImageDrawable2) view.invalidate();
			else if(photo.getDrawable() instanceof TileDrawable) view.invalidate();
		}

		view = findViewById(R.id.image_second);
		if(view != null && view instanceof ImageView) {
			ImageView photo = (ImageView) view;
			if(photo.getDrawable() instanceof AnimatedImageDrawable2) view.invalidate();
			else if(photo.getDrawable() instanceof TileDrawable) view.invalidate();
		}
	}
	
	// API 28에서 180도 회전 상태면 이벤트를 다시 만들어 전달
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The rebuilt event carries only the first pointer's x and y, the masked action and the
		// meta state. The source is copied back because obtain does not take it from the original.
		if(Build.VERSION.SDK_INT == 28 && viewPager.getRotation() == 180) {
			int src = event.getSource();
			event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getActionMasked(), event.getX(), event.getY(), event.getMetaState());
			event.setSource(src);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);

		// Same redraw as in onOverScrolled, here for scrolls set directly through scrollTo.
		View view = findViewById(R.id.image_first);
		if(view != null && view instanceof ImageView) {
			ImageView photo = (ImageView) view;
				if(photo.getDrawable() instanceof AnimatedImageDrawable2) view.invalidate();
				else if(photo.getDrawable() instanceof TileDrawable) view.invalidate();
		}
		
		view = findViewById(R.id.image_second);
		if(view != null && view instanceof ImageView) {
			ImageView photo = (ImageView) view;
			if(photo.getDrawable() instanceof AnimatedImageDrawable2) view.invalidate();
			else if(photo.getDrawable() instanceof TileDrawable) view.invalidate();
		}
	}

	/**
	 * Reports whether the image under the initial down point can scroll further along the drag's
	 * dominant axis.
	 */
	private class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			View view = findViewAt(e1);
		
			if(view == null) return super.onScroll(e1, e2, distanceX, distanceY);
			
			float disX = Math.abs(distanceX);
			float disY = Math.abs(distanceY);
			
			boolean scroll = false;
			
			// The axis comes from the larger absolute step distance. The sign comes from total
			// displacement since the down event: a down at x 400 and a current x of 300 gives 100,
			// which asks whether the image can scroll right.
			if(disX > disY) {
				int direction = (int) (e1.getX() - e2.getX());
				scroll = view.canScrollHorizontally(direction);
			}
			else {
				int direction = (int) (e1.getY() - e2.getY());
				scroll = view.canScrollVertically(direction);
			}

			super.onScroll(e1, e2, distanceX, distanceY);
			
			return scroll;
		}
	}
	
	/**
	 * On down, records which horizontal ends this view is already at. On scroll, it blocks the
	 * pager while this view can still move, and releases the pager when the drag pushes past a
	 * recorded edge.
	 */
	private class PagerGestureListener extends GestureDetector.SimpleOnGestureListener {
		
		private final int NO_EDGE = -1;
		private final int AT_START = 0;
		private final int AT_END = 1;
		private final int AT_BOTH = 2;
		/**
		 * Set on every onDown and read in onScroll. Because it is captured only at down, an edge
		 * reached mid-gesture does not release the pager until the next touch.
		 */
		private int edgeState;
		
		@Override
		public boolean onDown(MotionEvent e) {
			boolean canScrollLeft = ImageScrollViewH.this.canScrollHorizontally(-1);
			boolean canScrollRight = ImageScrollViewH.this.canScrollHorizontally(1);

			if (!canScrollLeft && !canScrollRight) edgeState = AT_BOTH;
			else if (!canScrollLeft) edgeState = AT_START;
			else if (!canScrollRight) edgeState = AT_END;
			else edgeState = NO_EDGE;
			
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// A finger moving right from x 200 to 260 gives -60, so the check is whether this view
			// can scroll left.
			int scrollDirection = (int) (e1.getX() - e2.getX());
			boolean canScroll = ImageScrollViewH.this.canScrollHorizontally(scrollDirection);
			
			if(canScroll) {
				viewPager.requestDisallowInterceptTouchEvent(true);
			}
			else {
				// AT_BOTH always releases the pager. AT_START releases it only for negative
				// directions and AT_END only for positive ones, while NO_EDGE leaves the flag
				// unchanged.
				switch(edgeState) {
					case AT_BOTH:
						viewPager.requestDisallowInterceptTouchEvent(false);
						break;
					case AT_START:
						if(scrollDirection < 0) {
							viewPager.requestDisallowInterceptTouchEvent(false);
						}
						break;
					case AT_END:
						if(scrollDirection > 0) {
							viewPager.requestDisallowInterceptTouchEvent(false);
						}
						break;
					default:
						break;
				}
			}

			return true;
		}
	}
	
}

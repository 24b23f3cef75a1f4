/*
 * Pages images and implements PagerView by mapping its calls onto ViewPager, returning itself,
 * null or zero. Whether a swipe is intercepted depends on whether the current page's tiled image
 * is zoomed, whether its content can still scroll, and the zoom lock flag. While locked, with
 * nothing zoomed or scrollable, the pager claims every touch. A second finger clears the lock and
 * replays a fresh down event. Touch overrides catch IllegalArgumentException and
 * ArrayIndexOutOfBoundsException from ViewPager.
 */
package com.veltazo.widget;

import pager.PagerView;

import app.pdf.TileDrawable;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.veltazo.comicscreen.R;

public class ImageViewPager extends ViewPager implements PagerView {

	/**
	 * Starts locked. It is cleared by a second finger in dispatchTouchEvent or through
	 * setZoomLockMode, and it is read by both image scroll views.
	 */
	private boolean zoomLockMode = true;
	
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 현재 포토뷰가 이미지를 확대 중인지 확인
	 * 
	 * @return 현재 페이지가 없거나 확대 중이면 true
	 */
	private boolean isCurrentPhotoZoomed() {
		// The current page is looked up by its position plus 100000000, so item 3 has tag
		// 100000003. A missing page counts as zoomed, which keeps default ViewPager interception.
		ViewGroup group = findViewWithTag(getCurrentItem() + 100000000);
		if(group == null) return true;
		
		ImagePhotoView photoView = group.findViewById(R.id.image_first);
		
		if(photoView != null && photoView.getDrawable() instanceof TileDrawable) {
			if(photoView.isZooming()) return true;
		}
		
		photoView = group.findViewById(R.id.image_second);
		
		if(photoView != null && photoView.getDrawable() instanceof TileDrawable) {
			if(photoView.isZooming()) return true;
		}
		
		return false;
	}
	
	/**
	 * 페이저 컨텐츠의 스크롤 여백 확인
	 * 
	 * @return 현재 페이지가 없거나 움직일 여백이 있는경우 true
	 */
	private boolean canCurrentPageScroll() {
		// Returns true if either scroll container can move in any of the four directions, or if a
		// photo with medium scale above 1 can scroll vertically. A missing page also returns true.
		ViewGroup group = findViewWithTag(getCurrentItem() + 100000000);
		if(group == null) return true;
		
		View scroll = group.findViewById(R.id.scroll_left);
		if(scroll != null) {
			boolean canLeft = scroll.canScrollHorizontally(-1);
			boolean canRight = scroll.canScrollHorizontally(1);
			boolean canUp = scroll.canScrollVertically(-1);
			boolean canDown = scroll.canScrollVertically(1);
			if(canLeft || canRight || canUp || canDown) return true;
		}
		
		scroll = group.findViewById(R.id.scroll_right);
		if(scroll != null) {
			boolean canLeft = scroll.canScrollHorizontally(-1);
			boolean canRight = scroll.canScrollHorizontally(1);
			boolean canUp = scroll.canScrollVertically(-1);
			boolean canDown = scroll.canScrollVertically(1);
			if(canLeft || canRight || canUp || canDown) return true;
		}
		
		ImagePhotoView photoView = group.findViewById(R.id.image_first);
		if(photoView != null) {
			if(photoView.getMediumScale() > 1f) {
				boolean canUp = photoView.canScrollVertically(-1);
				boolean canDown = photoView.canScrollVertically(1);
				if(canUp || canDown) return true;
			}
		}
		
		photoView = group.findViewById(R.id.image_second);
		if(photoView != null) {
			if(photoView.getMediumScale() > 1f) {
				boolean canUp = photoView.canScrollVertically(-1);
				boolean canDown = photoView.canScrollVertically(1);
				if(canUp || canDown) return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void clearAdapter() {
		super.setAdapter(null);
	}

	@Override
	public void setPosition(int position, float offset) {
		// Jumps without smooth scrolling. The offset argument is not used, and setCurrentItem(int,
		// float) routes here.
		setCurrentItem(position, false);
	}

	@Override
	public void setCurrentItem(int position, float offset) {
		setPosition(position, offset);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// 잠금 상태에서 두번째 손가락이 닿으면 잠금을 풀고 다운 이벤트를 새로 보낸다
			if(getZoomLockMode() && ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				setZoomLockMode(false);
				// The synthetic down uses the current time for both times and the first pointer's
				// coordinates. The lock is already cleared, so the recursive dispatch does not
				// repeat this branch.
				long t = SystemClock.uptimeMillis();
				MotionEvent event = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ev.getX(), ev.getY(), 0);
				dispatchTouchEvent(event);
			}
			return super.dispatchTouchEvent(ev);
		} catch (IllegalArgumentException exception) {
			// A failed dispatch reports the event as not handled instead of propagating.
			exception.printStackTrace();
			return false;
		} catch (ArrayIndexOutOfBoundsException exception) {
			exception.printStackTrace();
			return false;
		}
	}

	@Override
	public float getCurrentItemOffset() {
		return 0.0f;
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public ImageViewPager getViewPager() {
		return this;
	}

	@Override
	public ImageRecyclerView getViewRecycler() {
		return null;
	}
	
	public boolean getZoomLockMode() {
		return zoomLockMode;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// Both checks run on the original event before any rebuild. Order: a zoomed image or
			// scrollable content gets default interception, then the lock swallows the event, and
			// otherwise ViewPager decides.
			boolean isZoomed = isCurrentPhotoZoomed();
			boolean possible = canCurrentPageScroll();
			
			// API 28에서 180도 회전 상태면 이벤트를 다시 만들어 전달
			if(Build.VERSION.SDK_INT == 28 && getRotation() == 180) {
				int src = ev.getSource();
				ev = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getActionMasked(), ev.getX(), ev.getY(), ev.getMetaState());
				ev.setSource(src);
			}
			
			// 이미지 확대중
			if(isZoomed) return super.onInterceptTouchEvent(ev);
			
			// 페이지 내용이 스크롤 가능
			if(possible) return super.onInterceptTouchEvent(ev);
			
			// 이미지 확대중도 아니고 스크롤 불가
			if(getZoomLockMode()) return true;
	
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
			// On these exceptions the pager claims the event instead of passing it to children.
			return true;
		} catch (ArrayIndexOutOfBoundsException exception) {
			exception.printStackTrace();
			return true;
		}
	}
	
	// API 28에서 180도 회전 상태면 이벤트를 다시 만들어 전달
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The rebuilt event carries only the first pointer's x and y, the masked action and the
		// meta state, with the source copied back.
		if(Build.VERSION.SDK_INT == 28 && getRotation() == 180) {
			int src = event.getSource();
			event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getActionMasked(), event.getX(), event.getY(), event.getMetaState());
			event.setSource(src);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {}

	public void setZoomLockMode(boolean flag) {
		zoomLockMode = flag;
	}

}

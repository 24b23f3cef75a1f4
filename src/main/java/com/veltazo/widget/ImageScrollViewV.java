/*
 * Vertical counterpart of the horizontal image scroll: it decides interception from tiled image
 * zoom and the pager's zoom lock, and redraws animated or tiled child drawables while scrolling.
 * transferPhoto moves a photo view out of this scroll view into the parent layout in this view's
 * place. It shows a snapshot first, then restores the real drawable with a scale and translation
 * so the image stays where it appeared. The pager is found in onAttachedToWindow by walking the
 * context chain to ImgActivity.
 */
package com.veltazo.widget;

import app.image.AnimatedImageDrawable2;

import app.pdf.TileDrawable;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.veltazo.comicscreen.ImgActivity;
import com.veltazo.comicscreen.R;

public class ImageScrollViewV extends ScrollView {
	
	/**
	 * Set only when attached under an ImgActivity. Read for zoom lock mode and rotation.
	 */
	private ImageViewPager viewPager;

	public ImageScrollViewV(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setDefaultFocusHighlightEnabled(false);
	}

	public ImageScrollViewV(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		setDefaultFocusHighlightEnabled(false);
	}

	/**
	 * Only a child holding a TileDrawable that reports isZooming counts as zoomed.
	 */
	private boolean isZoomedPhoto() {
		ImagePhotoView photoView;

		photoView = findViewById(R.id.image_first);
		if(photoView != null && photoView.getDrawable() instanceof TileDrawable) {
			if(photoView.isZooming()) return true;
		}
		
		photoView = findViewById(R.id.image_second);
		if(photoView != null && photoView.getDrawable() instanceof TileDrawable) {
			if(photoView.isZooming()) return true;
		}
		
		return false;
	}
	
	/*
	 * 스크롤뷰 화면을 캡쳐해 포토뷰에 붙이고 포토뷰를 부모 레이아웃으로 옮긴다
	 * 이후 원래 이미지로 되돌리며 높이 비율만큼 스케일을 적용하고
	 * 스크롤 위치에 맞게 translate
	 */
	public void transferPhoto(ImagePhotoView photoView) {
		// The parent is cast to LinearLayout. ratio is photo height over viewport height, for
		// example 3000 / 1000 = 3. All sizes and scales are read before the views are detached,
		// and a null drawable returns before anything changes.
		ViewGroup parent = (LinearLayout) getParent();
		float ratio = (float) photoView.getHeight() / (float) ImageScrollViewV.this.getHeight();
		final float scrollY = getScrollY();
		float scaleCurrent = photoView.getScale();
		float scaleMedium = photoView.getMediumScale();
		float scaleMax = photoView.getMaximumScale();
		if(photoView.getDrawable() == null)return;
		
		RectF realRect = photoView.getDisplayRect();
		// 원본 rect를 새로 복사해둔다
		final RectF displayRect = new RectF(realRect.left, realRect.top, realRect.right, realRect.bottom);
		
		buildDrawingCache();
		// If no cache bitmap can be produced, the method returns with nothing moved. The copy
		// keeps the snapshot valid after destroyDrawingCache runs in the posted task.
		final Bitmap bitmap = getDrawingCache();
		if(bitmap == null) return;
		
		final Bitmap copied = bitmap.copy(bitmap.getConfig(), false);
		// The real drawable, kept so it can replace the snapshot once the matrix has been
		// adjusted.
		final Drawable bottom = photoView.getDrawable();
		
		
		// The photo takes over this view's layout params, so it fills the same slot the scroll
		// view held.
		ViewGroup.LayoutParams params = getLayoutParams();
		
		// The photo is detached first because a view can have only one parent. A 180 degree
		// rotation on this view is carried over to the photo.
		removeView(photoView);
		parent.removeView(ImageScrollViewV.this);
		if(getRotation() == 180f) photoView.setRotation(180f);
		photoView.setImageBitmap(copied);
		
		// 태그 값에 따라 추가 위치 결정
		boolean isMerged = ((int) photoView.getTag()) >= 100000;
		// The tag must be an Integer. Values of 100000 or more append the photo after the existing
		// children, and smaller values insert it at index 0.
		if(isMerged) parent.addView(photoView, parent.getChildCount(), params);
		else parent.addView(photoView, 0, params);
		
		photoView.post(new Runnable() {
			@Override
			public void run() {
				// Drawing is suppressed while the drawable and matrix are swapped, so no
				// intermediate frame shows. It is re-enabled after both matrix steps.
				photoView.setWillNotDraw(true);
				photoView.setTag(R.id.tag_title, null);
				
				photoView.setImageDrawable(bottom);
				// Each scale level is multiplied by ratio. The photo now sits in the
				// viewport-sized slot, so the image needs ratio times its old scale to keep the
				// size it had in the taller content.
				photoView.setScaleLevels(ratio, ratio * scaleMedium, ratio * scaleMax);
				Matrix matrix = new Matrix();
				photoView.readMatrix(matrix);
				// setScale replaces the whole matrix, including any translation readMatrix
				// returned. With ratio 3 and current scale 1, the result is a plain scale of 3.
				matrix.setScale(ratio * scaleCurrent, ratio * scaleCurrent);
				photoView.applyMatrix(matrix);
				
				// 이미지 사이즈 변동에 따른 여백정렬
				photoView.readMatrix(matrix);
				if(displayRect.left < 0) matrix.postTranslate(displayRect.left, 0);
				// Shifts by the old left offset when the image overflowed to the left. The
				// vertical shift of top minus scrollY, for example 0 - 1200, keeps the previously
				// visible part at the top.
				matrix.postTranslate(0, -scrollY + displayRect.top);
				photoView.applyMatrix(matrix);
				
				
				photoView.setWillNotDraw(false);
				destroyDrawingCache();
			}
		});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		Context context = getContext();
		while(!(context instanceof ImgActivity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		boolean flag = context instanceof ImgActivity;
		if(flag) {
			viewPager = (ImageViewPager) ((ImgActivity) context).findViewById(R.id.content);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A zoomed tiled image gets default handling, then zoom lock claims every event from the
		// children, and otherwise ScrollView decides.
		boolean isZoomed = isZoomedPhoto();
		boolean mainLock = viewPager.getZoomLockMode();
		
		// 이미지 확대중
		if(isZoomed) return super.onInterceptTouchEvent(ev);
		
		// 이미지 확대중도 아니고 스크롤 불가
		if(mainLock) return true;
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		
		// Redraws children whose drawable is AnimatedImageDrawable2 or TileDrawable after
		// over-scroll. Others are left alone.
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
		// The replacement event keeps only the first pointer's coordinates, the masked action and
		// the meta state. The source is copied across explicitly.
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

		// Same redraw as in onOverScrolled, for direct scrollTo calls.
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
	
}

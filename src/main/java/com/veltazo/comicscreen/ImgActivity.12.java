package com.veltazo.comicscreen;

import app.archive.DeviceBridge;
import app.archive.FileUtils;
import app.archive.PdfPageDocument;
import display.ImageOptions;
import display.ViewSize;
import history.HistoryStore;
import app.image.AsyncImageLoader;
import app.prefs.EntryList;
import app.prefs.SettingsStore;
import app.prefs2.ModeSelector;
import app.prefs2.PageSize;
import refreshUi.AnimatedImageDrawable2;
import refreshUi.DecodeOptions;
import refreshUi.FitMode;
import target.ViewTarget;
import zoom.ScaleChangeListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageRecyclerView;
import com.veltazo.widget.ImageViewPager;
import com.veltazo.widget.MenuViewPager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ImgActivity extends AppCompatActivity {

      ImageListFragment detailFragment;

      ViewGroup controlsView;

      TextView titleView;

      public int colorFilter;

      int filterMode;

      int currentOrientation;

      boolean isFavorite;

      MenuViewPager menuPager;

      int currentMode;

      Button retryButton;

      String[] pageNames;

      ImageButton menuButton;
      ImageButton prevButton;
      ImageButton nextButton;
      ImageButton modeButton;
      ImageButton rotateButton;
      ImageButton extraButton2;

      boolean isBookmarked;
      boolean isBookShelf;

      private HistoryStore binding;

      private androidx.activity.result.c_2 activityResult;

      boolean fitToScreen;

      int viewMode = 0;
      int bookmarkIndex;

      SettingsStore appSettings;

      boolean cropEnabled = false;

      boolean fitHeight = false;
      boolean isCropped = false;
      boolean isFlipped = false;
      boolean flipState;

      float currentScale = 1.0f;
      boolean contrastEnabled = false;

      boolean colorOverlayEnabled = false;
      boolean filterEnabled = false;
      boolean cropEnabled2 = false;

      int cropMargin = 0;
      int viewMode2;
      int backgroundColor;
      public int backgroundColor2;
      boolean rotating = false;

      boolean animating = false;

      public paging.PagerView pager;

      paging.ImageLoader pageLoader;

      float animationOffset = 0.0f;

      int bottomInset;

      boolean isDoublePage;

      int lastRotation;

      public DeviceBridge bookDocument = null;

      EntryList pageMap = new EntryList();
      final ImageLoadListener pageLoadListener = new ImageLoadListener();
      final MenuItemListener decodeListener = new MenuItemListener();
      final ImageLoadListener2 animListener = new ImageLoadListener2();
      final EffectCallbacks decodeCallback = new EffectCallbacks();
      final GestureListener2 tileCallback = new GestureListener2();
      AsyncImageLoader animator = null;

      loader.ImageLoader bitmapRecycler = null;

      boolean autoAdvance = true;

      Handler mainHandler3;

      private HashSet loadedPages = new HashSet<>();
      private HashSet failedPages = new HashSet<>();
      private HashSet tappedSetC = new HashSet<>();
      private HashSet clickDownTimes = new HashSet<>();
      final Set activeTasks = Collections.synchronizedSet(new HashSet());

      private GestureDetector gestureDetector;

      private class TapGestureListener
              extends GestureDetector.SimpleOnGestureListener {

          /**
           * These checks ignore a tap only while the controls are visible. A tap is ignored when
           * its down time was recorded in one of the sets, which stops a press already handled by
           * another control from also toggling the bars.
           */
          private boolean isIgnoredByThirdSet(MotionEvent e) {
              if (controlsView.getVisibility() != View.VISIBLE) return false;
              if (tappedSetC.contains(e.getDownTime())) return true;
              return false;
          }

          private boolean isIgnoredBySecondSet(MotionEvent e) {
              if (controlsView.getVisibility() != View.VISIBLE) return false;
              if (failedPages.contains(e.getDownTime())) return true;
              return false;
          }

          private boolean isIgnoredTouch(MotionEvent e) {
              if (controlsView.getVisibility() != View.VISIBLE) return false;
              if (loadedPages.contains(e.getDownTime())) return true;
              if (isIgnoredBySecondSet(e)) return true;
              if (isIgnoredByThirdSet(e)) return true;
              return false;
          }


          @Override
          public boolean onDoubleTap(MotionEvent e) {
              // Double tap does nothing when colorFilter is 0. For values 1 to 3 it zooms to a
              // target scale, and any scale above 1 first resets to 1.
              if (colorFilter == 0) return true;
              if (isSwipeTouch(e)) return true;
              if (isIgnoredTouch(e)) return true;
              if (!fitToScreen) {
                  ImageRecyclerView recycler = pager.getViewRecycler();
                  float scale = recycler.getCurrentScale();
                  if (1.0f < scale) {
                      recycler.animateScale(1.0f, e.getX(), e.getY());
                  } else {
                      if (colorFilter == 1) {
                          View pageView = recycler.findChildViewUnder(e.getX(), e.getY());
                          if (pageView == null) {
                              // backgroundColor2 is read as a percentage, so for example 200 zooms
                              // to 2.0.
                              recycler.animateScale(backgroundColor2 / 100.0f, e.getX(), e.getY());
                              return true;
                          }
                          ImageView imageView = pageView.findViewById(R.id.img_img);
                          if (imageView == null) {
                              recycler.animateScale(backgroundColor2 / 100.0f, e.getX(), e.getY());
                              return true;
                          }
                          // Mode 1 zooms to a scale fitted to the drawable under the finger, and
                          // falls back to the percentage when there is no page or image there.
                          float fitScale = recycler.computeFitScale(imageView.getDrawable(), backgroundColor2);
                          recycler.animateScale(fitScale, e.getX(), e.getY());
                      } else {
                          if (colorFilter == 2 || colorFilter == 3) {
                              float scale2 = backgroundColor2 / 100.0f;
                              recycler.animateScale(scale2, e.getX(), e.getY());
                          }
                      }
                  }
              } else {
                  ImageViewPager vp = pager.getViewPager();
                  if (vp.getZoomLockMode()) {
                      vp.setZoomLockMode(false);
                      // Replay a double tap on the frame so the unlocked pager handles the zoom itself.
                      long time = SystemClock.uptimeMillis();
                      // The four events are spaced 50 ms apart, close enough together to be
                      // recognised as a double tap.
                      MotionEvent downEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
                      MotionEvent upEvent = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, e.getX(), e.getY(), 0);
                      MotionEvent downEvent2 = MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_DOWN, e.getX(), e.getY(), 0);
                      MotionEvent upEvent2 = MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, e.getX(), e.getY(), 0);
                      FrameLayout rootLayout = (FrameLayout) findViewByResId(R.id.img_frm2);
                      rootLayout.dispatchTouchEvent(downEvent);
                      rootLayout.dispatchTouchEvent(upEvent);
                      rootLayout.dispatchTouchEvent(downEvent2);
                      rootLayout.dispatchTouchEvent(upEvent2);
                  }
              }
              return true;
          }

          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
              if (isSwipeTouch(e)) return true;
              if (isLinkTouch(e)) return true;
              if (clickDownTimes.contains(e.getDownTime())) return true;
              if (isIgnoredTouch(e)) return true;
              // When autoAdvance is set a tap hides the bars. Otherwise it shows them, unless the
              // retry button is visible.
              if (autoAdvance) {
                  setBarsVisible(false, pager.getCurrentItem());
              } else {
                  if (retryButton.getVisibility() == View.VISIBLE) return true;
                  setBarsVisible(true, pager.getCurrentItem());
              }
              return true;
          }
      }

      private int lastPosition = 0;

      private ModeSelector pageTurnTracker = new ModeSelector();

      private class ImagePagerAdapter extends PagerAdapter implements paging.ImageLoader {
          private ScaleChangeListener scaleListener = new ScaleChangeListener() {

              @Override
              public void onScaleChanged(ImageView view, float scale) {
                  ImagePhotoView photoView = (ImagePhotoView) view;
                  float realScale = photoView.getRealScale();
                  currentScale = realScale;
                  // The scale is always tracked, but it is saved and pages are refreshed only when
                  // isFlipped is set.
                  if (!isFlipped) {
                      return;
                  }
                  appSettings.setImgScaleValue(realScale);
                  refreshForScale();
              }

              @Override
              public void onScaleFinished(float focusX, float focusY, float scale) {
              }
          };
          private int currentPage;
          private int mode;
          private boolean paused;
          private HashMap drawableCache;
          @Override
          public int getCount() {
              return pageUrls.length;
          }
          private boolean looping;
          private LayoutInflater inflater;
          @Override
          public int getCurrentPage() {
              return currentPage;
          }
          @Override
          public void setCurrentPage(int page) {
              currentPage = page;
          }
          @Override
          public RecyclerView.Adapter getItemRecycler() {
              return null;
          }
          @Override
          public boolean isPaused() {
              return paused;
          }
          @Override
          public void setPaused(boolean paused) {
              this.paused = paused;
          }
          @Override
          public boolean isViewFromObject(View v, Object o) {
              return v.equals(o);
          }
          @Override
          public void refreshAll() {
              // Mode is restored to 0 right after the notify, so later layout passes fall back to
              // rebuilding pages with -2.
              mode = 2;
              super.notifyDataSetChanged();
              mode = 0;
          }
          @Override
          public PagerAdapter getAdapter() {
              return this;
          }

          ImagePagerAdapter(String[] urls) {
              mode = 0;
              looping = false;
              currentPage = 0;
              drawableCache = new HashMap();
              pageUrls = urls;
              inflater = getLayoutInflater();
          }

          public void refreshForRotation() {
              mode = 1;
              super.notifyDataSetChanged();
              mode = 0;
          }

          @Override
          public void setLooping(boolean looping) {
              this.looping = looping;
          }

          @Override
          public void restoreState(Parcelable state, ClassLoader loader) {
          }

          @Override
          public Parcelable saveState() {
              return null;
          }

          @Override
          public void loadPage(String uri, ImageView view) {
              // A drawable cached during onPageScrolled is used once and then removed, so the
              // reused image is shown without decoding again.
              if (drawableCache.containsKey(uri)) {
                  if (pager.getRotation() != 0.0f) {
                      view.setRotation(pager.getRotation());
                  }
                  Drawable cached = (Drawable) drawableCache.get(uri);
                  view.setImageDrawable(cached);
                  drawableCache.remove(uri);
                  // mainHandler3 waits for the page at its target position to be bound. Sending
                  // the position as the message code lets that handler finish the deferred jump.
                  if (mainHandler3 != null) {
                      // On image views the tag is the raw position (primary) or position + 100000
                      // (secondary), unlike the container tag. Casting it to int assumes
                      // instantiateItem already set an Integer tag.
                      int position = (int) view.getTag();
                      mainHandler3.sendEmptyMessage(position);
                  }
                  return;
              }
              // classifyFile picks the decoder: 1 goes to AnimatedImageDrawable2, 2 goes to the
              // AsyncImageLoader, and any other value goes to the bitmap loader.
              int status = classifyFile(uri);
              if (status == 1) {
                  // Decoding is posted to the view so it runs after layout, when the view and
                  // pager sizes used below are measured rather than zero.
                  view.post(new Runnable() {

                      @Override
                      public void run() {
                          DecodeOptions options = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight, isCropped, contrastEnabled, filterEnabled, backgroundColor);
                          if (viewMode == 1) {
                              int pos = (int) view.getTag();
                              // In viewMode 1 the target width comes from pageMap key 106 for this
                              // position.
                              int targetW = (int) pageMap.valueAt(pos, 106);
                              options.setTargetSize(targetW);
                          }
                          FitMode fitMode = buildFitMode();
                          AnimatedImageDrawable2.load(ImgActivity.this, view, uri, null, options, fitMode, decodeListener, decodeCallback);
                      }
                  });
              } else if (status == 2) {
                  view.post(new Runnable() {

                      @Override
                      public void run() {
                          PageSize imageSize = new PageSize(view.getWidth(), view.getHeight());
                          PageSize defaultSize = new PageSize(pager.getWidth(), pager.getHeight());
                          FitMode fitMode = buildFitMode();
                          animator.load(view, uri, imageSize, defaultSize, fitMode, viewMode, animListener);
                      }
                  });
              } else {
                  view.post(new Runnable() {

                      @Override
                      public void run() {
                          bitmapRecycler.clear(view);
                          ViewSize size = new ViewSize(pager.getMeasuredWidth(), pager.getMeasuredHeight());
                          ImageOptions options = new ImageOptions(colorOverlayEnabled, filterEnabled);
                          // The flag is turned off only when the background is exactly opaque
                          // black.
                          if (backgroundColor == Color.parseColor("#000000")) {
                              options.setFlag(false);
                          }
                          bitmapRecycler.load(uri, new ViewTarget(view), getPageRenderer(), pageLoadListener, null, size, options, viewMode);
                      }
                  });
              }
          }

          @Override
          public void destroyItem(ViewGroup container, int position, Object object) {
              View view = (View) object;
              container.removeView(view);
          }

          @Override
          public float getPageWidth(int i) {
              // While animating, pages are narrowed by animationOffset, so for example an offset
              // of 0.25 gives a width of 0.75.
              if (rotating) return 1;
              if (animating) return 1.0f - animationOffset;
              return 1.0f;
          }

          public void refreshForScale() {
              mode = 3;
              super.notifyDataSetChanged();
              mode = 0;
          }

          // Page containers are tagged with their position plus 100000000.
          @Override
          public int getItemPosition(Object object) {
              // getItemPosition is steered by the mode field, which the refresh methods set to 1,
              // 2 or 3 only for the span of a notifyDataSetChanged call and then reset to 0.
              // Returning -1 keeps a page (PagerAdapter.POSITION_UNCHANGED) and -2 forces it to be
              // rebuilt (POSITION_NONE).
              if (mode == 1) {
                  View view = (View) object;
                  // Mode 1 (rotation refresh) keeps only the page at the current item and rebuilds
                  // every other one.
                  int position = ((Integer) view.getTag()) - 100000000;
                  if (position == pager.getCurrentItem()) {
                      return -1;
                  }
              } else if (mode == 2) {
                  // Mode 2 keeps a page only when the URLs stored on its image views still match
                  // the URLs wanted for that position, so pages whose content changed are rebuilt.
                  View view2 = (View) object;
                  int position2 = ((Integer) view2.getTag()) - 100000000;
                  View imageView1 = view2.findViewById(R.id.img_img);
                  View imageView2 = view2.findViewById(R.id.img_img2);
                  String currentUrl = (String) imageView1.getTag(R.id.img_view_status);
                  String targetUrl = pageNames[position2];
                  if (imageView2 == null) {
                      if (currentUrl != null && currentUrl.equals(targetUrl)) {
                          return -1;
                      }
                  } else {
                      String currentUrl2 = (String) imageView2.getTag(R.id.img_view_status);
                      String targetUrl2 = (String) pageMap.valueAt(position2, 109);
                      // A two-image page is kept only when both halves match. One matching half is
                      // not enough.
                      if (currentUrl != null && currentUrl.equals(targetUrl) && currentUrl2 != null && currentUrl2.equals(targetUrl2)) {
                          return -1;
                      }
                  }
              } else {
                  if (mode == 3) {
                      // Mode 3 keeps every page but recycles the images of pages that are off
                      // screen. The current page keeps its zoom state.
                      View view3 = (View) object;
                      int position3 = (int) view3.getTag();
                      int currentItem = pager.getCurrentItem();
                      // The container tag is position plus 100000000, so for example page 4 is
                      // tagged 100000004 and 100000004 - 100000000 = 4 is compared with the
                      // current item.
                      if (position3 - 100000000 != currentItem) {
                          ImagePhotoView photoView1 = view3.findViewById(R.id.img_img);
                          ImagePhotoView photoView2 = view3.findViewById(R.id.img_img2);
                          recycleView(photoView1);
                          if (photoView2 != null) {
                              recycleView(photoView2);
                          }
                      }
                      return -1;
                  }
              }
              return -2;
          }

          @Override
          public synchronized void onPageScrolled(int position, int positionOffsetPixels) {
              // Image views are found by their raw position tag, so this only covers primary
              // images of the previous, current and next pages. Each drawable is cached under the
              // URL stored on its view.
              ImageView prevView = pager.findViewWithTag(position - 1);
              if (prevView != null) {
                  Drawable prevDrawable = prevView.getDrawable();
                  if (prevDrawable != null) {
                      String prevUrl = (String) prevView.getTag(R.id.img_view_status);
                      drawableCache.put(prevUrl, prevDrawable);
                  }
              }
              ImageView currentView = pager.findViewWithTag(position);
              if (currentView != null) {
                  Drawable currentDrawable = currentView.getDrawable();
                  if (currentDrawable != null) {
                      String currentUrl = (String) currentView.getTag(R.id.img_view_status);
                      drawableCache.put(currentUrl, currentDrawable);
                  }
              }
              ImageView nextView = pager.findViewWithTag(position + 1);
              if (nextView != null) {
                  Drawable nextDrawable = nextView.getDrawable();
                  if (nextDrawable != null) {
                      String nextUrl = (String) nextView.getTag(R.id.img_view_status);
                      drawableCache.put(nextUrl, nextDrawable);
                  }
              }
              // When the new position is within one page of the old one and no animation is
              // running, the move waits on the handler so the cached drawables can be shown first.
              // Larger jumps go straight to the target and rebuild all pages.
              if (Math.abs(positionOffsetPixels - position) <= 1 && !animating) {
                  final int targetPosition = positionOffsetPixels;
                  // Each call replaces mainHandler3, so only the latest target position is waited
                  // for.
                  mainHandler3 = new Handler(Looper.getMainLooper()) {

                      @Override
                      public void handleMessage(Message msg) {
                          if (msg.what == targetPosition) {
                              mainHandler3 = null;
                              pager.setCurrentItem(targetPosition, 0.0f);
                              refreshForRotation();
                              currentPage = 0;
                          }
                      }
                  };
                  pageLoader.setPageUrls(pageNames);
                  refreshForRotation();
                  // The cache is cleared after 2 seconds so drawables left unused by skipped pages
                  // are not held on to.
                  pager.postDelayed(new Runnable() {

                      @Override
                      public void run() {
                          drawableCache.clear();
                      }
                  }, 2000);
              } else {
                  pager.setCurrentItem(positionOffsetPixels, 0.0f);
                  pageLoader.setPageUrls(pageNames);
                  pageLoader.notifyDataSetChanged();
                  currentPage = 0;
                  pager.postDelayed(new Runnable() {

                      @Override
                      public void run() {
                          drawableCache.clear();
                      }
                  }, 2000);
              }
          }

          @Override
          public Object instantiateItem(ViewGroup container, int position) {
              String secondPageUrl = null;
              boolean hasSecondImage = false;
              // In viewMode 2, pageMap key 109 holds the second URL for the position. An empty
              // string means a single-image page. The value must not be null, because isEmpty is
              // called on it.
              if (viewMode == 2) {
                  secondPageUrl = (String) pageMap.valueAt(position, 109);
                  if (!secondPageUrl.isEmpty()) {
                      hasSecondImage = true;
                  }
              }
              // The layout depends on filterMode together with the dual-page decision: phone dual
              // layouts when filterMode is 1 and dual applies, tablet dual layouts when filterMode
              // is 2 and dual does not apply, and the plain layout otherwise. The "_long" variants
              // hold a second image view.
              boolean isDualPage = shouldUseDualPage(currentOrientation);
              View layoutView;
              if (filterMode == 1 && isDualPage) {
                  int layoutId = hasSecondImage ? R.layout.image_item_phone_dual_long : R.layout.image_item_phone_dual;
                  layoutView = inflater.inflate(layoutId, container, false);
              } else if (filterMode == 2 && !isDualPage) {
                  int layoutId = hasSecondImage ? R.layout.image_item_tablet_dual_long : R.layout.image_item_tablet_dual;
                  layoutView = inflater.inflate(layoutId, container, false);
              } else {
                  int layoutId = hasSecondImage ? R.layout.image_item_long : R.layout.image_item;
                  layoutView = inflater.inflate(layoutId, container, false);
              }
              ImageView primaryImage = (ImageView) layoutView.findViewById(R.id.img_img);
              clearViewTags(primaryImage);
              // Tags are cleared before the position is set, so stale status tags from a recycled
              // layout cannot make getItemPosition keep the wrong page.
              primaryImage.setTag(position);
              FileUtils.applyColorFilter(primaryImage, cropEnabled2, cropMargin, filterEnabled);
              if (filterMode == 3) {
                  primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
              }
              ImageView secondaryImage = null;
              if (hasSecondImage == true) {
                  secondaryImage = (ImageView) layoutView.findViewById(R.id.img_img2);
                  clearViewTags(secondaryImage);
                  // The secondary image is tagged position + 100000 so findViewWithTag(position)
                  // still resolves to the primary view. This assumes there are fewer than 100000
                  // pages.
                  secondaryImage.setTag(position + 100000);
                  FileUtils.applyColorFilter(secondaryImage, cropEnabled2, cropMargin, filterEnabled);
                  // Each half is limited to half the pager width so the two images fit side by
                  // side.
                  primaryImage.setMaxWidth(pager.getWidth() / 2);
                  secondaryImage.setMaxWidth(pager.getWidth() / 2);
                  if (isBookShelf) {
                      View divider = layoutView.findViewById(R.id.img_sep);
                      divider.setBackgroundColor(backgroundColor);
                      divider.setVisibility(View.VISIBLE);
                  } else {
                      if (filterMode == 1) {
                          View divider = layoutView.findViewById(R.id.img_sep);
                          divider.setVisibility(View.GONE);
                      }
                  }
                  if (filterMode == 3) {
                      secondaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
                  }
                  // Status tag 3 marks which half each view is, with 1 for left/primary and 2 for
                  // second.
                  primaryImage.setTag(R.id.img_view_status3, 1);
                  secondaryImage.setTag(R.id.img_view_status3, 2);
              }
              // Pages are loaded only while looping is set. Otherwise the layout is added empty.
              if (looping) {
                  // pageMap key 104 gives the page number for the primary image and key 110 the
                  // one for the secondary.
                  Integer page1 = (Integer) pageMap.valueAt(position, 104);
                  if (viewMode2 == 3) {
                      DecodeOptions options = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight, isCropped, contrastEnabled, filterEnabled, backgroundColor);
                      if (viewMode == 1) {
                          int targetW = (int) pageMap.valueAt(position, 106);
                          options.setTargetSize(targetW);
                      }
                      renderPageInto((PdfPageDocument) bookDocument, primaryImage, page1, options);
                  } else if (activeTasks.contains(page1)) {
                      primaryImage.setTag(R.id.img_view_status, pageUrls[position]);
                      loadPage(pageUrls[position], primaryImage);
                  }
                  if (secondaryImage != null) {
                      Integer page2 = (Integer) pageMap.valueAt(position, 110);
                      if (viewMode2 == 3) {
                          // The secondary PDF page gets no target width, unlike the primary one in
                          // viewMode 1.
                          DecodeOptions options = new DecodeOptions(flipState, viewMode, cropEnabled, fitHeight, isCropped, contrastEnabled, filterEnabled, backgroundColor);
                          renderPageInto((PdfPageDocument) bookDocument, secondaryImage, page2, options);
                      } else if (activeTasks.contains(page2)) {
                          secondaryImage.setTag(R.id.img_view_status, secondPageUrl);
                          loadPage(secondPageUrl, secondaryImage);
                      }
                  }
                  ImagePhotoView photoView1 = (ImagePhotoView) primaryImage;
                  photoView1.setOnScaleChangeListener(scaleListener);
                  if (secondaryImage != null) {
                      ImagePhotoView photoView2 = (ImagePhotoView) secondaryImage;
                      photoView2.setOnScaleChangeListener(scaleListener);
                  }
                  if (viewMode2 == 3) {
                      setupGestureDetector(photoView1);
                      if (secondaryImage != null) {
                          setupGestureDetector((ImagePhotoView) secondaryImage);
                      }
                  }
              }
              // The container tag is offset by 100000000 so it never collides with the image-view
              // tags used by findViewWithTag.
              layoutView.setTag(position + 100000000);
              container.addView(layoutView);
              return layoutView;
          }

          private String[] pageUrls;

          @Override
          public void setPageUrls(String[] urls) {
              pageUrls = urls;
          }
      }

}

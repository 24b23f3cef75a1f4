package com.veltazo.comicscreen;
import app.prefs2.ExpiryTimer;
import com.veltazo.comicscreen.PageTurnTracker;
import app.archive.FileUtils;
import pages.PageFilter;
import pages.PageLoader;
import model.BookInfo;
import app.prefs.EntryList;
import app.prefs.RowLabel;
import app.prefs.SettingsStore;
import paging.PagerView;
import history.HistoryStore;
import ads.AdBannerHelper;
import ads.ImageLoaderConfig;
import display.WindowFlagHelper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageRecyclerView;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.ImageToolbar;
import com.veltazo.widget.ImageViewPager;
import com.veltazo.widget.LinearAdLayout;
import com.veltazo.widget.LoadingProgressBar;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ImgActivity extends AppCompatActivity {

    int k2ActiveIcon;
    int currentOrientation;
    String[] pageNames;
    int pageCountValue;
    int pageCount;
    int landscapeRotatedIcon;
    LinearLayout bottomBar2;
    int bookmarkIndex;
    int listIndex;
    ViewGroup controlsView;
    private HistoryStore binding;
    TextView pageNumberText;
    private androidx.activity.result.c_2 openLauncher;
    private Menu optionsMenu;
    private AdBannerHelper adView;
    int backgroundColor;
    private ImageLoaderConfig bookmarkStore;
    boolean fitToWidth;
    private ExpiryTimer adRefreshTimer;
    boolean keepControlsUpright;
    public PagerView pager;
    int pageSpacing;
    boolean screenLocked;
    private int callerType;
    float brightnessLevel;
    LinearLayout seekContainer;
    ImageToolbar toolbar;
    LoadingProgressBar loadingBar;
    TextView pageNumberView;
    LinearLayout leftPanel;
    private boolean isLeftHanded;
    CoordinatorLayout coordinatorLayout;
    TextView infoText;
    private long lastTapTime;
    ImageSeekBar pageSeekBar;
    SettingsStore appSettings;
    ImageButton backButton;
    int viewMode2;
    ImageButton forwardButton;
    private boolean bookmarkUpdated;
    int layoutMode;
    int currentIndex;
    int fitIconFitXY;
    int currentPage;
    ImageButton grayButton;
    int filterLevel;
    ImageButton modeButton;
    int fitIconPortraitNormal;
    int fitIconPortraitAlt;
    int fitIconPortraitFlip;
    ImageButton settingsButton;
    int fitIconPortraitFlipAlt;
    int fitHeight2;
    int activeIconRes;
    boolean cutoutPortrait;
    int bottomInset;
    boolean cutoutLandscape;
    Button retryButton;
    int fitIconRes;
    int centerIconRes;
    int lastPageChanged;
    BookInfo bookInfo;
    int modeIconOverride;
    boolean flipState;
    int heightValue;
    boolean isHorizontal;
    PageChangeHandler messageHandler;
    int invertIcon;
    PageAdapter pageAdapter;
    int editTemplateIcon;
    int viewMode = 0;
    boolean isFlipped = false;
    float currentScale = 1.0F;
    boolean rotating = false;
    boolean animating = false;
    float animationOffset = 0.0F;
    String bookId = null;
    boolean isArchive = false;
    public PageLoader bookDocument = null;
    EntryList pageList = new EntryList();
    EntryList rawPages = new EntryList();
    EntryList pageMap = new EntryList();
    boolean autoAdvance = true;
    int pendingScrollPos = -1;
    Set bookmarkedPages = new HashSet<>();
    private HashSet tappedPages = new HashSet<>();
    PageFilter pageSorter = new PageFilter();
    int loadedCount = 0;
    private int retryCount = 0;
    private PageTurnTracker bitmapCache = new PageTurnTracker();


	public void loadThemeIcons(){

		//attributeset from xml
		TypedArray a = obtainStyledAttributes(new int[]{
				2130969243,
				2130969242,
				2130969245,
				2130969244,
				2130969247,
				2130969246,
				2130969264,
				2130969262,
				2130969263,
				2130969240,
				2130969241,
				2130969260,
				2130969261,
				2130969249,
				2130969250,
				2130969257,
				2130969258,
				2130969259 });

		// The order of these reads follows the order of the attribute array above; index n here is
		// entry n there, so reordering either list shifts every icon.
		fitIconFitXY = a.getResourceId(0, 0);
		filterLevel = a.getResourceId(1, 0);
		fitIconPortraitNormal = a.getResourceId(2, 0);
		fitIconPortraitAlt = a.getResourceId(3, 0);
		fitIconPortraitFlip = a.getResourceId(4, 0);
		fitIconPortraitFlipAlt = a.getResourceId(5, 0);
		fitHeight2 = a.getResourceId(6, 0);
		activeIconRes = a.getResourceId(7, 0);
		bottomInset = a.getResourceId(8, 0);
		heightValue = a.getResourceId(9, 0);
		invertIcon = a.getResourceId(10, 0);
		editTemplateIcon = a.getResourceId(11, 0);
		k2ActiveIcon = a.getResourceId(12, 0);
		pageCountValue = a.getResourceId(13, 0);
		landscapeRotatedIcon = a.getResourceId(14, 0);
		bookmarkIndex = a.getResourceId(15, 0);
		listIndex = a.getResourceId(16, 0);
		centerIconRes = a.getResourceId(17, 0);

		// Recycle only after all reads; the TypedArray must not be used past this point.
		a.recycle();

		// These three icons are fixed resources and do not follow the theme attributes.
		fitIconRes = 2131230938;
		lastPageChanged = 2131230936;
		modeIconOverride = 2131230937;
	}


	public void setupToolbar(){
		// Display cutout modes exist only from API 28, so older devices keep the default window
		// layout.
		if (Build.VERSION.SDK_INT >= 28) {
			final WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Mode 1 is used only when the cutout option for the current orientation is on; every
			// other case, including an undefined orientation, falls back to mode 2.
			if (cutoutPortrait && currentOrientation == Configuration.ORIENTATION_PORTRAIT){
				WindowFlagHelper.setCutoutMode(lp, 1);
			}else if (cutoutLandscape && currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
				WindowFlagHelper.setCutoutMode(lp, 1);
			} else{
				WindowFlagHelper.setCutoutMode(lp, 2);
			}
			// The modified attributes take effect only once written back to the window.
			getWindow().setAttributes(lp);
		}

		toolbar = (ImageToolbar) findViewByResId(2131297239);
		loadingBar = (LoadingProgressBar) findViewByResId(2131297240);
		j0(toolbar);
		a0().r(true);

		if(isArchive){
				toolbar.setNavigationIcon(2131230946);
		}else{
				toolbar.setNavigationIcon(2131230942);
		}

		// Titles are set after the toolbar is laid out, so they are not overwritten by the action
		// bar setup done just before.
		toolbar.post(new Runnable() {

			@Override
			public void run() {
					if(isArchive){
							// In archive mode a non-negative-filtered index keeps a blank subtitle
							// so the title row height stays the same as when a subtitle is shown.
							if(currentIndex>0){
							toolbar.setTitle(bookInfo.fileName);
							toolbar.setSubtitle(" ");
							}else{
								toolbar.setTitle(bookInfo.fileName);
							}

					}else{
							// Outside archive mode the title is the book id and the subtitle the
							// file name only, without its directory.
							toolbar.setTitle(bookId);
							toolbar.setSubtitle(new File(bookInfo.filePath).getName());
					}

			}
		});
	}

	// Flips the pager, the seek bar and (unless kept upright) the controls by 180 degrees
	public void setUpright(boolean upright){
		if (upright){
			updateNavButton(true);
			pager.setRotation(0);
			pageSeekBar.setRotation(0);
			// pageSpacing 0 rotates only the second child of the controls; 2 rotates the whole
			// group; other values leave the controls as they are.
			if (pageSpacing == 0) {
				controlsView.getChildAt(1).setRotation(0);
			}else if (pageSpacing == 2) {
				controlsView.setRotation(0);
			}
		}else{
			updateNavButton(false);
			pager.setRotation(180);
			pageSeekBar.setRotation(180);
			if(!keepControlsUpright){
				if (pageSpacing == 0) {
					controlsView.getChildAt(1).setRotation(180);
				}else if (pageSpacing == 2) {
					controlsView.setRotation(180);
				}
			}
		}
		// The fragment's seek bar direction is derived from the final rotation of the main seek
		// bar, so it must run after the rotation above.
		if(hasPendingTask()){
			boolean seekBar2reverse = (pageSeekBar.getRotation() == 180) ? true :false;
			getControlsFragment().setReverseLayout(seekBar2reverse);
		}
	}

	
	/**
	 * Each button sends a message whose arg1 identifies the choice: 0, 1, 2 or 3 in the order of
	 * the buttons; the dialog closes after the message is queued.
	 */
	public void showProPlanDialog(final Handler proChoice) {
		final View textEntryView = getLayoutInflater().inflate(2131493013, null);
		final ImageButton bb = (ImageButton) textEntryView.findViewById(2131297182);
		final ImageButton pb = (ImageButton) textEntryView.findViewById(2131297179);
		final ImageButton lb = (ImageButton) textEntryView.findViewById(2131297180);
		final ImageButton fb = (ImageButton) textEntryView.findViewById(2131297181);
		
		AlertDialog.Builder alert;
		alert = new AlertDialog.Builder(ImgActivity.this);

				alert.setCancelable(true).setView(textEntryView); // Add view to dialog

			final AlertDialog dialog = alert.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				
				bb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Message proChoiceM = new Message();
						proChoiceM.arg1 = 0;
						proChoice.sendMessage(proChoiceM);
						dialog.dismiss();
						}
					});

				pb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							Message proChoiceM = new Message();
							proChoiceM.arg1 = 1;
							proChoice.sendMessage(proChoiceM);
							dialog.dismiss();
						}
				});
		
				lb.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							Message proChoiceM = new Message();
							proChoiceM.arg1 = 2;
							proChoice.sendMessage(proChoiceM);
							dialog.dismiss();
						}
				});

				fb.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
								Message proChoiceM = new Message();
								proChoiceM.arg1 = 3;
								proChoice.sendMessage(proChoiceM);
								dialog.dismiss();
						 }
				});
	}


    public void setupPageListener(final ImageViewPager pager){

        // Handling offset and page change for the view pager only
        pager.i();

        pager.e(new androidx.viewpager.widget.b_2.j_2() {

            private int pageBeforeDrag, moveDirection, currentPg = ImgActivity.this.currentPage;

            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

                // Padding is adjusted only while the pan animation runs and not during a rotation,
                // otherwise page padding would drift during normal swipes.
                if (rotating || !animating) {
                    return; // pan only while animating and not rotating
                }
                // Key 106 holds the page mode: 0 is a single page, 1 and 2 are the two spread
                // directions.
                int pageMode = (Integer) pageMap.valueAt(position, 106);
                if (pageMode == 0) { // single page, not horizontal
                    // Padding shrinks linearly with the swipe offset: at offset 0.25 a padding of
                    // 100 px becomes 75 px.
                    float left = pager.getPaddingLeft() * (1 - positionOffset);
                    float right = pager.getPaddingRight() * (1 - positionOffset);
                    int newLeft = Math.round(left);
                    int newRight = Math.round(right);
                    pager.setPadding(newLeft, 0, newRight, 0);
                } else {
                    float widthp = pager.getMeasuredWidth();
                    // Full pan distance is the width times animationOffset, e.g. 1000 px wide and
                    // 0.3 gives 300 px.
                    float paddingFullPercent = widthp * animationOffset;

                    // Which spread mode counts as right-to-left swaps when the book is flipped.
                    boolean pagRTL = (flipState) ? (pageMode == 1 ? true : false) : (pageMode == 2 ? true : false);

                    if (!pagRTL) {
                        if (0 == positionOffset) {
                            pager.setPadding((int) paddingFullPercent, 0, (int) (paddingFullPercent * -1), 0);
                        } else if (0 < positionOffset && positionOffset < 0.0005f) {
                            pager.setPadding((int) paddingFullPercent, 0, (int) (paddingFullPercent * -1), 0);
                        } else if (!(positionOffset < animationOffset)) {
                            float scroll = paddingFullPercent * (FileUtils.percentOf(animationOffset, 1f, positionOffset) / 100f);
                            int left = Math.round(scroll);
                            int right = Math.round(scroll * -1);
                            pager.setPadding(left, 0, right, 0);
                        }
                    } else {
                        float scroll = paddingFullPercent * (positionOffset);
                        int left = Math.round(scroll);
                        int right = Math.round(scroll * -1);
                        pager.setPadding(left, 0, right, 0);
                    }
                }

            }

            @Override
            public void b(int state) {
                // State 1 is the start of a drag; the page is remembered to tell later whether the
                // drag left it.
                if (state == 1) { // dragging started
                    pageBeforeDrag = currentPg;

                } else if (state == 0) { // idle
                    // On idle the pages are refreshed in the direction recorded by the last page
                    // change.
                    refreshPages(moveDirection);

                    // dragged on the last page without leaving it
                    if (pageBeforeDrag == currentPg && pageBeforeDrag == pageCount - 1) {
                        showNavButton();
                    }
                }
            }

            // Current page
            @Override
            public void c(int position) {

                // moveDirection: 2 forward, 1 backward, 0 same page; read when the scroll goes
                // idle.
                if (currentPg < position) {
                    moveDirection = 2;
                } else if (currentPg > position) {
                    moveDirection = 1;
                } else {
                    moveDirection = 0;
                }

                if (currentPg < position) {
                    bitmapCache.markForward();
                } else if (currentPg > position) {
                    bitmapCache.markBackward();
                } else {
                    bitmapCache.reset();
                }
                // The stored page must be updated before the info and preload calls, which compare
                // against the new position.
                currentPg = position;
                updatePageInfo(position);
                preloadAround(position);
                // A flipped page that is zoomed in keeps its current zoom lock state untouched.
                if (isFlipped && currentScale > 1.0f) {
                    return;
                }

                if (viewMode == 2) {
                    ImagePhotoView view = pager.findViewWithTag(position);
                    // In mode 2 the second page of a spread is tagged with position plus 100000,
                    // so either page being zoomed unlocks scrolling.
                    ImagePhotoView nextView = pager.findViewWithTag(position + 100000);
                    if ((view != null && view.getScale() > 1) || (nextView != null && nextView.getScale() > 1)) {
                        pager.setZoomLockMode(false);
                    } else {
                        pager.setZoomLockMode(true);
                    }
                } else {
                    ImagePhotoView view = pager.findViewWithTag(position);
                    if (view != null && view.getScale() > 1) {
                        pager.setZoomLockMode(false);
                    } else {
                        pager.setZoomLockMode(true);
                    }
                }
            }
        });
    }

	public void applyFilter(final RowLabel p){

		// The filtered list and titles are applied only on the main thread after the background
		// update has finished.
		final Handler doneFilter = new Handler(Looper.getMainLooper()) {
		@Override
			public void handleMessage(Message msg) {
				rawPages = pageSorter.filterByTag(pageList,p.title);
				toolbar.setTitle(bookId);
				toolbar.setSubtitle(p.subtitle);
				resetPages();
                bitmapCache.reset();
			}
		};
		// currentIndex is set before the background update starts, so the toolbar code sees the
		// new filter state.
		currentIndex = p.state;
		updateEntriesAsync(pageList,p.index,viewMode,animating,doneFilter);
	}

	public void setupPagerView(final boolean disableMagnifier, final boolean noTrucking){
		if(disableMagnifier){
			pager = (ImageViewPager) findViewByResId(2131296633);
		}else{
			pager = (ImageRecyclerView) findViewByResId(2131296623);
		}
		// Only one pager view stays visible; the other is made invisible rather than gone so its
		// layout size is kept.
		if(pager instanceof androidx.viewpager.widget.b_2){
			findViewByResId(2131296633).setVisibility(View.VISIBLE);
			findViewByResId(2131296623).setVisibility(View.INVISIBLE);
		}else{
			findViewByResId(2131296633).setVisibility(View.INVISIBLE);
			findViewByResId(2131296623).setVisibility(View.VISIBLE);
		}
		if(pager instanceof RecyclerView){
			// The recycler scrolls across the reading axis: a horizontal setting gives vertical
			// scrolling and the other way round.
			if(isHorizontal){
				pager.getViewRecycler().setOrientation(RecyclerView.VERTICAL);
			}else{
				pager.getViewRecycler().setOrientation(RecyclerView.HORIZONTAL);
			}
		}

        pager.setBackgroundColor(backgroundColor);
        pager.setClipToPadding(false);
		
		if (pager instanceof androidx.viewpager.widget.b_2) {
			if(isFlipped && currentScale > 1.0f){
				pager.getViewPager().setZoomLockMode(false);
			}
		}
		if (pager instanceof RecyclerView) {
			if(viewMode2 == 3){
				setupGestureDetector(pager.getViewRecycler());
			}
		}

	}

	
	public void applyFilterAndGo(RowLabel p){
		currentIndex = p.state;
        updateEntriesAsync(pageList,p.index,viewMode,animating,new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                rawPages = pageSorter.filterByTag(pageList,p.title);
                toolbar.setTitle(bookId);
                toolbar.setSubtitle(p.subtitle);
                goToPage(p.index);
                bitmapCache.reset();
            }
        });
	}

	public void updatePageInfo(int position) {
		if (autoAdvance) {
			updatePageIndicator(position);
			syncSeekBar(position);
		}
		if(!isArchive) {
			toolbar.setTitle(bookId);
			toolbar.setSubtitle((String) pageMap.valueAt(position, 102));
		}
	}

	public void preloadAround(int curPos){
		// Preloading is skipped for layout modes 1 and 4 outside archives, and always for
		// viewMode2 3.
		if ( (layoutMode == 1 && !isArchive) || (layoutMode == 4 && !isArchive) || viewMode2 == 3  ) {
			return;
		}else{
			// Loads the neighbouring pages and releases the ones further away
			if(pendingScrollPos < curPos){
				pendingScrollPos = curPos;
				loadPage(curPos+1);
				loadPage(curPos+2);
				releasePage(bookDocument,curPos+3);
				releasePage(bookDocument, curPos+4);
				loadPage(curPos-2);
			}else if(pendingScrollPos > curPos){
				pendingScrollPos = curPos;
				loadPage(curPos-1);
				loadPage(curPos-2);
				releasePage(bookDocument,  curPos-3);
				releasePage(bookDocument,  curPos-4);
				loadPage(curPos+2);
			}else if(pendingScrollPos == curPos){
				pendingScrollPos = curPos;
				releasePage(bookDocument, curPos+2);
				releasePage(bookDocument,  curPos-2);
			}
		}
	}
	
	
	public void resetFilter(final int pageKa){
		// -1 marks that no filter is active.
		currentIndex = -1;

        updateEntriesAsync(pageList,pageKa,viewMode,animating,new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Without a filter the visible list is a copy of the full page list.
                rawPages = pageSorter.copyList(pageList);
                toolbar.setTitle(bookId);
                toolbar.setSubtitle(null);
                goToPage(pageKa);
                bitmapCache.reset();
            }
        });
	}
	
	public void setupBottomControls(){
		setupSeekBar(pageSeekBar);
		setupButtons();
		updateButtonStates();
	}
	
	public void setBottomBarVisible(boolean i) {

		if (i) {
			// The animation starts only when the visibility actually changes, so repeated calls do
			// not replay it.
			if(seekContainer.getVisibility() != View.VISIBLE){
				Animation showControls = AnimationUtils.loadAnimation(ImgActivity.this, 2130771983);
				showControls.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation p1) {
						seekContainer.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animation p1) {
					}

					@Override
					public void onAnimationRepeat(Animation p1) {
					}
				});
				seekContainer.startAnimation(showControls);
			}
		} else {
			if (seekContainer.getVisibility() != View.INVISIBLE){
				Animation hideBottomBar = AnimationUtils.loadAnimation(ImgActivity.this, 2130771982);
				hideBottomBar.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation p1) {
						// The view is hidden at the start of the hide animation; the animation
						// still draws during its run.
						seekContainer.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onAnimationEnd(Animation p1) {
					}
					@Override
					public void onAnimationRepeat(Animation p1) {
					}
				});
				seekContainer.startAnimation(hideBottomBar);
			}
		}
	}
	
	
	public void updateEntries(EntryList p,int c,int vma,boolean a){
		bookDocument.updateEntry(p,c,vma,a);
	}
	
	public void setFitScreenIcon(int isImgFitscreen,boolean t){

		MenuItem menuItem = optionsMenu.findItem(2131296780);
		if(isImgFitscreen == 1){
			menuItem.setIcon(2131689508);
		}else if(isImgFitscreen == 2){
			menuItem.setIcon(2131689514);
		}else if(isImgFitscreen == 3){
			menuItem.setIcon(2131689512);
		}else{
			menuItem.setIcon(2131689510);
		}
        if(t){
            appSettings.setImgFitscreen(isImgFitscreen);
        }
	}

    public void requestPageFile(int strt,String imgFile){

        // An existing file needs no request.
        if(new File(imgFile).exists()) return;

        // Key 104 maps the filtered index to the position in the document.
        int pos = (Integer) rawPages.valueAt(strt, 104);

        bookDocument.stopSession(pos, messageHandler);
    }
	
	public void updateEntriesAsync(final EntryList p,final int c,final int vma,final boolean a, final Handler android){
		Thread dailyCoast = new Thread(new Runnable() {
				public void run() {
					bookDocument.updateEntry(p,c,vma,a);
					// The handler is told only after the update returns; if the update throws, no
					// message is sent.
					android.sendEmptyMessage(0);
			
				}});
		dailyCoast.start();
	}
	
	
	public void setControlsVisible(final Boolean t, final int pos){
		if (t){
			autoAdvance = true;
			updatePageIndicator(pos);
			syncSeekBar(pos);
			showSystemUi();
			setBottomBarVisible(true);
			leftPanel.setVisibility(View.VISIBLE);
			// While controls are shown the retry button does not take taps or focus, so they reach
			// the controls instead.
			retryButton.setFocusable(false);
			retryButton.setClickable(false);
			controlsView.setVisibility(View.GONE);

			final View contentView = findViewByResId(android.R.id.content);
			// The listener removes itself on its first layout pass, so the decor view is re-laid
			// out once after the system UI returns.
			contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					getWindow().getDecorView().requestLayout();
				}
			});

			LinearAdLayout adLayout = (LinearAdLayout) findViewByResId(2131296615);
			adLayout.setFreeze(lastTapTime);

		} else { // false, hide system ui
			autoAdvance = false;
			hideSystemUi();
			setBottomBarVisible(false);
            leftPanel.setVisibility(View.GONE);

            if (retryButton.getVisibility() == View.VISIBLE) {
                retryButton.setFocusable(true);
                retryButton.setClickable(true);
            }

			if(fitToWidth){
				controlsView.setVisibility(View.VISIBLE);
			}

			bottomBar2.setVisibility(View.GONE);
			if (pageNumberView.getVisibility() == View.VISIBLE) {
                // The tutorial counter grows only when the hint was actually visible.
                appSettings.incrementTutorialMsgCount();
					pageNumberView.setVisibility(View.GONE);
			}
			
			if(adRefreshTimer!=null){
				// After 5 seconds the ad reloads only if the activity is alive, the controls are
				// still hidden and the timer has expired; the timer restarts after each reload.
				leftPanel.postDelayed(new Runnable() {
					@Override
					public void run() {

						if (!isFinishing() &&  isAtLeastStarted()) {
							if (!autoAdvance) {
								if (adRefreshTimer != null) {
									if (adRefreshTimer.isExpired()) {
										if (adView != null) {
											adView.loadAd(bookmarkStore);
										}

										adRefreshTimer.touch();
									}
								}
							}
						}
					}
				}, 5000);
			}
			
		}
	}
	
	public void startCrop(final String cfile, final String nfile, final Handler w2){
		Intent image2 = new Intent(this, CropActivity.class);
		image2.putExtra("intent_caller",1);
		image2.putExtra("crop_from_path",cfile);
		image2.putExtra("width",pager.getWidth());
		image2.putExtra("height",pager.getHeight());
		image2.putExtra("crop_to_path",nfile);
		image2.putExtra("capturehandler",new Messenger(w2));
		startActivity(image2);
		}
	
	public void openCropActivity(){
        final int mCurrentPage = pager.getCurrentItem();

		final Intent image2 = new Intent(this, CropActivity.class);
		image2.putExtra("intent_caller",0);
		image2.putExtra("crop_from_path",pageNames[mCurrentPage]);
		image2.putExtra("width",pager.getWidth());
		image2.putExtra("height",pager.getHeight());

        image2.putExtra("opt_page_mode",viewMode);
        // Key 106 gives the spread mode of the current page, passed so the crop screen handles
        // both halves.
        image2.putExtra("spread", ((Integer) pageMap.valueAt(mCurrentPage, 106)).intValue());
		// In mode 3 the page file is prepared first and the crop screen opens only when that
		// handler is called.
		if(viewMode2 == 3){
			final Handler PageScrollIssue = new Handler(Looper.getMainLooper()){
				public void handleMessage(Message msg) {
						openLauncher.a(image2);
				}
				};

            prepareCropPage(mCurrentPage, pager.getView(),PageScrollIssue);
		}else{
            openLauncher.a(image2);
		}
	}

    public void updateFilterButton(boolean DW, boolean four, boolean B, boolean sixteen, boolean BW, boolean whatever){

		// The plain icon shows only when no filter flag is set; any set flag shows the active
		// icon.
		if (!DW && !four && !B && !sixteen && !BW && !whatever){
			grayButton.setImageResource(pageCountValue);
		}else{
			grayButton.setImageResource(landscapeRotatedIcon);
		}
	}

    public void loadPage(int position) {
        // viewMode2 3 never loads single pages here; layout modes 2, 3 and 5 read from the
        // document, others from files.
        if (viewMode2 == 3) {
            return;
        } else if (layoutMode == 3) {
            loadArchivePage(bookDocument, position);
        } else if (layoutMode == 2 || layoutMode == 5) {
            loadArchivePage(bookDocument, position);
        } else {
            loadFilePage(position);
        }
    }

}

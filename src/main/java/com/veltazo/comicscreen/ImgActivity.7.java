package com.veltazo.comicscreen;

import anim.AnimatedImageDrawable2;
import data.PageInfo;
import app.dialog.DisplaySettingsDialog;
import app.dialog.FilterOptionsDialog;
import paging.ImageLoader;
import paging.PagerView;
import app.prefs.ComicItem;
import app.prefs.EntryList;
import app.prefs.SettingsStore;
import app.reader.PageCache;
import reader.ViewerState;
import reader.WindowUtils;
import util.DialogHelper;
import app.archive.FileUtils;
import app.archive.ResultBuilder;
import app.archive.ScreenUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.veltazo.widget.ImagePhotoView;
import com.veltazo.widget.ImageRecyclerView;
import com.veltazo.widget.ImageScrollViewV;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.ImageViewPager;
import com.veltazo.widget.MenuViewPager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ImgActivity extends AppCompatActivity {
    boolean sensorLocked;
    LinearLayout bottomBarLayout;
    int keepScaleOnIcon;
    int currentOrientation;
    boolean portraitLockSetting;
    ThumbnailFragment controlsFragment;
    private PageCache settings;
    boolean reverseOrientation;
    ViewerState viewerState;
    float[] adjustValues;
    int backgroundColor;
    boolean fitToWidth;
    boolean layoutPending;
    ImageLoader pageLoader;
    public PagerView pager;
    int pageSpacing;
    LinearLayout bottomBar;
    float layoutOffset;
    private boolean settingsChanged;
    CoordinatorLayout rootLayout;
    private long lastTapTime;
    ImageSeekBar pageSeekBar;
    SettingsStore appSettings;
    MenuViewPager menuPager;
    MenuPagerAdapter menuPagerAdapter;
    ImageButton directionButton;
    ImageButton orientationButton;
    int[] pageOrder;
    private boolean listChanged;
    ImageButton modeButton;
    ImageButton cropButton;
    int layoutMode;
    ImageButton displaySettingsButton;
    ImageButton keepScaleButton;
    int iconPagerRight;
    ImageButton filterButton;
    int iconPagerLeft;
    int savedPage;
    ImageButton rotateButton;
    int iconScrollRight;
    ImageButton shareButton;
    int iconScrollLeft;
    ImageButton pageListButton;
    int iconVerticalRight;
    boolean immersive;
    ImageButton backButton;
    int iconVerticalLeft;
    boolean isBookmarked;
    boolean isFavorite;
    int orientationUnlockedIcon;
    int currentMode;
    int orientationLockedIcon;
    Button actionButton;
    ImageButton closeButton;
    Animation fadeAnimation;
    boolean directionPager;
    ComicItem bookInfo;
    boolean directionRight;
    PageInfo pageInfo;
    int cropOffIcon;
    boolean directionVertical;
    Intent launchIntent;
    int cropOnIcon;
    boolean sensorOrientation;
    Handler mainHandler;
    ImageListFragment detailFragment;
    int keepScaleOffIcon;
    private boolean isClosing = false;
    int viewMode = 0;
    boolean cropEnabled = false;
    boolean keepScale = false;
    float currentScale = 1.0F;
    boolean isGrayscale = false;
    boolean contrastEnabled = false;
    boolean upscaleEnabled = false;
    int upscaleMode = 0;
    boolean sharpenEnabled = false;
    int sharpenLevel = 0;
    boolean invertEnabled = false;
    boolean nightEnabled = false;
    int nightLevel = 0;
    String chapterKey = null;
    EntryList pageList = new EntryList();
    boolean autoAdvance = true;
    boolean allowSave = true;
    Set nextKeys = new HashSet<>();
    Set prevKeys = new HashSet<>();
    Set nextAltKeys = new HashSet<>();
    Set prevAltKeys = new HashSet<>();
    Set closeKeys = new HashSet<>();
    private int lastPosition = 0;

    public void setupActionButton() {
        actionButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoAdvance) {
                    // Tapping flips auto-advance and passes the current page.
                    setAutoAdvance(Boolean.valueOf(false), pager.getCurrentItem());
                } else {
                    setAutoAdvance(Boolean.valueOf(true), pager.getCurrentItem());
                }
            }
        });

        // While auto-advance is on, the button cannot take focus or clicks; its listener is still
        // attached.
        if (autoAdvance) {
            actionButton.setFocusable(false);
            actionButton.setClickable(false);
        }
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextChapter(false);
            }
        });
    }

    public void saveAndFinish() {
        // Set first so callbacks fired while finishing can see that the activity is closing.
        isClosing = true;
        if (bookInfo == null) {
            finish();
            return;
        }

        // Container books and layout modes 2, 3 and 5 need a cover file at cachePath. When it is
        // missing or empty it is copied from the first page's field 103, and a failed copy does
        // not stop the close.
        if (bookInfo.isContainer || layoutMode == 2 || layoutMode == 5 || layoutMode == 3) {
            java.io.File file = new java.io.File(bookInfo.cachePath);
            if (!file.exists() || file.length() == 0) {
                try {
                    FileUtils.copyFile((String) pageList.valueAt(0, 103),
                        bookInfo.cachePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        AnimatedImageDrawable2.reset();
        // The current path is cleared before the page is reported and the result is set.
        settings.setCurrentPath("");
        settings.touchParentDir(chapterKey);
        reportCurrentPage(true, true);

        ResultBuilder resultBuilder = new ResultBuilder();
        resultBuilder.setSettingsChanged(settingsChanged);
        resultBuilder.setListChanged(listChanged);

        // The result carries whether settings or the list changed, so the caller knows what to
        // reload.
        setResult(resultBuilder.build());
        finish();
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(ScreenUtils.createLocalizedContext(baseContext));
    }

    public void setupNavButtons() {
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showDisplayModeDialog();
            }
        });
        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                toggleOrientationLock();
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showPageDialog();
            }
        });
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                // Without crop values the crop settings are opened instead of toggling
                if (adjustValues[0] == 0.0f) {
                    showMenuSheet();
                    return;
                } else if (cropEnabled) {
                    cropEnabled = false;
                    cropButton.setImageResource(cropOffIcon);
                } else {
                    cropEnabled = true;
                    cropButton.setImageResource(cropOnIcon);
                    showResetSnackbar();
                }
                appSettings.setImgCropYn(cropEnabled);
                pageLoader.refresh();
            }
        });
        cropButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!hasSelectedPages()) return true;
                showMenuSheet();
                return true;
            }
        });
        displaySettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DisplaySettingsDialog(
                        ImgActivity.this, isBookmarked, isFavorite,
                        currentMode, backgroundColor, new DisplaySettingsDialog.OnSettingsChangedListener() {
                    @Override
                    public void onSettingsChanged(boolean isBookmarked, boolean isFavorite, int mode) {
                        ImgActivity.this.isBookmarked = isBookmarked;
                        ImgActivity.this.isFavorite = isFavorite;
                        ImgActivity.this.currentMode = mode;
                        ImgActivity.this.settingsChanged = true;
                    }

                    @Override
                    public void onColorChanged(int newColor) {
                        ImgActivity.this.backgroundColor = newColor;
                        pager.setBackgroundColor(newColor);
                        applyBackgroundColor(backgroundColor);
                        setupSeekBar(pageSeekBar);
                        if (!immersive) {
                            WindowUtils.applyWindowFlags(ImgActivity.this, 1, immersive, backgroundColor);
                        }

                        // Page views are tagged with 100000000 + their position
                        for (int i = pager.getCurrentItem() - 1; i <= pager.getCurrentItem() + 1; i++) {
                            View found = pager.findViewWithTag(100000000 + i);
                            if (found == null) continue;
                            View imgList = found.findViewById(R.id.imgList);
                            if (imgList == null) continue;
                            imgList.setBackgroundColor(backgroundColor);
                        }

                        int sdk = Build.VERSION.SDK_INT;
                        // On SDK 31 and 32 an inverted page is also reloaded after a color change;
                        // the plain recolouring above is not enough there.
                        if ((sdk == 31 || sdk == 32) && invertEnabled) {
                            pageLoader.refresh();
                        }
                    }
                });
            }
        });
    }

    public void setupOptionButtons() {
        keepScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                if (keepScale) {
                    setScaleKeep(false);
                } else {
                    setScaleKeep(true);
                }
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showFilterOptions();
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                rotatePage();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                sharePage();
            }
        });
        pageListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showPageListSheet();
            }
        });
    }

    public void showDisplayModeDialog() {
        new DialogHelper().showPageDirectionDialog(this, new DialogHelper.PageDirectionListener() {
            @Override
            public void onDirectionSelected(int direction) {
                // Position and offset are captured before the adapter is rebuilt, so the same spot
                // can be restored afterwards.
                int currentPos = pager.getCurrentItem();
                float currentOffset = pager.getCurrentItemOffset();
                boolean oldDirectionPager = directionPager;
                boolean oldDirectionRight = directionRight;
                boolean oldDirectionVertical = directionVertical;

                if (direction == 0) {
                    directionPager = true;
                    directionRight = true;
                    directionVertical = false;
                    directionButton.setImageResource(iconPagerRight);
                }
                if (direction == 1) {
                    directionPager = true;
                    directionRight = false;
                    directionVertical = false;
                    directionButton.setImageResource(iconPagerLeft);
                }
                if (direction == 2) {
                    directionPager = false;
                    directionRight = true;
                    directionVertical = false;
                    directionButton.setImageResource(iconScrollRight);
                }
                if (direction == 3) {
                    directionPager = false;
                    directionRight = false;
                    directionVertical = false;
                    directionButton.setImageResource(iconScrollLeft);
                }
                if (direction == 4) {
                    directionPager = false;
                    directionRight = true;
                    directionVertical = true;
                    directionButton.setImageResource(iconVerticalRight);
                }
                if (direction == 5) {
                    directionPager = false;
                    directionRight = false;
                    directionVertical = true;
                    directionButton.setImageResource(iconVerticalLeft);
                }

                applyFitMode(directionPager, directionRight);
                applyFlipState(directionRight);
                invalidateOptionsMenu();
                updateAdapter();
                if (viewMode == 0) {
                    pager.setCurrentItemWithOffset(currentPos, currentOffset);
                    ImageLoader loader = pageLoader;
                    if (loader != null) {
                        loader.refresh();
                    }
                }
                if (viewMode == 1) {
                    // In scroll mode, a change of reading side reverses the item order, so the
                    // position has to be recomputed instead of just being set again.
                    if (oldDirectionRight != directionRight) {
                        scrollToPage(1, currentPos, currentOffset);
                    } else {
                        pager.setCurrentItemWithOffset(currentPos, currentOffset);
                        ImageLoader loader = pageLoader;
                        if (loader != null) {
                            loader.refresh();
                        }
                    }
                }
                if (viewMode == 2) {
                    // In mode 2 the adapter changes when switching between pager and scroll, so
                    // the position is translated the same way.
                    if (oldDirectionPager != directionPager) {
                        scrollToPage(2, currentPos, currentOffset);
                    } else {
                        pager.setCurrentItemWithOffset(currentPos, currentOffset);
                        ImageLoader loader = pageLoader;
                        if (loader != null) {
                            loader.refresh();
                        }
                    }
                }
                // Keeping the scale only applies to paged display, so the button is greyed out and
                // disabled in scroll modes.
                if (directionPager) {
                    keepScaleButton.setEnabled(true);
                    keepScaleButton.setAlpha(1.0f);
                } else {
                    keepScaleButton.setEnabled(false);
                    keepScaleButton.setAlpha(0.2f);
                }
                ((ImageRecyclerView) findViewByResId(R.id.imgRecyclerView)).notifyDataChanged();
                // Direction is persisted only after the views are updated; the three flags are
                // written together as one state.
                appSettings.setImgPageDirectionPager(directionPager);
                appSettings.setImgPageDirectionRight(directionRight);
                appSettings.setImgPageDirectionVertical(directionVertical);
            }
        });
    }

    public void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSelectedPages()) return;
                showPageInfo();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key bindings are stored as decimal key-code strings, so the code is converted before
        // lookup.
        String keyName = String.valueOf(event.getKeyCode());
        boolean isNext = nextKeys.contains(keyName);
        boolean isPrev = prevKeys.contains(keyName);
        boolean isNext2 = nextAltKeys.contains(keyName);
        boolean isPrev2 = prevAltKeys.contains(keyName);
        boolean isClose = closeKeys.contains(keyName);
        boolean handled = false;

        // Action 1 is KeyEvent.ACTION_UP, so navigation fires once per key release. Key-down
        // events for mapped keys are still consumed below, which stops the system from acting on
        // them too.
        if (event.getAction() == 1) {
            if (isNext) {
                scrollNext(false);
            } else {
                if (!isPrev) {
                    if (isNext2) {
                        scrollNext(true);
                    } else if (isPrev2) {
                        scrollPrevious(true);
                    } else if (isClose) {
                        if (closeButton != null) {
                            closeButton.performClick();
                        }
                    } else {
                        handled = handleKeyShortcut(event);
                    }
                } else {
                    scrollPrevious(false);
                }
            }
        }

        // Any key that belongs to a binding set is consumed even when it does nothing, so it never
        // falls through to default handling.
        if (isNext || isPrev || isNext2 || isPrev2 || isClose || handled) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void showFilterOptions() {
        FilterOptionsDialog.FilterListener listener = new FilterOptionsDialog.FilterListener() {
            @Override
            public void onGrayscaleChanged(boolean isChecked) {
                ImgActivity.this.isGrayscale = isChecked;
                appSettings.setImgFilterGrayYn(isChecked);
                pageLoader.refresh();
            }

            @Override
            public void onDismissed() {
                applyFilterSettings(isGrayscale, contrastEnabled, upscaleEnabled,
                        sharpenEnabled, invertEnabled, nightEnabled);
            }

            @Override
            public void onInvertChanged(boolean isInverted) {
                ImgActivity.this.invertEnabled = isInverted;
                appSettings.setImgFilterInvertYn(isInverted);
                pageLoader.refresh();
            }

            @Override
            public void onNightChanged(boolean isNightMode, int brightness) {
                ImgActivity.this.nightEnabled = isNightMode;
                ImgActivity.this.nightLevel = brightness;
                appSettings.setImgFilterNightYn(isNightMode);
                appSettings.setImgFilterNightLevel(nightLevel);
                if (pager instanceof ViewPager) {
                    // A ViewPager keeps pages up to two positions either side alive, so those five
                    // tags are refiltered in place instead of reloading them.
                    for (int i = pager.getCurrentItem() - 2; i <= pager.getCurrentItem() + 2; i++) {
                        View found = pager.findViewWithTag(100000000 + i);
                        if (found != null) {
                            ImageView img1 = (ImageView) found.findViewById(R.id.imgView);
                            ImageView img2 = (ImageView) found.findViewById(R.id.imgTarget);
                            FileUtils.applyColorFilter(img1, nightEnabled, nightLevel, invertEnabled);
                            if (img2 != null) {
                                FileUtils.applyColorFilter(img2, nightEnabled, nightLevel, invertEnabled);
                            }
                        }
                    }
                } else {
                    // The loop bound includes getCount(), so it runs one index past the last item.
                    for (int i = 0; i <= pageLoader.getItemRecycler().getCount(); i++) {
                        // Payload 3 asks each item to re-apply only its color filter, not to
                        // reload the image.
                        pageLoader.getItemRecycler().notifyItemChanged(i, 3);
                    }
                }
            }

            @Override
            public void onSharpenChanged(boolean isSharpen, int level) {
                ImgActivity.this.sharpenEnabled = isSharpen;
                sharpenLevel = level;
                appSettings.setImgFilterSharpYn(isSharpen);
                appSettings.setImgFilterSharpLevel(level);
                pageLoader.refresh();
            }

            @Override
            public void onUpscaleChanged(boolean isUpscale, int mode) {
                ImgActivity.this.upscaleEnabled = isUpscale;
                upscaleMode = mode;
                appSettings.setImgFilterUpscaleYn(isUpscale);
                appSettings.setImgFilterUpscaleMode(mode);
                pageLoader.refresh();
            }

            @Override
            public void onContrastChanged(boolean isEnabled) {
                ImgActivity.this.contrastEnabled = isEnabled;
                appSettings.setImgFilterContrastYn(isEnabled);
                pageLoader.refresh();
            }
        };
        new FilterOptionsDialog(ImgActivity.this, listener);
    }

    public void toggleOrientationLock() {
        // Without sensor mode, the current orientation is applied once. With sensor mode, the lock
        // state is toggled and saved.
        if (!sensorOrientation) {
            currentOrientation = getOrientationType();
            if (ScreenUtils.isAutoRotateOn(this)) {
                int mode = currentOrientation;
                ScreenUtils.setOrientationForMode(this, mode);
            } else {
                ScreenUtils.applyOrientation(this, currentOrientation, portraitLockSetting, reverseOrientation);
            }
        } else {
            sensorLocked = !sensorLocked;
            if (sensorLocked) {
                orientationButton.setImageResource(orientationLockedIcon);
            } else {
                orientationButton.setImageResource(orientationUnlockedIcon);
            }

            if (sensorLocked) {
                ScreenUtils.lockOrientation(this);
            } else {
                // 10 is ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, which allows all four
                // rotations again.
                setRequestedOrientation(10);
            }
            appSettings.setImgOrientSensorLock(sensorLocked);
        }
    }

    public void resetZoomForPhoto(ImagePhotoView photo) {
        // Only a zoomed photo is handed to the vertical scroll parent; at scale 1.0 it stays where
        // it is.
        if (photo.getParent() instanceof ImageScrollViewV && currentScale > 1.0f) {
            ((ImageScrollViewV) photo.getParent()).transferPhoto(photo);
        }

        if (photo.getAttacher() != null) {
            // Zooming is posted so it runs after the photo has been laid out and getWidth()
            // returns its real width.
            photo.post(new Runnable() {
                @Override
                public void run() {
                    if (currentScale > 1.0f) {
                        int currentIdx = pager.getCurrentItem();
                        int tagVal = (Integer) photo.getTag();
                        if (tagVal > 100000) {
                            tagVal -= 100000;
                        }
                        final int finalTagVal = tagVal;

                        float scale = currentScale;
                        // The zoom anchors at the edge nearer the current page: with right-to-left
                        // reading a page before the current one anchors at its right edge,
                        // otherwise at its left; the left-to-right branch mirrors this.
                        if (directionRight) {
                            if (currentIdx > finalTagVal) {
                                photo.zoomTo(scale, photo.getWidth(), 0.0f, false);
                            } else {
                                photo.zoomTo(scale, 0.0f, 0.0f, false);
                            }
                        } else {
                            if (currentIdx > finalTagVal) {
                                photo.zoomTo(scale, 0.0f, 0.0f, false);
                            } else {
                                photo.zoomTo(scale, photo.getWidth(), 0.0f, false);
                            }
                        }
                    } else {
                        photo.zoomTo(1.0f, 0.0f, 0.0f, false);
                    }
                }
            });
            // Posted separately so the refresh runs after the zoom queued above.
            photo.post(() -> {
                photo.refresh();
            });
        }
    }

    public void showPageDialog() {
        // The chooser reports the chosen mode in arg1 on the main looper, so setDisplayMode runs
        // on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int mode = msg.arg1;
                setDisplayMode(mode);
            }
        };
        showPageChooser(handler);
    }

    // Keeping the scale lets zoom persist across pages
    public void setScaleKeep(boolean keep) {
        // Zoom locking belongs to the ViewPager path; a RecyclerView pager ignores the request and
        // saves nothing.
        if (pager instanceof RecyclerView) {
            return;
        }
        ImageViewPager vp = pager.getViewPager();
        if (keep) {
            keepScale = true;
            // Zoom lock is turned off so the current scale carries across page changes.
            vp.setZoomLockMode(false);
            if (pageLoader instanceof ImagePagerAdapter) {
                ((ImagePagerAdapter) pageLoader).refreshForScale();
            }

            keepScaleButton.setImageResource(keepScaleOnIcon);
            Toast.makeText(this, R.string.alert_currentfit, Toast.LENGTH_SHORT).show();
        } else {
            keepScale = false;
            // Turning the kept scale off resets it to 1.0, and that value is what gets saved
            // below.
            currentScale = 1.0f;
            vp.setZoomLockMode(true);
            pageLoader.refresh();

            keepScaleButton.setImageResource(keepScaleOffIcon);
        }
        appSettings.setImgScaleKeep(keepScale);
        appSettings.setImgScaleValue(currentScale);
    }

    public void updateBottomMargin() {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                updateOverlayButton();
                resizeLayoutForOffset(fitToWidth, pageSpacing, layoutOffset);

                LinearLayout overlay = (LinearLayout) findViewByResId(R.id.overlayLayout);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                // In dual-page layouts the overlay sits one twelfth of the page height above the
                // bottom, e.g. 1200 px gives 100 px; otherwise it uses a fixed 3 dp.
                if (shouldUseDualPage(currentOrientation)) {
                    int height = getPageHeight();
                    lp.bottomMargin = (height / 12);
                } else {
                    lp.bottomMargin = FileUtils.dpToPxFromActivity(ImgActivity.this, 3);
                }
                overlay.setLayoutParams(lp);
            }
        };
        // The update is delayed so it runs after layout has settled: 100 ms through the bottom
        // bar, or 350 ms through a new handler when the bar does not exist yet.
        if (bottomBar != null) {
            bottomBar.postDelayed(update, 100L);
        } else {
            new Handler().postDelayed(update, 350L);
        }
    }
}

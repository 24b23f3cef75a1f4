package com.veltazo.comicscreen;

import app.prefs2.FileInfo;
import app.prefs2.FileMetadata;
import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.EntryList;
import app.prefs.PropertyBag;
import app.prefs.RowLabel;
import app.prefs.SettingsStore;
import app.archive.FileBrowser;
import app.archive.FileUtils;
import app.archive.EntryTransformer;
import app.dialog.PurchaseDialog;
import app.pdf.TileDrawable;
import app.reader.PageCache;
import sort.ImageLoadListener;
import history.HistoryStore;
import drawable.AnimatedImageDrawable2;
import pager.PagerView;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.veltazo.widget.ImageRecyclerView;
import com.veltazo.widget.ImageSeekBar;
import com.veltazo.widget.LoadingProgressBar;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ImgActivity extends AppCompatActivity {

    private AdBannerHelper orientationListener;

    SettingsStore appSettings;
    private PageCache settings;

    Intent launchIntent;

    int viewMode = 0;

    int pageCount;
    int pageCountValue;

    boolean isFirstLoad;

    String bookTitle = null;
    String bookId = null;

    int currentIndex;

    boolean isArchive = false;

    public PagerView pager;

    private boolean isCreated2 = false;

    EntryList pageList = new EntryList();

    EntryList rawPages = new EntryList();

    EntryList pageMap = new EntryList();

    TextView pageIndicator;
    TextView leftLabel;
    TextView pageNumberText;

    ViewGroup controlsView;
    CoordinatorLayout rootLayout;
    LinearLayout bottomBar2;

    ComicItem bookInfo;

    /**
     * Moves the seek bar to the raw page shown at a display position. This only runs in grid mode.
     * The range is 0 to rawPages.size()-1 because the bar works in raw pages, not display
     * positions, which can be fewer once pages are paired.
     */
    public void syncSeekBar(int pageIndex) {
        if (!gridMode()) {
            return;
        }
        int page = (Integer) pageMap.valueAt(pageIndex, 101);
        int last = rawPages.size() - 1;
        pageSeekBar.setMax(last);
        pageSeekBar.setProgress(page);
    }

    public void setupSeekBar(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar2, int i, boolean z) {
                // Only user drags scroll the thumbnail strip. Progress set from code, as in
                // syncSeekBar, must not scroll back and cause a loop.
                if (z) {
                    getControlsFragment().scrollToPosition(i, ImgActivity.this.getViewWidth());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar2) {
                // Makes the bottom bar visible (0 is View.VISIBLE) while the thumb is dragged.
                bottomBar2.setVisibility(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar2) {
                // Scrolls again on release, so the final position is applied even if the last
                // change callback was skipped.
                getControlsFragment().scrollToPosition(seekBar2.getProgress(), getViewWidth());
            }
        });
    }

    /**
     * Configuration orientation 2 is landscape, which maps to type 1. Portrait and undefined both
     * give 2.
     */
    public int getOrientationType() {
        if (getResources().getConfiguration().orientation == 2) {
            return 1;
        }
        return 2;
    }

    /**
     * Sizes the controls as a fraction of the view. Types 0 and 3 set the label heights from the
     * page height, type 1 sets the controls width, and type 2 sets each label to half the scaled
     * width. For example, width 1080 with offset 0.5 gives each label 270. Nothing changes when
     * status is false or for any other type.
     */
    public void resizeLayoutForOffset(boolean status, int typ, float offset) {
        if (status) {
            ViewGroup.LayoutParams labelParams;
            if (typ == 0) {
                int height = (int) (((float) getPageHeight()) * offset);
                labelParams = leftLabel.getLayoutParams();
                labelParams.height = height;
                leftLabel.setLayoutParams(labelParams);

                ViewGroup.LayoutParams numberParams = pageNumberText.getLayoutParams();
                numberParams.height = height;
                pageNumberText.setLayoutParams(numberParams);

                updateBottomBarHeight(typ, offset);
            } else if (typ == 1) {
                int width = (int) (((float) getViewWidth()) * offset);
                ViewGroup.LayoutParams params = controlsView.getLayoutParams();
                params.width = width;
                controlsView.setLayoutParams(params);
            } else {
                if (typ == 2) {
                    int width = (int) (((float) getViewWidth()) * offset) / 2;
                    ViewGroup.LayoutParams leftParams = leftLabel.getLayoutParams();
                    leftParams.width = width;
                    leftLabel.setLayoutParams(leftParams);

                    ViewGroup.LayoutParams rightParams = pageNumberText.getLayoutParams();
                    rightParams.width = width;
                    pageNumberText.setLayoutParams(rightParams);
                } else if (typ == 3) {
                    int height = (int) (((float) getPageHeight()) * offset) / 2;
                    ViewGroup.LayoutParams labelParams2 = leftLabel.getLayoutParams();
                    labelParams2.height = height;
                    leftLabel.setLayoutParams(labelParams2);

                    ViewGroup.LayoutParams numberParams2 = pageNumberText.getLayoutParams();
                    numberParams2.height = height;
                    pageNumberText.setLayoutParams(numberParams2);

                    updateBottomBarHeight(typ, offset);
                }
            }
        }
    }

    /**
     * Persists the current page and, when shouldSend is true, reports it to the list screen. An
     * empty FileInfo comes back without saving when no pages are loaded, because the pager has no
     * current item to read.
     */
    public FileInfo reportCurrentPage(boolean shouldSend, boolean isSingleSpread) {
        if (this.pageCount == 0) {
            return new FileInfo();
        }
        int curItem = this.pager.getCurrentItem();

        final FileInfo pageInfo = createPageInfo(curItem, this.pager.getCurrentItemOffset());

        // For archiveType 3 the save is deferred until notifyPageView posts to this main-looper
        // Handler, so it runs after the page view has been notified. Every other type saves at
        // once.
        if (this.bookInfo.archiveType == 3) {
            Handler h = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    settings.savePage(isArchive, isFirstLoad, pageInfo);
                }
            };
            notifyPageView(curItem, this.pager.getView(), h);
        } else {
            settings.savePage(this.isArchive, this.isFirstLoad, pageInfo);
        }

        if (shouldSend) {
            Message outMsg = buildMessage(pageInfo);
            // arg1 carries the single-spread flag as 1 or 0 for the receiver.
            outMsg.arg1 = isSingleSpread ? 1 : 0;
            // A Messenger passed in the launch intent takes precedence. Without one, the message
            // goes through settings.sendMessage instead. A failed remote send is only logged, and
            // the page has already been saved by then.
            Messenger replyTo = launchIntent.getParcelableExtra("ListHandler");
            if (replyTo != null) {
                try {
                    replyTo.send(outMsg);
                } catch (RemoteException rex) {
                    rex.printStackTrace();
                }
            } else {
                settings.sendMessage(outMsg);
            }
        }
        return pageInfo;
    }

    ImageListFragment detailFragment;

    private GestureListener bottomMenuController;

    ImageSeekBar pageSeekBar;

    ImageButton prevButton;

    boolean fitWidth;
    boolean fitToScreen;
    boolean immersive;
    boolean flipState;

    private boolean adsEnabled2;

    boolean reverseLayout;

    int layoutMode;

    int[] pageOrder;

    ImagePagerAdapter2 pagerAdapter;

    int pageSpacing;

    ImageButton closeButton;
    ImageButton modeButton;
    ImageButton menuButton;

    int invertIcon;
    ImageButton nextButton;

    int viewMode2;

    ThumbnailFragment controlsFragment;

    LinearLayout seekContainer;

    LoadingProgressBar loadingBar;

    int bookmarkIndex;

    public void ensureStorageAccess(boolean permit, final Runnable cb) {
        new PurchaseDialog(this, chkLauncher, new PurchaseDialog.PurchaseListener() {
            @Override
            public void onCancelled() {
                if (permit) {
                    handleStorageGranted();
                }
            }

            @Override
            public void onPurchaseChecked() {
                BaseDataPrefs paySettings = new BaseDataPrefs(ImgActivity.this);
                adsEnabled2 = paySettings.isInappUser();

                refreshDisplayState();

                if (!adsEnabled2) {
                    orientationListener.loadAdForScreen();
                }
                if (adsEnabled2) {
                    orientationListener.removeAdBanner();
                    bottomMenuController.refreshInterstitial(0);
                    ImageListFragment fragment = detailFragment;
                    if (fragment != null) {
                        fragment.releaseAd();
                    }
                }
                Runnable runnable = cb;
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    Thread loaderThread;

    public void startLoading() {
        // Layout modes 2 and 5 wait 700 ms before loading. The others post on the next frame.
        final int loadInterval = layoutMode == 2 || layoutMode == 5 ? 700 : 0;
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Layout mode 3 and viewMode2 2 load on one thread, which keeps pages in order.
                // Otherwise one thread is used per available core.
                int threadCount = layoutMode != 3 && viewMode2 != 2 ? Runtime.getRuntime().availableProcessors() : 1;

                PageLoadTask task = new PageLoadTask(threadCount);
                task.prepareProgress();
                task.loadThenNotify(() -> task.runPending());
            }
        }, (long) loadInterval);
    }

    /**
     * Builds the "first-last / total" text for continuous scrolling. Positions that are only
     * partly visible fill in when no item is fully visible (-1). A range is shown only when more
     * than one item is on screen.
     */
    public void updatePageText(int posa) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) pager.getViewRecycler().getLayoutManager();
        int first = layoutManager.a2();
        int firstVisible = layoutManager.e2();
        int last = layoutManager.f2();
        int lastVisible = layoutManager.h2();
        if (first == -1) {
            first = firstVisible;
        }
        if (last == -1) {
            last = lastVisible;
        }
        String pageText;
        // With a single visible item this falls back to posa, clamped to the last entry, so a
        // stale position past the end still shows a page.
        if (firstVisible != -1 && first < last) {
            int pageNumStart = ((Integer) pageMap.valueAt(first, 101)).intValue() + 1;
            int pageNumEnd = ((Integer) pageMap.valueAt(last, 101)).intValue() + 1;
            String startText = String.valueOf(pageNumStart);
            String endText = String.valueOf(pageNumEnd);
            // In split mode (viewMode 1), side 1 appends " L" and side 2 appends " R", marking
            // which half of a wide page is shown.
            if (viewMode == 1) {
                int startSide = (Integer) pageMap.valueAt(first, 106);
                if (startSide == 1) {
                    startText = startText + " L";
                }
                if (startSide == 2) {
                    startText = startText + " R";
                }
                int endSide = (Integer) pageMap.valueAt(last, 106);
                if (endSide == 1) {
                    endText = endText + " L";
                }
                if (endSide == 2) {
                    endText = endText + " R";
                }
            }
            pageText = startText + "-" + endText;
        } else {
            if (posa >= pageMap.size()) {
                posa = pageMap.size() - 1;
            }
            int displayPage = ((Integer) pageMap.valueAt(posa, 101)).intValue() + 1;
            String progressText = String.valueOf(displayPage);
            if (viewMode == 1) {
                int singleSide = (Integer) pageMap.valueAt(posa, 106);
                if (singleSide == 1) {
                    progressText = progressText + " L";
                }
                if (singleSide == 2) {
                    progressText = progressText + " R";
                }
            }
            pageText = progressText;
        }
        // The padding spaces are part of the label style. The total counts raw pages, not display
        // entries.
        final String finalText = " " + pageText + " / " + String.valueOf(rawPages.size()) + " ";
        // setText is posted because this can run off the main thread.
        pageIndicator.post(new Runnable() {
            @Override
            public void run() {
                pageIndicator.setText(finalText);
            }
        });
    }

    /**
     * Paged mode updates the label directly. Scroll mode waits until the pager has laid out, so
     * the visible range reflects the new position.
     */
    public void updatePageIndicator(final int pos) {
        if (fitToScreen) {
            updatePageLabel(pos);
        } else {
            pager.getView().post(new Runnable() {
                @Override
                public void run() {
                    updatePageText(pos);
                }
            });
        }
    }

    /**
     * Returns quietly when pos is outside pageMap, as can happen during a rebuild.
     */
    public void updatePageLabel(int pos) {
        if (pageMap.size() < pos + 1) {
            return;
        }
        String pageText = String.valueOf(((Integer) pageMap.valueAt(pos, 101)).intValue() + 1);
        int i = viewMode;
        if (i == 1) {
            int side = (Integer) pageMap.valueAt(pos, 106);
            if (side == 1) {
                pageText = pageText + " L";
            }
            if (side == 2) {
                pageText = pageText + " R";
            }
        } else if (i == 2) {
            // In spread mode, ENTRY_SIZE holds the partner page, or -1 when the page is shown
            // alone. flipState decides which of the two numbers is written first.
            int secondPage = (Integer) pageMap.valueAt(pos, 108);
            if (secondPage != -1) {
                if (flipState) {
                    pageText = pageText + "," + String.valueOf(secondPage + 1);
                } else {
                    pageText = String.valueOf(secondPage + 1) + "," + pageText;
                }
            }
        }
        pageIndicator.setText(" " + pageText + " / " + rawPages.size() + " ");
    }

    /**
     * Lazily adds the thumbnail fragment. The commit is followed by an immediate execute so the
     * fragment exists before the caller uses it. A seek bar rotated 180 degrees means a reversed
     * strip.
     */
    public ThumbnailFragment getControlsFragment() {
        if (this.controlsFragment == null) {
            FragmentTransaction transaction = S().o();
            ThumbnailFragment thumbSpine = ThumbnailFragment.newInstance(this.pageSeekBar.getRotation() == 180.0f);
            this.controlsFragment = thumbSpine;
            transaction.n(R.id.thumb_spine_container, thumbSpine);
            transaction.h();
            S().e0();
        }
        return this.controlsFragment;
    }

    /**
     * Swaps the seek bar for one with another theme style. Rotation, range, progress, padding and
     * layout params are copied across, and the new bar takes index 0, where the old bar is
     * expected to have been. Callers must use the returned instance, because listeners are not
     * carried over.
     */
    private ImageSeekBar replaceSeekBar(boolean status, int templateRes, LinearLayout bar, ImageSeekBar seekBar) {
        LinearLayout.LayoutParams sourceParams = (LinearLayout.LayoutParams) seekBar.getLayoutParams();
        float rotation = seekBar.getRotation();
        int max = seekBar.getMax();
        int progress = seekBar.getProgress();
        int leftPad = seekBar.getPaddingLeft();
        int topPad = seekBar.getPaddingTop();
        int rightPad = seekBar.getPaddingRight();
        int bottomPad = seekBar.getPaddingBottom();
        ImageSeekBar newSeekBar = new ImageSeekBar(new ContextThemeWrapper(this, templateRes));
        newSeekBar.setCurrentStyle(templateRes);
        newSeekBar.setRotation(rotation);
        newSeekBar.setMax(max);
        newSeekBar.setProgress(progress);
        newSeekBar.setPadding(leftPad, topPad, rightPad, bottomPad);
        bar.removeView(seekBar);
        bar.addView(newSeekBar, 0, sourceParams);
        return newSeekBar;
    }

    /**
     * With a chapter list, this steps to the next chapter or shows the last-chapter toast. Without
     * one, it asks the browser for the next file for the book's source. Sources 2, 5 and 3 look up
     * on a background thread, so openDirectory is then called off the main thread.
     */
    public void goToNextChapter(boolean reopenMode) {
        if (this.currentIndex > 0) {
            if (this.chapterList.size() <= this.currentIndex + 1) {
                Toast.makeText(this, (int) R.string.lastChapter, Toast.LENGTH_SHORT).show();
            } else {
                nextButton.clearAnimation();
                openChapter((RowLabel) chapterList.get(this.currentIndex + 1));
            }
            // Unless reopening or auto-advancing, the current item is reopened. This also happens
            // after the last-chapter toast.
            if (!reopenMode && !autoAdvance) {
                openChapterAt(Boolean.TRUE, this.pager.getCurrentItem());
                return;
            }
            return;
        }
        int news = bookInfo.source;
        if (this.isArchive) {
            if (news == 1) {
                FileBrowser finder = new FileBrowser();
                openDirectory(finder.findNextLocalFile(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
            } else if (news == 2) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowser finder = new FileBrowser();
                        FileMetadata preset = finder.findNextDriveFile(
                                ImgActivity.this,
                                bookTitle,
                                appSettings.getMenuListSort(),
                                bookId,
                                appSettings
                        );
                        openDirectory(preset, reopenMode);
                    }
                }).start();
            } else if (news == 5) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowser finder = new FileBrowser();
                        FileMetadata preset = finder.findNextKindleFile(
                                ImgActivity.this,
                                bookTitle,
                                appSettings.getMenuListSort(),
                                bookId,
                                appSettings
                        );
                        openDirectory(preset, reopenMode);
                    }
                }).start();
            } else if (news == 3) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileBrowser finder = new FileBrowser();
                        FileMetadata preset = finder.findNextDropboxFile(
                                ImgActivity.this,
                                bookTitle,
                                appSettings.getMenuListSort(),
                                bookId,
                                appSettings
                        );
                        openDirectory(preset, reopenMode);
                    }
                }).start();
            } else if (news == 4) {
                FileBrowser finder = new FileBrowser();
                openDirectory(finder.findNextMediaFile(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
            }
        } else if (news == 1) {
            FileBrowser finder = new FileBrowser();
            openDirectory(finder.findFirstInParentFolder(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
        } else if (news == 2) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileBrowser finder = new FileBrowser();
                    FileMetadata preset = finder.findFirstInDriveFolder(
                            ImgActivity.this,
                            bookTitle,
                            appSettings.getMenuListSort(),
                            bookId,
                            appSettings
                    );
                    openDirectory(preset, reopenMode);
                }
            }).start();
        } else if (news == 5) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileBrowser finder = new FileBrowser();
                    FileMetadata preset = finder.findFirstInKindleFolder(
                            ImgActivity.this,
                            bookTitle,
                            appSettings.getMenuListSort(),
                            bookId,
                            appSettings);
                    openDirectory(preset, reopenMode);
                }
            }).start();
        } else if (news == 3) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileBrowser finder = new FileBrowser();
                    FileMetadata preset = finder.findFirstInDropboxFolder(
                            ImgActivity.this,
                            bookTitle,
                            appSettings.getMenuListSort(),
                            bookId,
                            appSettings
                    );
                    openDirectory(preset, reopenMode);
                }
            }).start();
        } else if (news == 4) {
            FileBrowser finder = new FileBrowser();
            openDirectory(finder.findFirstInMediaSubfolder(this, bookTitle, appSettings.getMenuListSort(), bookId), reopenMode);
        }
    }

    private static final int ENTRY_PAGE_POS = 100;
    private static final int ENTRY_PAGE_COUNT = 103;
    private static final int ENTRY_ORIG_POS = 101;
    private static final int ENTRY_SORT_IDX = 107;
    private static final int ENTRY_SIZE = 108;
    private static final int ENTRY_ORIG_IDX = 109;
    private static final int ENTRY_SIDE_INFO = 106;
    private static final int ENTRY_TILE_COUNT = 105;
    private HashSet cachedPages = new HashSet<>();

    /**
     * Builds the record that is persisted for a display position. pageIndex indexes pageMap, not
     * the raw page list, and must be inside pageMap or valueAt fails.
     */
    public FileInfo createPageInfo(int pageIndex, float offset) {
        FileInfo newEntry = new FileInfo();

        if (isArchive) {
            String now = new SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis());
            // ENTRY_ORIG_POS is zero-based, so +1 gives the number shown to the user. For example,
            // stored 4 is saved as page 5.
            int displayPage = (Integer) pageMap.valueAt(pageIndex, ENTRY_ORIG_POS) + 1;
            int originalPos = (Integer) pageMap.valueAt(pageIndex, ENTRY_PAGE_POS);
            int sideInfo = (Integer) pageMap.valueAt(pageIndex, ENTRY_SIDE_INFO);
            String layoutText = (String) pageMap.valueAt(pageIndex, ENTRY_PAGE_COUNT);

            String currentPath = null;
            // currentIndex above 0 means a chapter list is in use, and its label is stored as the
            // file name. Otherwise codec stays null.
            if (currentIndex > 0) {
                currentPath = getFileName(String.valueOf(((RowLabel) this.chapterList.get(currentIndex)).label));
            }

            // On the last display position of spread mode (viewMode 2), the second page of the
            // pair wins, so reopening lands on the later page. Each field is replaced only when
            // the stored value is not -1 and the text is not empty.
            if (viewMode == 2 && pageCount == pageIndex + 1) {
                int sortIdx = (Integer) pageMap.valueAt(pageIndex, ENTRY_SORT_IDX);
                int secondOrig = (Integer) pageMap.valueAt(pageIndex, ENTRY_SIZE);
                String secondLayoutText = (String) pageMap.valueAt(pageIndex, ENTRY_ORIG_IDX);
                if (sortIdx != -1) {
                    originalPos = sortIdx;
                }
                if (secondOrig != -1) {
                    displayPage = secondOrig + 1;
                }
                if (!secondLayoutText.isEmpty()) {
                    layoutText = (String) pageMap.valueAt(pageIndex, ENTRY_ORIG_IDX);
                }
            }

            newEntry.title = bookInfo.fileName;
            newEntry.author = bookInfo.filePath;
            newEntry.url = bookInfo.category;
            newEntry.thumbnail = bookInfo.folder;
            newEntry.size = bookInfo.id;
            newEntry.width = bookInfo.type;
            newEntry.height = bookInfo.source;
            newEntry.duration = bookInfo.position;
            newEntry.frames = currentIndex;
            newEntry.codec = currentPath;
            newEntry.bitrate = displayPage;
            newEntry.channels = pageList.size();
            newEntry.sampleRate = originalPos;
            newEntry.volume = sideInfo;
            newEntry.ratio = offset;
            newEntry.extra1 = now;
            newEntry.extra2 = layoutText;
            newEntry.timestamp = System.currentTimeMillis();
        } else {
            int originalPos = (Integer) pageMap.valueAt(pageIndex, ENTRY_PAGE_POS);
            int sideInfo = (Integer) pageMap.valueAt(pageIndex, ENTRY_SIDE_INFO);

            PropertyBag archiveRow = pageList.get(originalPos);

            newEntry.title = archiveRow.title;
            newEntry.author = archiveRow.language;
            newEntry.url = archiveRow.publisher;
            newEntry.thumbnail = archiveRow.path;
            newEntry.size = archiveRow.timestamp;
            newEntry.width = bookInfo.type;
            newEntry.height = bookInfo.source;
            newEntry.duration = bookInfo.position;
            newEntry.channels = pageList.size();
            newEntry.sampleRate = originalPos;
            newEntry.volume = sideInfo;
            newEntry.ratio = offset;
            newEntry.timestamp = System.currentTimeMillis();
        }
        return newEntry;
    }

    public void showSystemUi() {
        if (!this.immersive) {
            return;
        }
        // 1536 is LAYOUT_HIDE_NAVIGATION plus LAYOUT_FULLSCREEN. Content keeps its full-screen
        // layout while the bars come back, so the page does not jump.
        getWindow().getDecorView().setSystemUiVisibility(1536);
    }

    public void hideSystemUi() {
        if (!this.immersive) {
            return;
        }
        // 5894 adds HIDE_NAVIGATION, FULLSCREEN, LAYOUT_STABLE and IMMERSIVE_STICKY to the layout
        // flags. Both methods do nothing unless immersive is set.
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * Waits for loaderThread to finish before creating the fragment, so bookInfo is fully loaded.
     * This blocks the caller, and loaderThread must already be started.
     */
    public ImageListFragment getDetailFragment() {
        if (this.detailFragment == null) {
            try {
                this.loaderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FragmentTransaction transaction = S().o();
            ImageListFragment fragment = ImageListFragment.newInstance(this.bookInfo, this.adsEnabled2);
            this.detailFragment = fragment;
            transaction.n(2131296614, fragment);
            transaction.h();
            S().e0();
        }
        return this.detailFragment;
    }

    public void rebuildSortedPages() {
        // Replaces pageMap. Display positions held elsewhere must be recalculated against the new
        // map.
        pageMap = pageSorter.expandEntries(rawPages, flipState);
    }

    public void rebuildDisplayPages(int viewMode) {
        if (this.fitToScreen) {
            // viewMode is passed as viewMode - 1. Without fit-to-screen, display entries match the
            // raw pages one to one.
            this.pageMap = this.pageSorter.collapseEntries(this.rawPages, viewMode - 1);
        } else {
            this.pageMap = this.pageSorter.copyList(this.rawPages);
        }
    }

    private androidx.activity.result.c_2 chkLauncher;

    EntryTransformer pageSorter = new EntryTransformer();

    final ImageLoadListener pageCache = new ImageLoadListener();

    int bookmarkIndex2;

    private HistoryStore pageStore;

    Set bookmarkedPages = new HashSet<>();

    Set doubleSpreadPages = new HashSet<>();

    ArrayList chapterList = new ArrayList<>();

    private int lastPosition = 0;

    boolean autoAdvance = true;

    int pendingScrollPos = -1;

    int bottomInset;

    int currentMode;

    private Uri contentUri;

    Handler mainHandler;

    /**
     * Inflates the history layout once and looks views up in it afterwards.
     */
    private final View findViewByResId(int resId) {
        if (this.pageStore == null) {
            this.pageStore = HistoryStore.inflate(getLayoutInflater());
        }
        return FileUtils.findView(this.pageStore, resId);
    }

    // Display position of a page for the current view mode, or -1 if it is not shown
    private int findPageIndex(int pageNumber, int anchor) {
        int position = -1;
        // Split mode first looks for the matching half (anchor on ENTRY_SIDE_INFO), then falls
        // back to the first entry of that page. The other modes also match a page that sits second
        // in a spread.
        if (viewMode == 1) {
            position = pageMap.indexOfBoth(100, pageNumber, 106, anchor, -1);
            if (position == -1) {
                position = pageMap.indexOf(ENTRY_PAGE_POS, pageNumber, 0);
            }
        } else if (viewMode == 0 || viewMode == 2) {
            position = pageMap.indexOfEither(ENTRY_PAGE_POS, ENTRY_SORT_IDX, pageNumber, 0);
        }
        return position;
    }

    // In spread mode a tile of type 2 fills the whole row
    private void setupGridSpan(ImageRecyclerView recyclerView) {
        ImageRecyclerView.LayoutStateListener gridManager = (ImageRecyclerView.LayoutStateListener) recyclerView.getLayoutManager();
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions beyond pageMap take the full row, so the lookup stays safe while the
                // map is rebuilt.
                if (viewMode == 2) {
                    if (pageMap.size() <= position) {
                        return 2;
                    }
                    return (Integer) pageMap.valueAt(position, ENTRY_TILE_COUNT) == 2 ? 2 : 1;
                }
                return 2;
            }
        });
    }

    private boolean isCreated;

    private void setupPageList(ImageRecyclerView recyclerView) {
        // The reversed order is set before listeners are added.
        if (reverseLayout) {
            recyclerView.V1();
        }
        recyclerView.x();
        recyclerView.o(new RecyclerView.OnScrollListener() {
            int prevFirstVisible = -1;
            int prevFirstComplete = -1;
            int prevLastVisible = -1;
            int prevLastComplete = -1;

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // When scrolling stops at the last item and the list cannot scroll further
                // forward, the navigation button appears.
                lastPosition = scrollState;
                if (scrollState == 0) {
                    LinearLayoutManager mgr = (LinearLayoutManager) view.getLayoutManager();
                    if (mgr.h2() + 1 == mgr.f() && !((ImageRecyclerView) view).S1(1)) {
                        showNavButton();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!fitToScreen) {
                    LinearLayoutManager layoutManager2 = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The page is reported only when one of the four visible bounds changes, not
                    // on every pixel of scroll.
                    if (!(this.prevFirstVisible == layoutManager2.e2() && this.prevFirstComplete == layoutManager2.a2() && this.prevLastVisible == layoutManager2.h2() && this.prevLastComplete == layoutManager2.f2())) {
                        this.prevFirstVisible = layoutManager2.e2();
                        this.prevFirstComplete = layoutManager2.a2();
                        this.prevLastVisible = layoutManager2.h2();
                        this.prevLastComplete = layoutManager2.f2();
                        int posa = ((ImageRecyclerView) view).getCurrentItem();
                        reportPageChange(posa);
                    }
                    int visible = layoutManager2.e2();
                    int lastIndex = layoutManager2.h2();
                    if (visible != -1) {
                        // Visible animated or tiled drawables are invalidated on each scroll so
                        // they redraw for the new viewport.
                        while (visible <= lastIndex) {
                            View vh = view.d0(visible).itemView;
                            int ivId = R.id.pageImageView;
                            View iv = vh.findViewById(ivId);
                            if (!(iv == null || !(iv instanceof ImageView))) {
                                ImageView image = (ImageView) iv;
                                if (image.getDrawable() instanceof AnimatedImageDrawable2) {
                                    iv.invalidate();
                                } else if (image.getDrawable() instanceof TileDrawable) {
                                    iv.invalidate();
                                }
                            }
                            visible++;
                        }
                    }
                }
            }
        });
    }
}

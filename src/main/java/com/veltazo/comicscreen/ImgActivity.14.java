package com.veltazo.comicscreen;

import Z4.u_2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltazo.widget.ImageToolbar;
import com.veltazo.widget.MenuViewPager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import app.prefs2.TaskExecutor;
import app.archive.EntryTransformer;
import app.archive.DeviceBridge;
import app.archive.ThumbnailLoader;
import app.archive.FileUtils;
import app.store.HistoryStore;
import app.view.ImageLoader;
import app.view.PagerView;
import app.prefs.EntryList;
import app.prefs.ComicItem;
import app.prefs.RowLabel;
import app.prefs.CachedXmlStore;

public class ImgActivity extends AppCompatActivity {
    String[] pageNames;
    private HistoryStore historyStore;
    TextView infoText;
    private FirebaseAnalytics firebaseAnalytics;
    ImageLoader pageLoader;
    public PagerView pager;
    ImageToolbar toolbar;
    TextView pageText;
    MenuViewPager menuPager;
    ImagePagerAdapter2 pagerAdapter;
    int[] pageOrder;
    int viewMode2;
    ImageButton prevButton;
    int layoutMode;
    int currentIndex;
    String bookId2;
    ImageButton nextButton;
    Animation fadeAnimation;
    RowLabel bookInfo;
    MessageHandler messageHandler;
    Intent launchIntent;
    ReaderState readerState;
    int viewMode = 0;
    String folderPath = null;
    boolean isArchive = false;
    String chapterTitle = null;
    String chapterKey = null;
    public DeviceBridge bookDocument = null;
    EntryList pageList = new EntryList();
    EntryList rawPages = new EntryList();
    EntryList pageMap = new EntryList();
    ArrayList chapterList = new ArrayList<>();
    boolean allowSave = true;
    EntryTransformer pageSorter = new EntryTransformer();
    final Set activeTasks = Collections.synchronizedSet(new HashSet<>());
    private int pendingCount = 0;

    // Resolves a value for every page in the background and stores the results once all are known.
    private class PageLoadTask extends TaskExecutor {
        final ImgActivity outerActivity() {
            return ImgActivity.this;
        }

        DeviceBridge pageSource = null;
        int[] pageValues;
        ProgressBar progressBar;

        public PageLoadTask(int poolSize) {
            super(poolSize);
        }

        @Override
        public void onComplete() {
            for (int i = 0; i < pageList.size(); i++) {
                pageList.setValueAt(i, 105, pageValues[i]);
            }
            // An index of -1 or 0 keeps every page; any other index keeps only pages tagged with
            // that chapter's title.
            if(currentIndex == -1 || currentIndex == 0){
                rawPages = pageList.cloneAll();
            }else {
                String ch_name = ((ComicItem) chapterList.get(currentIndex)).title;
                rawPages = pageSorter.filterByTag(pageList, ch_name);
            }
            // When not in view mode 0, the display mode is reapplied and the pager is moved to
            // where the page shown before the reload now sits.
            if( viewMode != 0) {
                int cur = pager.getCurrentItem();
                int otype = (int) pageMap.valueAt(cur,100);
                int otype2 = (int) pageMap.valueAt(cur,106);
                applyDisplayMode(otype);

                int pageselect = findPageIndex(otype,otype2);

                // For this pager type the pages are reset before a jump; otherwise they are
                // refreshed first and then the pager moves.
                if(pager instanceof androidx.viewpager.widget.b_2){
                    pageLoader.setPageNames(pageNames);
                    if(cur != pageselect){
                        pageLoader.resetPages();
                        pager.moveToPage(pageselect, 0.0f);
                    }else{
                        pageLoader.refreshPages();
                    }
                }else{
                    pageLoader.setPageNames(pageNames);
                    pageLoader.refreshPages();
                    if(cur != pageselect)
                        pager.moveToPage(pageselect, 0.0f);
                }
            }
            // The order is only kept once every page has a non-zero value.
            for (int i = 0; i <= pageValues.length; i++) {
                if (i == pageValues.length) {
                    pageOrder = pageValues;
                    if (isArchive) {
                        SharedPreferences prefs = CachedXmlStore.getInstance(ImgActivity.this, folderPath);
                        SharedPreferences.Editor editor = prefs.edit();
                        // An existing saved order is never overwritten; apply() still runs but
                        // commits nothing new in that case.
                        if(!prefs.contains("page_arrys17"))
                            editor.putString("page_arrys17", FileUtils.joinDigits(pageOrder));
                        editor.apply();
                    }
                    messageHandler = null;
                    break;
                }
                if (pageValues[i] == 0) break;
            }
            // Only a loader opened by selectLoaderAndQueue is closed; the shared bookDocument is
            // left open.
            if (pageSource instanceof ThumbnailLoader){
                pageSource.close();
            }
            pageSource = null;
            progressBar.setVisibility(View.GONE);
            if (hasPendingTask()){
                getControlsFragment().refresh();
            }
        }

        public void loadThenNotify(final Callback callback) {
            execute(new Runnable() {
                @Override
                public void run() {
                    selectLoaderAndQueue();
                    // The callback runs after the jobs are queued, not after they finish.
                    callback.onDone();
                }
            });
        }

        protected void publishProgress(final int progress) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(progress);
                }
            });
        }

        public void prepareProgress() {
            progressBar = (ProgressBar) findViewByResId(2131297241);
            progressBar.setVisibility(View.VISIBLE);
            // Sized from pageList when progress starts; onComplete relies on pageList not having
            // changed size since then.
            pageValues = new int[pageList.size()];
        }

        protected void selectLoaderAndQueue() {
            if (viewMode2 == 1) {
                pageSource = bookDocument;
            }else if (viewMode2 == 2){
                if(layoutMode == 1 || layoutMode == 2 || layoutMode == 5 || layoutMode == 4) {
                    if(bookDocument.isLocked()) {
                        pageSource = bookDocument;
                    }else {
                        pageSource = new ThumbnailLoader();
                        pageSource.openSession(layoutMode, chapterTitle, bookInfo.folder, bookInfo.id, chapterKey, bookId2,1,true,activeTasks);
                        // Falls back to the shared document when the new session's state differs
                        // from the document's state.
                        if(pageSource.getState()!=bookDocument.getState())
                            pageSource = bookDocument;
                    }
                }else {
                    pageSource = bookDocument;
                }
            }else if (viewMode2 == 4) {
                pageSource = bookDocument;
            }else {
                pageSource = bookDocument;
            }
            for (int i = 0; i < pageList.size(); i++) {
                final int index = i;
                // One job per page; onComplete assumes every slot has been filled or left as zero.
                addPending(new Runnable() {
                    @Override
                    public void run() {
                        ImgActivity activity = outerActivity();
                        // Checked in every queued job, so clearing allowSave stops the remaining
                        // pages even after queuing has finished.
                        if (!allowSave) {
                            shutdown(false);
                            return;
                        }
                        // Each job writes only its own slot, so jobs running in parallel never
                        // write the same element.
                        pageValues[index] = pageSource.resolveCode(activity.pageList, index);
                        // Progress is scaled to 0..9999 by index; with 50 pages, index 25 reports
                        // 5000. It never reaches 10000 here because the last index is size - 1.
                        publishProgress((index * 10000) / activity.pageList.size());
                    }
                });
            }
        }
    }

}

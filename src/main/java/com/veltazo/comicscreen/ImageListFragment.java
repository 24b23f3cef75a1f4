/*
 * Shows the reader's side drawer: a header with the book thumbnail, size, page count, progress and
 * a chapter-mode switch, above a single-choice list of chapter rows built from the host
 * ImgActivity's chapterList, with a banner ad in whatever space the rows leave free. onCreate
 * reads the arguments set by newInstance, then onCreateView builds the header before the list,
 * then the ad, drawer and listeners. When the activity has no chapters yet, ImageLoaderTask builds
 * them on a worker thread and LoadFinishedTask refreshes the rows on the main thread. The host
 * calls updateProgress to sync the header and checked row to the current page and open the drawer.
 */
package com.veltazo.comicscreen;

import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.RowLabel;
import app.prefs.SettingsStore;

import app.archive.FileBrowser;
import app.archive.FileUtils;

import app.reader.PathUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import ads.AdListener;
import ads.AdRequest;
import ads.AdSize;
import ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class ImageListFragment extends Fragment {


    DrawerLayout drawerLayout;
    SwitchCompat switchView;
    ListView listView;
    private AdView adView;
    private FirebaseAnalytics analytics;
    TextView percentText;
    TextView pageText;
    ProgressBar progressBar;

    /**
     * The book being shown, taken from the arguments, or from the activity's bookInfo in
     * setupHeader when the arguments carried none.
     */
    ComicItem item;
    ImageView thumbView;
    /**
     * Chapter-mode state: read from settings in setupHeader, forced false for archive type 3, and
     * updated by the switch; it picks the row label style and what a row click does.
     */
    boolean switchChecked;
    /**
     * Last pager position and page index passed to updateProgress; the switch listener reuses them
     * to re-check a row after the labels change.
     */
    int currentPosition;
    int currentIndex;
    ImageListAdapter adapter;
    boolean  inAppUser;

    Context activity;
    /**
     * Shared with the adapter by reference, so clearing and refilling it followed by
     * notifyDataSetChanged updates the list; its rows are the activity's own RowLabel objects,
     * relabeled in place.
     */
    ArrayList items = new ArrayList<>();

    /**
     * The argument keys must match the ones onCreate reads.
     */
    static ImageListFragment newInstance(final ComicItem item, boolean inApp) {
        ImageListFragment fragment = new ImageListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("ListDirItem", item);
        bundle.putBoolean("is_inapp_user",inApp);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Relabels every chapter row for the archive type, switch state and theme color, then binds a
     * new adapter; it runs after setupHeader so switchChecked is already set and the header view
     * is added before the adapter, which ListView requires before API 19.
     */
    private void setupList() {
        int color = getThemeAttrColor();

        items.clear();

        for (int i = 0; i < ((ImgActivity) activity).chapterList.size(); i++) {
            RowLabel item = (RowLabel) ((ImgActivity) activity).chapterList.get(i);
            item.updateLabel(this.item.archiveType, switchChecked, color);
            items.add(item);
        }


        adapter = new ImageListAdapter(items);
        listView.setAdapter(adapter);
    }

    private void setupHeader() {
        ListView header = listView;
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View inflated = inflater.inflate(R.layout.reader_list_fragment_header, null, false);

        thumbView = inflated.findViewById(R.id.reader_list_fragment_header_image);
        thumbView.setTag("item_thumb");

        if (item == null) {
            item = ((ImgActivity) activity).bookInfo;
        }

            File cacheFile = new File(item.cachePath);

            // The cached thumbnail is used only when it exists and is non-empty; otherwise the
            // path pageList.valueAt(0, 103) returns is tried, and failing that the image gets a 75
            // dp minimum width and a fixed opaque background color.
            if(cacheFile.exists() && cacheFile.length() > 0){
                ImageLoader.getInstance().displayImage(item.cachePath,thumbView , ((ImgActivity) activity).gestureRenderer, null);
            }else{

                String thumbPath = (String) ((ImgActivity)activity).pageList.valueAt(0,103);
                boolean fileExists = new File(thumbPath).exists();
                if(fileExists){
                    ImageLoader.getInstance().displayImage(thumbPath, thumbView , ((ImgActivity) activity).gestureRenderer, null);
                }else{
                    thumbView.setMinimumWidth(FileUtils.dpToPxFromActivity(getActivity(), 75));
                    thumbView.setBackgroundColor(0xff424242);
                }
            }



        TextView sizeView = (TextView) inflated.findViewById(R.id.reader_list_fragment_header_size);
        sizeView.setText(FileUtils.formatFileSize(activity, item.id));

        switchView = inflated.findViewById( R.id.reader_list_fragment_header_switch);
        pageText = (TextView) inflated.findViewById(R.id.reader_list_fragment_header_page);
        percentText = (TextView) inflated.findViewById(R.id.reader_list_fragment_header_percent);
        progressBar = (ProgressBar) inflated.findViewById(R.id.reader_list_fragment_header_progress);

        // Added as not selectable, so the first chapter row sits at list position
        // getHeaderViewsCount().
        header.addHeaderView(inflated, null, false);

        // Archive type 3 below overrides this to false without changing the stored setting.
        switchChecked = ((ImgActivity)activity).appSettings.getImgSlideChapter();
        switchView.setChecked(switchChecked);

        LinearLayout header_group_layout = (LinearLayout) inflated.findViewById(R.id.reader_list_fragment_header_group);

        // INVISIBLE hides the switch group but keeps its space in the header.
        if(item.archiveType == 3){
            header_group_layout.setVisibility(View.INVISIBLE);
            switchChecked = false;
        }

    }

    /**
     * Sums the natural heights of every view the list's adapter yields; with a header added,
     * getAdapter returns the header-wrapping adapter, so the header is counted too. measure(0, 0)
     * passes UNSPECIFIED specs so each view reports its own size, and every row is freshly
     * inflated.
     */
    private int measureListHeight(ListView listView) {
        Adapter adapter = listView.getAdapter();
        int totalHeight = 0;
        int n = adapter.getCount();
        for (int i=0; i < n; i++) {
            View view = adapter.getView(i, null, listView);
            view.measure(0,0);
            totalHeight += view.getMeasuredHeight();
        }
        return totalHeight;
    }

    /**
     * Position 1 is the first chapter row after the header; with no chapter rows a blank row
     * layout is inflated so a height is still returned.
     */
    private int measureRowHeight(ListView listView) {
        Adapter adapter = listView.getAdapter();
        View view;
        if (adapter.getCount() > 1) {
            view = adapter.getView(1, null, listView);
        } else {
            view = LayoutInflater.from(activity).inflate(R.layout.reader_list_fragment_row, null);
        }
        view.measure(0,0);
        return view.getMeasuredHeight();
    }


    /**
     * Uses 160 dpi as the baseline: at 480 dpi, 300 px gives 300 / 3 = 100 dp.
     */
    private float pxToDp(float px, Context context) {
        float dpi = context.getResources().getDisplayMetrics().densityDpi;
        return px / (dpi / 160f);
    }

    /**
     * AdView を表示します．
     */
    final void setupAdView(final View root) {
        // Any earlier ad is destroyed first, so calling this again, as after a configuration
        // change, replaces the ad instead of stacking a second one.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (this.listView == null) {
            return;
        }

        final LinearLayout container = (LinearLayout)root.findViewById(R.id.reader_list_fragment_ad_layout);
        final FrameLayout adContainer = (FrameLayout)root.findViewById(R.id.reader_list_fragment_ad_container);
        adContainer.removeAllViews();
        // Posting defers the measurement until the container has been laid out and its size is
        // known.
        container.post(new Runnable() {
                @Override
                public void run() {
                    int width = container.getWidth();
                    int dpWidth = (int)pxToDp(width, activity);
                    int height = container.getHeight();
                    int listHeight = measureListHeight(listView);
                    int rowHeight = measureRowHeight(listView) * 2;
                    // The ad gets what remains after the rows and two extra row heights: at 320
                    // dpi, a 1600 px container, 1000 px of rows and 100 px rows leave 1600 - 1000
                    // - 200 = 400 px, which is 200 dp, so an ad of the container's dp width by 200
                    // dp is requested.
                    int adHeight = height - listHeight - rowHeight;
                    int dpHeight = (int)pxToDp(adHeight, activity);
                    // Space of 90 dp or less loads no ad and leaves the container empty.
                    if (90 < dpHeight) {
                        loadAd(adContainer, dpWidth, dpHeight);
                    }
                }
            });
    }

    /**
     * AdView を表示します．
     */
    private final void loadAd(final ViewGroup container, int width, int height) {
        // When the package check fails no ad view is created and adView stays null, so the pause,
        // resume and destroy calls skip it.
        boolean isAdVisible = isAdEnabled(activity);
        if (!isAdVisible) {
            adView = null;
            return;
        }

        adView = new AdView(activity);

        adView.setAdSize(new AdSize(width, height));
        // The ad unit id comes from PathUtils.makeKey applied to a fixed string.
        adView.setAdUnitId(PathUtils.makeKey(activity,"ERRPMof2pZgQviW3oDTJSPpwVE8eopREMQA1u_7xV-MlyoyRT6Jj2zNF3mkXUWfT"));

        AdRequest.Builder builder = new AdRequest.Builder();
        container.addView(adView);

        // Old click records are expired before the throttle counts are read, and the container may
        // be hidden right away if recent clicks are high.
        BaseDataPrefs pref = new BaseDataPrefs(activity);
        pref.expireOldAdClicks();
        showAdWithDelay(pref, container);

        // Add AdListener.
        final BaseDataPrefs pref_pointer  = pref;

        bindAdListener(pref_pointer, container, adView);

        AdRequest requestConfiguration = builder.build();

        adView.loadAd(requestConfiguration);

    }

    /**
     * Ads are enabled only when the hex digest FileBrowser.sha256Hex returns for the package name
     * joined with the config string resource equals one of two fixed values; any other package or
     * string disables them.
     */
    private boolean isAdEnabled(Context activity) {
        int config_resource_id  = R.string.config_snack_bar_text_resource;
        String packageName = PathUtils.getPackageName2(activity);
        String resource_text  = activity.getResources().getString(config_resource_id);
        String source_text = packageName + resource_text;

        FileBrowser fileBrowser = new FileBrowser();
        String result = fileBrowser.sha256Hex(source_text);
        return (
                result.equals("b69d2d3d6b04d5612aa55654f1bb3ac45a3b44807749ed7c0fb6f41e8210525e") || result.equals("72f99484398f47eb32172531eae373091769a4b24a2a382dfc855574f40eb064")
        );

    }

    /**
     * Hides the ad container when countAdClicksLast40Sec reports 4 or more, and shows it again
     * after 10 seconds per click counted by countAdClicksLast10Min: 6 such clicks give 60000 ms.
     * Below 4 it does nothing, so a container hidden earlier waits for its own pending reshow.
     */
    private final void showAdWithDelay(final BaseDataPrefs pref, final ViewGroup container) {
        int addClickCnt = pref.countAdClicksLast40Sec();

        long delay = pref.countAdClicksLast10Min() * 10000;
        if (addClickCnt >= 4) {
            container.setVisibility(View.INVISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.setVisibility(View.VISIBLE);
                }
            }, delay);
        }
    }

    /**
     * 広告のイベントリスナーを設定します．
     */
    private final void bindAdListener(final BaseDataPrefs pref, final ViewGroup container, AdView adView) {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // The click is recorded before the throttle check so it counts toward the
                // thresholds.
                super.onAdClicked();
                pref.addAdClick();
                showAdWithDelay(pref, container);
            }
        });
    }

    /**
     * Same relabeling as setupList but keeps the existing adapter, so setupList must have run;
     * used after the switch flips and after background loading fills chapterList.
     */
    final void reloadItems() {
        int color = getThemeAttrColor();

        items.clear();

        for (int i = 0; i < ((ImgActivity) activity).chapterList.size(); i++) {
            RowLabel item = (RowLabel) ((ImgActivity) activity).chapterList.get(i);
            item.updateLabel(this.item.archiveType, switchChecked, color);
            items.add(item);
        }

        adapter.notifyDataSetChanged();
    }

    private void setupDrawer() {
        // The same string resource serves as both the open and close description.
        ActionBarDrawerToggle t = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.reader_list_open,
                R.string.reader_list_open) {

            @Override
            public void onDrawerOpened(View drawerView) {
                // The drawer is locked closed except while open, so a swipe cannot open it; only
                // code such as updateProgress does.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                ((ImgActivity) activity).bottomBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDrawerStateChanged(final int newState) {
                // A right edge of 0 means the list has slid fully off-screen; hiding the bottom
                // bar is posted so it runs after this state change is handled.
                if (newState == DrawerLayout.STATE_IDLE && listView.getRight() == 0) {
                    listView.post(new Runnable() {
                            @Override
                            public void run() {
                                ((ImgActivity) activity).bottomBar.setVisibility(View.INVISIBLE);
                            }
                        });
                }
            }
        };
        drawerLayout.addDrawerListener(t);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        t.syncState();
    }

    /**
     * Must run after switchChecked changes, since the attribute chosen depends on it.
     */
    private int getThemeAttrColor() {
        int resourceId = (switchChecked ? R.attr.imgSlideChapterTextViewColor_Checked : R.attr.imgSlideChapterTextViewColor);
        return FileUtils.getThemeResourceId(activity, resourceId);
    }

    /**
     * With chapters present only the ad is set up; otherwise the bar spins while ImageLoaderTask
     * builds them off the main thread and LoadFinishedTask later relabels the rows, sets up the ad
     * and stops the spinner.
     */
    private void loadItemsAndSetup(View root) {
        if (((ImgActivity) activity).chapterList.size() > 0) {
            if (!this.inAppUser)  setupAdView(root);
            return;
        }

        progressBar.setIndeterminate(true);
        new Thread(new ImageLoaderTask(this, root)).start();
    }

    private void setupListeners() {
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new state is stored first, then the labels are rebuilt in the new color
                    // and style.
                    SettingsStore setting = new SettingsStore((ImgActivity) activity);
                    setting.setImgSlideChapter(isChecked);
                    switchChecked = isChecked;
                    reloadItems();

                    // In chapter mode with the pager at position 0 the first row is checked;
                    // otherwise the row whose page range holds the last known page index is.
                    if (switchChecked && currentPosition < 1) {
                        listView.setItemChecked(listView.getHeaderViewsCount(), true);
                    } else {
                        checkItemForPage(currentIndex);
                    }
                }
            });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions include the header, so the header count is subtracted to index
                    // items.
                    int index = position - listView.getHeaderViewsCount();
                    RowLabel item = (RowLabel) items.get(index);

                    // In chapter mode every row but the first applies a filter; the first row, and
                    // any row outside chapter mode, jumps to the row's starting page.
                    if (switchChecked && index > 0) {
                        ((ImgActivity) activity).applyFilter(item);
                    } else {
                        ((ImgActivity) activity).jumpToPage(item.index);
                    }
                    // close the drawer after a short delay
                    ((ImgActivity) activity).pager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Two chained 150 ms delays, first on the pager and then on the
                                // drawer, close the drawer about 300 ms after the tap.
                                drawerLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            drawerLayout.closeDrawer(Gravity.LEFT);
                                        }
                                    }, 150);
                            }
                        }, 150);
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.reader_list_fragment, container, false);

        // All setup runs only on a fresh creation; with saved state the inflated layout is
        // returned without finding views or wiring listeners.
        if (savedInstanceState == null) {
            drawerLayout = (DrawerLayout)root.findViewById(R.id.reader_list_fragment_drawer_layout);
            listView = (ListView)root.findViewById(R.id.reader_list_fragment_list_view);
            // Single choice lets setItemChecked highlight one row at a time.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            setupHeader();
            setupList();

            // For archive type 3 the ad waits for the chapter load when chapterList is still
            // empty.
            if (item.archiveType == 3) {
                loadItemsAndSetup(root);
            }
            else {
                if (!this.inAppUser) setupAdView(root);
            }

            setupDrawer();
            setupListeners();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (this.adView != null) this.adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad is paused and resumed along with the fragment.
        if (this.adView != null) this.adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) this.adView.resume();
    }


    /**
     * 広告のリソースを破棄します．
     */
    public final void releaseAd() {
        if (adView != null) {
            // The parent is read before destroy so it can be emptied afterwards; the listener is
            // cleared so no later click reaches the throttle.
            ViewGroup container = (ViewGroup)adView.getParent();
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
            container.removeAllViews();
        }
    }

    public void openDrawer() {
        // Closes the left drawer.
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // recreate ad
        final View root = this.getView();
        // The ad is rebuilt on the next layout pass, once the new size is known; the listener
        // removes itself so it runs once, and only an ad that already exists is recreated.
        ViewTreeObserver obs = root.getViewTreeObserver();
        obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!inAppUser) {
                        if (adView != null) setupAdView(root);
                    }
                }
            });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads store the host, which the code casts to ImgActivity throughout, so the
        // host must be one.
        this.activity = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = context;
    }

    public Boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    /**
     * Scans from items index 1, skipping the first row, and checks the first row whose range from
     * row.index up to row.index + row.total holds the page: index 10 with total 5 covers pages 10
     * to 14, so page 12 checks it. With no match the checked row stays as it was.
     */
    private void checkItemForPage(int index) {
        for (int i = 1; i < items.size(); i++) {
            RowLabel row = (RowLabel) items.get(i);
            if (row.index <= index && index < row.index + row.total) {
                listView.setItemChecked(i + listView.getHeaderViewsCount(), true);
                break;
            }
        }
    }

    public void updateProgress(SettingsStore setting, boolean isRightToLeft, int position, int index, int pageCount) {
        // setChecked fires the switch listener when the state differs, which stores it and reloads
        // the rows.
        switchView.setChecked(setting.getImgSlideChapter());
        int progress = FileUtils.getProgressPercent(index, pageCount);

        // Right-to-left keeps the bar unrotated; left-to-right turns it 180 degrees so it fills
        // from the other side.
        if (isRightToLeft) {
            if (progressBar.getRotation() != 0.0F) {
                progressBar.setRotation(0.0F);
            }
        } else {
            if (progressBar.getRotation() != 180.0F) {
                progressBar.setRotation(180.0F);
            }
        }

        // The page text is 1-based: index 4 of 20 pages shows 5 / 20.
        pageText.setText((index + 1) + " / " + pageCount);
        progressBar.setProgress(progress);
        percentText.setText(progress + " %");

        currentPosition = position;
        currentIndex = index;

        if (switchChecked && position < 1) {
            listView.setItemChecked(listView.getHeaderViewsCount(), true);
        } else {
            checkItemForPage(index);
        }

        // Opening in code works despite the locked-closed mode, which only blocks user gestures.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.analytics = FirebaseAnalytics.getInstance (this.getContext());
        this.item = (ComicItem) getArguments().getParcelable("ListDirItem");
        this.inAppUser = getArguments().getBoolean("is_inapp_user");
    }

    /**
     * Renders RowLabel rows from the list it shares with the fragment; getItem returns the
     * position, not the row, so the fragment reads rows from items directly.
     */
    private class ImageListAdapter extends BaseAdapter {

        ArrayList items;

        ImageListAdapter(ArrayList items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.reader_list_fragment_row, null);



                // On API 28 only, the row icon draws with a software layer.
                if (Build.VERSION.SDK_INT == 28) {
                	
                	convertView.findViewById(R.id.reader_list_fragment_row_icon).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            RowLabel labelData = (RowLabel)items.get(position);
            if (labelData != null) {
                ImageView icon = (ImageView)convertView.findViewById(R.id.reader_list_fragment_row_icon);
                TextView subtitle = (TextView)convertView.findViewById(R.id.reader_list_fragment_row_subtitle);
                TextView text = (TextView)convertView.findViewById(R.id.reader_list_fragment_row_text);

                icon.setImageResource(labelData.iconRes);
                subtitle.setText(labelData.subtitle);
                text.setText(labelData.text);

                // Archive types 1, 2 and 4 get a centered icon at least 32 dp square and a bold
                // subtitle.
                if (item.archiveType == 1 ||
                        item.archiveType == 2 ||
                        item.archiveType == 4) {
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    icon.setMinimumWidth(FileUtils.dpToPx(activity, 32));
                    icon.setMinimumHeight(FileUtils.dpToPx(activity, 32));
                }

                if ((item.archiveType == 1 ||
                        item.archiveType == 2 ||
                        item.archiveType == 4 )) {
                    subtitle.setTypeface(null, Typeface.BOLD);
                }
                else if( item.archiveType == 3 ){
                    if (labelData.color == 0) {
                        subtitle.setTypeface(null, Typeface.BOLD);
                    }
                    else {
                        subtitle.setTypeface(null, Typeface.NORMAL);
                    }
                    int offsetX = FileUtils.dpToPx(activity, 14) * (labelData.color + 1);
                    subtitle.setPadding(offsetX, 0, 0, 0);
                }

            }

            return convertView;
        }

    }

}

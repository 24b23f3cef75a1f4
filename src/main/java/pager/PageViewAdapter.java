package pager;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

/**
 * The reader's page adapter, whichever container shows the pages: a PagerAdapter for the view
 * pager or a RecyclerView adapter for the recycler. Each answers null for the other kind.
 */
public interface PageViewAdapter {

    PagerAdapter getAdapter();

    RecyclerView.Adapter getItemRecycler();

    void setPageUrls(String[] urls);

    /** Pages are loaded into their views only while this is set. */
    void setLooping(boolean looping);

    void loadPage(String uri, ImageView view);

    /** Reloads the pages whose load key changed, without rebuilding them. */
    void refreshAll();

    /** Rebuilds every page. */
    void notifyDataSetChanged();

    /** Moves from the page at position to the page at target. */
    void onPageScrolled(int position, int target);

    /** A page to move to when the pages are next rebuilt, 0 for none. */
    int getCurrentPage();

    void setCurrentPage(int page);

    /** Set while the pages wait to be regrouped and rebuilt. */
    boolean isPaused();

    void setPaused(boolean paused);
}

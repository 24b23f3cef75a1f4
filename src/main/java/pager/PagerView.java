package pager;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.shockwave.pdfium.PdfDocument;
import com.veltazo.widget.ImageRecyclerView;
import com.veltazo.widget.ImageViewPager;

/**
 * The reader's page container: an ImageViewPager for paged reading or an ImageRecyclerView for
 * continuous reading. Both are Views, so the View members the reader calls are declared here and
 * answered by the View itself.
 */
public interface PagerView {

    View getView();

    /** This container as a ViewPager, or null when it is the recycler. */
    ImageViewPager getViewPager();

    /** This container as a RecyclerView, or null when it is the view pager. */
    ImageRecyclerView getViewRecycler();

    int getCurrentItem();

    /** How far the current page is scrolled, as a fraction of its width. */
    float getCurrentItemOffset();

    /** Moves to a page, restoring its scroll offset where the container scrolls within pages. */
    void setCurrentItem(int position, float offset);

    default void setPosition(int position, float offset) {
        setCurrentItem(position, offset);
    }

    /** Drops the adapter the container holds. */
    void clearAdapter();

    /** Each container takes the adapter of its own kind and ignores the other. */
    void setAdapter(PagerAdapter adapter);

    void setAdapter(RecyclerView.Adapter adapter);

    /** Document links are found by the page views of a view pager, not by the pager itself. */
    default boolean isOnLink(MotionEvent event) {
        return false;
    }

    default PdfDocument.Link getLinkAt(MotionEvent event) {
        return null;
    }

    <T extends View> T findViewWithTag(Object tag);

    int getWidth();

    int getHeight();

    int getMeasuredWidth();

    int getMeasuredHeight();

    int getPaddingLeft();

    int getPaddingRight();

    void setPadding(int left, int top, int right, int bottom);

    void setClipToPadding(boolean clipToPadding);

    void setBackgroundColor(int color);

    float getRotation();

    void setRotation(float rotation);

    boolean post(Runnable action);

    boolean postDelayed(Runnable action, long delayMillis);
}

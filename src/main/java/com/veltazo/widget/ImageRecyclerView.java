/*
 * A zoomable RecyclerView that stands in for the reader's pager through PagerView: it keeps the
 * current position and a fractional offset, and it maps reading direction onto either a two-column
 * grid or a horizontal list. Rotation flips that direction instead of rotating the view. Scroll
 * helpers negate x in reversed horizontal layouts, so callers need not know the direction. It
 * takes every touch from its children, feeds the gesture detector, and answers link queries by
 * mapping screen points through the zoom matrix into the page view underneath. Casts to
 * LinearLayoutManager hold for both managers, since GridLayoutManager extends it.
 */
package com.veltazo.widget;

import app.dialog.ZoomRecyclerView;
import app.archive.FileUtils;
import app.pdf.TileDrawable;

import pager.GestureTarget;
import pager.PagerView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.shockwave.pdfium.PdfDocument;

public class ImageRecyclerView extends ZoomRecyclerView implements PagerView, GestureTarget {

    GestureDetector gestureDetector;
    /**
     * Position from the last setCurrentItem, returned by getCurrentItem while nothing is laid out.
     */
    private int savedItem = 0;

    public ImageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setItemAnimator(null);
    }



    // Converts screen coordinates to content coordinates by reversing
    // the current zoom scale and pan offset.
    private MotionEvent toContentEvent(MotionEvent event) {
        Matrix m = getScaleMatrix();
        float[] values = new float[9];
        m.getValues(values);
        float panX = values[Matrix.MTRANS_X];
        float panY = values[Matrix.MTRANS_Y];
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        // Example: pan 100 and scale 2 put screen x 300 at content x 100; the clone leaves the
        // caller's event untouched.
        float contentX = (event.getX() - panX) / scaleX;
        float contentY = (event.getY() - panY) / scaleY;

        MotionEvent clone = MotionEvent.obtain(event);
        clone.setLocation(contentX, contentY);
        return clone;
    }

    @Override
    public void onScaleChanged(float scaleFactor) {
        // Past 1.15, every item is rebound as a partial change carrying payload 4 rather than as a
        // full rebind.
        if(1.15f < scaleFactor)
            getAdapter().notifyItemRangeChanged(0, getAdapter().getItemCount(), 4);
    }

    /** Rebinds every page, as after the reading direction changed; in the pager direction it holds none. */
    public void notifyDataChanged() {
        if (getAdapter() != null) getAdapter().notifyDataSetChanged();
    }

    /**
     * Translates an item direction into a view scroll: vertical layouts, including the grid, check
     * vertically, and reversed horizontal ones negate, so direction 1 checks
     * canScrollHorizontally(-1).
     */
    public boolean canScrollItems(int direction) {
        final LinearLayoutManager layout = (LinearLayoutManager)getLayoutManager();
        if(layout.getOrientation() == RecyclerView.VERTICAL) return canScrollVertically(direction);
        if(!layout.getReverseLayout()) return canScrollHorizontally(direction);
        return canScrollHorizontally(-direction);
    }

    public void scrollByLayout(int x, int y) {
        final LinearLayoutManager layout = (LinearLayoutManager)getLayoutManager();
        // Negating x keeps a given sign moving through the items the same way in reversed and
        // normal horizontal layouts.
        if(layout.getOrientation() == RecyclerView.HORIZONTAL && layout.getReverseLayout()) x *= -1;
        super.scrollBy(x, y);
    }

    public void addSpacing() {
        // The count check keeps repeated calls from stacking gaps; the gap is 1 dp.
        if(getItemDecorationCount() == 0)
            addItemDecoration(new SpacingItemDecoration(FileUtils.dpToPx(getContext(), 1)));
    }

    public void smoothScrollByLayout(int x, int y) {
        final LinearLayoutManager layout = (LinearLayoutManager)getLayoutManager();
        if(layout.getOrientation() == RecyclerView.HORIZONTAL && layout.getReverseLayout()) x *= -1;
        super.smoothScrollBy(x, y);
    }

    @Override
    public void clearAdapter() {
        // Goes to the RecyclerView adapter setter; the PagerAdapter overload in this class ignores
        // its argument.
        super.setAdapter(null);
    }

    /**
     * offset is a fraction of the item's width, so after the jump a posted step scrolls down by
     * width × offset. If the item is shorter than that, its height grows to the distance plus 10
     * px and the scroll waits for another post; e.g. width 1000 and offset 1.5 give 1500, so a
     * 1400 px item becomes 1510.
     */
    @Override
    public void setCurrentItem(final int position, final float offset) {
        savedItem = position;
        final LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
        layoutManager.scrollToPositionWithOffset(position, 0);
        if(offset > 0) {
            final ImageRecyclerView owner = this;
            post(new Runnable() {
                @Override
                public void run() {
                    final View view = layoutManager.findViewByPosition(position);
                    if (view == null) return;
                    final int offsetPx = (int) (view.getWidth() * offset);
                    if (view.getHeight() < offsetPx) {
                        final ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.height = offsetPx + 10;
                        view.setLayoutParams(params);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                owner.getViewRecycler().scrollBy(0, offsetPx);
                            }
                        });
                        return;
                    }
                    owner.getViewRecycler().scrollBy(0, offsetPx);
                }
            });
        }
    }

    @Override
    public PdfDocument.Link getLinkAt(MotionEvent event) {
        event = toContentEvent(event);  // screen → content space
        final float x = event.getX();
        final float y = event.getY();
        final View child = findChildViewUnder(x, y);
        if(child == null) return null;
        // Subtracting the child's edges turns content coordinates into coordinates inside that
        // page, which is what the drawable tests against.
        final float childX = x - child.getLeft();
        final float childY = y - child.getTop();
        final ImageView view = child.findViewById(2131296611);
        final TileDrawable drawable = (TileDrawable)view.getDrawable();
        return drawable.getLinkAt(childX, childY);
    }

    @Override
    public boolean isOnLink(MotionEvent event) {
        event = toContentEvent(event);
        final float x = event.getX();
        final float y = event.getY();
        final View child = findChildViewUnder(x, y);
        if(child == null) return false;
        final float childX = x - child.getLeft();
        final float childY = y - child.getTop();
        final ImageView view = child.findViewById(2131296611);
        // Only a document's pages carry links; an image page's drawable is a plain bitmap.
        if(!(view.getDrawable() instanceof TileDrawable)) return false;
        final TileDrawable drawable = (TileDrawable) view.getDrawable();
        return drawable.isOnLink(childX, childY);
    }

    @Override
    public int getCurrentItem() {
        final LinearLayoutManager layout = (LinearLayoutManager)getLayoutManager();
        int activeItem;
        // Before layout nothing is visible, so the saved position answers. At the end of the list
        // the last visible item counts, so the final page is reported once scrolling stops.
        if(layout.findFirstVisibleItemPosition() == RecyclerView.NO_POSITION) activeItem = savedItem;
        else if(canScrollItems(1)) activeItem = layout.findFirstVisibleItemPosition();
        else activeItem = layout.findLastVisibleItemPosition();
        return activeItem;
    }

    @Override
    public float getCurrentItemOffset() {
        final int position = getCurrentItem();
        final LinearLayoutManager layout = (LinearLayoutManager) getLayoutManager();
        // Only vertical layouts report an offset: how far the item's top sits above the list's
        // top, in item widths, matching setCurrentItem; e.g. a decorated top of −500 with width
        // 1000 gives 0.5.
        if (layout.getOrientation() != RecyclerView.HORIZONTAL) {
            final View view = layout.findViewByPosition(position);
            if (view == null) return 0f;
            return (float) (layout.getDecoratedTop(view) * -1) / (float) view.getWidth();
        }
        else return 0f;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * This view serves as its own recycler, so callers get null for the pager.
     */
    @Override
    public ImageViewPager getViewPager() {
        return null;
    }

    @Override
    public ImageRecyclerView getViewRecycler() {
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Calling super keeps RecyclerView's gesture tracking in step, and returning true routes
        // every event to onTouchEvent instead of the children.
        super.onInterceptTouchEvent(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first; its result does not affect the return value.
        if(gestureDetector != null)
            gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {}

    @Override
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setOrientation(int orientation) {
        // 1 gives a two-column vertical grid and 0 a horizontal list; any other value leaves no
        // layout manager.
        setLayoutManager(null);

        if(orientation == 1) {
            setLayoutManager(new RotatableGridLayoutManager(getContext(), 2));
        }

        if(orientation == 0) {
            setLayoutManager(new RotatableLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * super is not called, so the view's own rotation is unchanged; rotation only mirrors the grid
     * to right-to-left or reverses the list.
     */
    @Override
    public void setRotation(float rotation) {
        if(getLayoutManager() instanceof RotatableGridLayoutManager) {
            final RotatableGridLayoutManager layout = (RotatableGridLayoutManager)getLayoutManager();
            if(rotation == 0f) {
                layout.setRotated(false);
            }
            else {
                layout.setRotated(true);
            }
        }
        if(getLayoutManager() instanceof RotatableLinearLayoutManager) {
            final RotatableLinearLayoutManager layout = (RotatableLinearLayoutManager)getLayoutManager();
            if(rotation == 0f) layout.setReverseLayout(false);
            else layout.setReverseLayout(true);
        }
    }

    /**
     * Grid whose columns run right to left while rotated; it lays out an extra screen height past
     * the end and none before, so the next rows are ready.
     */
    private class RotatableGridLayoutManager extends GridLayoutManager implements LayoutStateListener {

        boolean rotated = false;

        public RotatableGridLayoutManager(Context context, int gridSize) {
            super(context, gridSize);
        }

        private void setRotated(boolean rotated) {
            this.rotated = rotated;
        }

        @Override
        protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace)
        {
            final int extraSpace = getMeasuredHeight();
            extraLayoutSpace[0] = 0;
            extraLayoutSpace[1] = extraSpace;
        }

        @Override
        public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {
            super.setSpanSizeLookup(spanSizeLookup);
        }

        @Override
        protected boolean isLayoutRTL() {
            return rotated;
        }
    }

    /**
     * Horizontal list that lays out one extra view width on the side where later items appear: the
     * right normally and the left when reversed, since the first array slot is the left side.
     */
    private class RotatableLinearLayoutManager extends LinearLayoutManager implements LayoutStateListener {

        public RotatableLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace)
        {
            final int extraSpace = getMeasuredWidth();
            if(!getReverseLayout()) {
                extraLayoutSpace[0] = 0;
                extraLayoutSpace[1] = extraSpace;
            }
            else {
                extraLayoutSpace[0] = extraSpace;
                extraLayoutSpace[1] = 0;
            }
        }

        /**
         * A list has no spans, so the lookup is dropped.
         */
        @Override
        public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {}
    }

    /**
     * Adds the gap after each item in reading order: to the right, to the left when reversed, or
     * below in vertical layouts such as the grid.
     */
    private class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        private SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager)ImageRecyclerView.this.getLayoutManager();

            if(layoutManager.getOrientation() == RecyclerView.HORIZONTAL) {
                if(!layoutManager.getReverseLayout())
                    outRect.right = spacing;
                else
                    outRect.left = spacing;
            }
            else outRect.bottom = spacing;
        }
    }

    /**
     * Lets callers pass a span lookup to either manager; only the grid uses it.
     */
    public interface LayoutStateListener {
        public void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup);
    }

}

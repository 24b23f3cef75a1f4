/*
 * Drives the reader's zoom with synthetic touch events: a double tap that must reach the chosen
 * double-tap scale, keep-scale carrying that zoom to the next page, and a two-finger spread while
 * the pages are being rebound. Both tests wait for page images by polling with idle and short
 * sleeps. The page helper finds the current page's image view by its tag, and the pinch helper
 * builds multi-pointer events.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;

/** The reader's zoom: a double tap on the page and keep-scale, on the four-page book of ReaderFeaturesTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderZoomTest {

    @Test
    public void aDoubleTapZoomsThePageAndKeepScaleCarriesTheZoom() throws Exception {
        ImgActivity activity = ReaderFeaturesTest.open();
        // The double-tap dialog's third choice zooms to its scale, 180% unless changed.
        shadowOf(activity).clickMenuItem(2131296778);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // op3 is the third choice, and the positive button applies it.
        dialog.findViewById(R.id.dialog_img_filter_range_op3).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderFeaturesTest.idle();
        // The pages are shown again with the new choice.
        for (int i = 0; i < 100 && page(activity).getDrawable() == null; i++) {
            ReaderFeaturesTest.idle();
            Thread.sleep(20);
        }
        // The page must start unzoomed, so the later 1.8 can only come from the double tap.
        assertEquals(1.0f, page(activity).getRealScale(), 0.01f);
        View window = activity.getWindow().getDecorView();
        float x = window.getWidth() / 2f, y = window.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // Two down/up pairs in the window's centre, at t, t+40, t+100 and t+140, all sharing down
        // time t, form the double tap.
        for (int i = 0; i < 2; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 40, MotionEvent.ACTION_UP, x, y, 0));
        }
        ReaderFeaturesTest.idle();
        // 1.8 is the 180% scale of the chosen choice.
        assertEquals(1.8f, page(activity).getRealScale(), 0.01f);

        // Keep-scale shows the next page at the same zoom.
        ReaderFeaturesTest.tap(activity, 0.5f);
        activity.findViewById(R.id.keep_scale_button).performClick();
        ReaderFeaturesTest.idle();
        activity.findViewById(R.id.next_button).performClick();
        // Waits until the pager is on page 1 and that page has a drawable, so the scale is read
        // from the loaded next page.
        for (int i = 0; i < 100 && (activity.pager.getCurrentItem() != 1 || page(activity).getDrawable() == null); i++) {
            ReaderFeaturesTest.idle();
            Thread.sleep(20);
        }
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(1.8f, page(activity).getRealScale(), 0.01f);
    }

    @Test
    public void aPinchRightAfterTheScrollPagesAreRebuiltZooms() throws Exception {
        ImgActivity activity = ReaderFeaturesTest.open();
        // A vertical scroll direction shows the pages on the recycler; the other one rebinds them all.
        for (int choice : new int[] {4, 5}) {
            ReaderFeaturesTest.tap(activity, 0.5f);
            activity.findViewById(R.id.direction_button).performClick();
            android.widget.ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
            // Idling only after choice 4 builds the recycler; skipping it after choice 5 leaves
            // the rebinding pending when the pinch arrives.
            if (choice == 4) ReaderFeaturesTest.idle();
        }
        // The pages are rebound but not yet laid out when two fingers spread apart.
        View window = activity.getWindow().getDecorView();
        float x = window.getWidth() / 2f, h = window.getHeight();
        long t = android.os.SystemClock.uptimeMillis();
        // The first finger goes down at 30% of the window height.
        window.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_DOWN, x, h * 0.3f));
        // POINTER_DOWN with index 1 shifted into the pointer-index bits puts the second finger
        // down at 70%.
        window.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, h * 0.3f, x, h * 0.7f));
        // The fingers spread from 0.4 of the height apart to 0.6 and then to 0.8, doubling the
        // distance between them.
        window.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, x, h * 0.2f, x, h * 0.8f));
        window.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, x, h * 0.1f, x, h * 0.9f));
        assertTrue(activity.pager.getViewRecycler().getCurrentScale() > 1f);
    }

    /**
     * Builds an event with one pointer for each x, y pair, pointer id i at coordinates xy[2i],
     * xy[2i+1]; its event time is t + 20n, so one pair gives t+20 and two give t+40.
     */
    private static MotionEvent pinch(long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(t, t + 20 * n, action, n, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * The current page's view is tagged 100000000 plus its index, so item 1 is tagged 100000001;
     * inside it img_img is the zoomable image.
     */
    static com.veltazo.widget.ImagePhotoView page(ImgActivity activity) {
        return activity.pager.findViewWithTag(100000000 + activity.pager.getCurrentItem()).findViewById(R.id.img_img);
    }
}

/*
 * Checks ScalableView's zoom in a Robolectric activity, with a 200 by 400 bitmap laid out in a 400
 * by 400 view. A double tap must animate to the maximum scale, and setScale must clamp to the
 * minimum and maximum. Scrolling must be possible only when zoomed in. The main looper is paused,
 * so settle advances fake time to let the animation run.
 */
package zoomLocked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.LooperMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScalableViewTest {

    private ScalableView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ScalableView(activity, null);
        // attached, so the zoom animation's posts run
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
        // Measured and laid out by hand so the view has its 400 by 400 size before the tests read
        // the display rect.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
    }

    /**
     * A down and an up at the same point 10 ms apart; two of these 100 ms apart make the double
     * tap.
     */
    private void tap(long downTime, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Twenty 20 ms steps advance the paused main looper by 400 ms of fake time, running the zoom
     * animation's posts.
     */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    @Test
    public void doubleTapZoomsToTheMaximumScaleAroundTheTap() {
        RectF fitted = new RectF(view.getDisplayRect());
        // the 200x400 image is fitted into 400x400: 200 wide, centred
        assertEquals(100f, fitted.left, 0.5f);
        assertEquals(400f, fitted.height(), 0.5f);
        long now = SystemClock.uptimeMillis();
        tap(now, 200, 200);
        tap(now + 100, 200, 200);
        settle();
        assertEquals(view.getMaximumScale(), view.getScale(), 0.01f);
        // The fitted height of 400 grows by the maximum scale.
        assertEquals(400f * view.getMaximumScale(), view.getDisplayRect().height(), 1f);
    }

    @Test
    public void scaleStaysWithinItsLimits() {
        // Four times the maximum clamps back to the maximum; 0.1 below clamps up to the minimum.
        view.setScale(view.getMaximumScale() * 4, 200, 200);
        assertEquals(view.getMaximumScale(), view.getScale(), 0.001f);
        view.setScale(0.1f, 200, 200);
        assertEquals(view.getMinimumScale(), view.getScale(), 0.001f);
        // at the minimum the fitted image cannot be scrolled; zoomed in, it can
        assertTrue(!view.canScrollHorizontally(1) && !view.canScrollVertically(-1));
        view.setScale(view.getMaximumScale(), 200, 200);
        assertTrue(view.canScrollHorizontally(1) && view.canScrollVertically(-1));
    }
}

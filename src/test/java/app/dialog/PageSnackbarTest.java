/*
 * Tests a page snackbar attached to a given FrameLayout. One made with -2 is still attached after
 * ten seconds and holds three clickable children. One made with -1 removes itself once SHORT_MS
 * has passed. Each test builds a new activity whose content is a bare FrameLayout, then advances
 * the paused main looper by set durations to see whether the bar's view is still in the frame.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PageSnackbarTest {

    /**
     * The frame becomes the activity's content, so the bar's view joins a live view hierarchy.
     */
    private FrameLayout frame() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        return frame;
    }

    @Test
    public void jumpBarStaysUntilClosedAndItsActionJumps() {
        FrameLayout frame = frame();
        // There is one counter per listener: slots 0 and 1 for the two buttons, slot 2 for the
        // action.
        final int[] clicks = new int[3];
        PageSnackbar bar = PageSnackbar.make(frame, -2);
        bar.setButtons(v -> clicks[0]++, v -> clicks[1]++);
        bar.setAction("P. 12", v -> clicks[2]++);
        bar.show();
        assertSame(frame, bar.getView().getParent());
        // Ten seconds of looper time pass and the bar is still in the frame, so -2 sets no timeout
        // that short.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertSame(frame, bar.getView().getParent());
        ViewGroup row = (ViewGroup) bar.getView();
        // The children are expected in this order: child 1 fires the second button's listener,
        // child 2 fires the action's.
        assertEquals(3, row.getChildCount());
        row.getChildAt(2).performClick();
        row.getChildAt(1).performClick();
        assertEquals(1, clicks[2]);
        assertEquals(1, clicks[1]);
        bar.dismiss();
        // Dismiss takes the view out at once, with no looper step, and leaves the frame empty.
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void shortBarClosesByItself() {
        FrameLayout frame = frame();
        PageSnackbar bar = PageSnackbar.make(frame, -1);
        bar.setLinkAction("https://example.org/a", v -> { });
        bar.show();
        // Stopping 100 ms short of SHORT_MS leaves the bar attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PageSnackbar.SHORT_MS - 100));
        assertTrue(bar.getView().getParent() == frame);
        // Another 200 ms carries the clock 100 ms past SHORT_MS, so the bar has removed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, frame.getChildCount());
    }
}

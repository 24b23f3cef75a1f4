/*
 * Checks that NetworkHelper.prepare, run on a thread that has prepared its own Looper, quits that
 * looper so the thread finishes.
 */
package util;

import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import app.prefs.ComicItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NetworkHelperTest {

    /** The reader's load thread joins the preparing thread: prepare must end its looper. */
    @Test
    public void prepareEndsTheLooperItRunsOn() throws InterruptedException {
        final ComicItem item = new ComicItem();
        item.source = 1;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                new NetworkHelper().prepare(null, null, item, new Handler());
                // loop blocks until the looper quits, so the thread can end only if prepare, or
                // something it posts, quits it.
                Looper.loop();
            }
        });
        thread.start();
        // join returns after at most five seconds whether or not the thread ended; the assert
        // below tells which.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}

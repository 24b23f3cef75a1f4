/*
 * Checks that TaskExecutor runs every queued task and then calls onComplete on the main looper
 * thread, after all of the tasks have run.
 */
package app.prefs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void runPendingRunsEveryTaskThenCompletesOnTheMainLooper() throws Exception {
        AtomicInteger done = new AtomicInteger();
        CountDownLatch posted = new CountDownLatch(1);
        // One-element arrays let the anonymous subclass record what it saw, since the locals it
        // captures must be effectively final.
        int[] seenAtComplete = {-1};
        Thread[] completeThread = {null};
        TaskExecutor executor = new TaskExecutor(3) {
            @Override
            public void onComplete() {
                seenAtComplete[0] = done.get();
                completeThread[0] = Thread.currentThread();
            }
        };
        for (int i = 0; i < 5; i++) {
            executor.addPending(done::incrementAndGet);
        }
        executor.addPending(posted::countDown);
        executor.runPending();

        // The latch only shows that its own task ran; onComplete arrives on the main looper, so
        // the loop below keeps idling that looper for up to five seconds until it has run.
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        while (completeThread[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A count of five means onComplete saw every increment, so it ran after all five counting
        // tasks.
        assertEquals(5, seenAtComplete[0]);
        assertEquals(Looper.getMainLooper().getThread(), completeThread[0]);
    }
}

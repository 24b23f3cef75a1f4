/*
 * Runs Runnables on low-priority daemon threads and reports back on the Android main thread. Tasks
 * queued with addPending start together in runPending, which waits for all of them off the
 * caller's thread, then shuts the executor down and posts onComplete to the main looper. After
 * that shutdown, execute() is rejected.
 */
package app.prefs2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class TaskExecutor {
    private ExecutorService executor = null;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    private List pending = new ArrayList();

    public TaskExecutor(int poolSize) {

        ThreadFactory factory;

        // A poolSize of 1, 0 or below gets a single-thread executor; 2 or more gets a fixed pool
        // of that many threads.
        if (poolSize < 2) {
            factory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Daemon threads do not keep the JVM from exiting, and minimum priority
                    // favours other threads.
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            };
            this.executor = Executors.newSingleThreadExecutor(factory);
        } else {
            factory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            };
            this.executor = Executors.newFixedThreadPool(poolSize, factory);
        }
    }

    public interface Callback {
        void onDone(); // for completion
    }

    public abstract void onComplete();

    public final void addPending(Runnable task) {
        pending.add(task);
    }

    protected final void shutdown(boolean now) {
        if (now) {
            // shutdownNow interrupts running tasks and drops queued ones; shutdown lets both
            // finish but accepts nothing new.
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }
    }

    public final void runPending() { // call after configuring instance

        //  Wrap all Runnables as Callables
        List<Callable<Void>> tasks = new ArrayList<>();
        for (Object obj : pending) {
            Runnable r = (Runnable) obj;
            tasks.add(Executors.callable(r, null));
        }

        // invokeAll blocks until every task ends, so it runs on its own thread to keep the caller
        // free.
        new Thread(() -> {
            try {
                // A task's exception is held in its Future and not rethrown here, so one failing
                // task stops neither the others nor onComplete.
                executor.invokeAll(tasks);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                executor.shutdown();
                mainHandler.post(() -> onComplete());
            }
        }).start();
    }

    public final void execute(final Runnable bgTask) {
        executor.execute(bgTask);
    }

    public final void postToMain(final Runnable uiTask) {
        mainHandler.post(uiTask);
    }
}

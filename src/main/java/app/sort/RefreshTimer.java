package app.sort;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends message 0 to the handler at a fixed period between start and stop, so a list redraws
 * while its thumbnails are still being made.
 */
public class RefreshTimer {

    static final long PERIOD_MS = 3000;

    final Handler target;
    final Handler ticker = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            target.sendEmptyMessage(0);
            ticker.postDelayed(this, PERIOD_MS);
        }
    };

    public RefreshTimer(Context context, Handler target) {
        this.target = target;
    }

    public void start() {
        ticker.removeCallbacks(tick);
        ticker.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        ticker.removeCallbacks(tick);
    }
}

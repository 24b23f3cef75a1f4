/*
 * Wall-clock idle timer: construction and touch() set the stamp from which isExpired() measures
 * elapsed milliseconds.
 */
package app.prefs2;

public class ExpiryTimer {
    private long lastTouch;
    private final int timeoutSeconds;

    public ExpiryTimer(int seconds) {
        // Timeouts under 40 seconds are raised to 40, so new ExpiryTimer(10) expires after 40000
        // ms.
        timeoutSeconds = seconds < seconds_default ? seconds_default : seconds;
        lastTouch = System.currentTimeMillis();
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - lastTouch > timeoutSeconds * 1000;
    }

    public void touch() {
        lastTouch = System.currentTimeMillis();
    }

    static final int seconds_default = 40;
}

/*
 * Callbacks for a scan: range progress, cancellation polling, step and finish reports.
 */
package app.rar;

public interface ScanListener {
    void onStep(int current, int size);

    void onRange(long current, long size);

    boolean isCancelled();

    void onFinish(boolean ok);
}

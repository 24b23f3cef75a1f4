/*
 * Handles PasswordOpenTask's outcome on the main thread. A failed open shows a toast and reports
 * failure. A successful one reports success at once, except for sources 2, 5 and 3, which first go
 * through PdfHelper.promptPasswordIfNeeded and its cache check.
 */
package app.pdf;

import android.widget.Toast;
import com.veltazo.comicscreen.R;

class PasswordResultRunnable implements Runnable {
    final PasswordOpenTask passwordOpenTask;
    final boolean opened;

    PasswordResultRunnable(PasswordOpenTask passwordOpenTask, boolean opened) {
        this.passwordOpenTask = passwordOpenTask;
        this.opened = opened;
    }

    @Override
    public void run() {
        if (opened) {
            if (passwordOpenTask.comic.source == 2 || passwordOpenTask.comic.source == 5 || passwordOpenTask.comic.source == 3) {
                PdfHelper.promptPasswordIfNeeded(passwordOpenTask.activity, passwordOpenTask.comic, passwordOpenTask.callback);
            } else {
                passwordOpenTask.callback.onSuccess();
            }
        } else {
            Toast.makeText(passwordOpenTask.activity, R.string.pdf_open_failed, Toast.LENGTH_SHORT).show();
            passwordOpenTask.callback.onFailure();
        }
    }
}

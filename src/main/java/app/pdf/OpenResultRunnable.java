/*
 * Runs on the main thread with OpenTask's result: when the flag is false it starts the password
 * open at once, and when true it shows a ColorPickerDialog whose PasswordDialogCallback either
 * starts that open or reports failure.
 */
package app.pdf;

import app.archive.ColorPickerDialog;

class OpenResultRunnable implements Runnable {
    final OpenTask openTask;
    final boolean success;

    OpenResultRunnable(OpenTask openTask, boolean success) {
        this.openTask = openTask;
        this.success = success;
    }

    @Override
    public void run() {
        if (!success) {
            PdfHelper.openWithPasswordAsync(openTask.activity, openTask.comic, openTask.callback);
            return;
        }
        ColorPickerDialog.ConfirmListener listener = new PasswordDialogCallback(this);
        new ColorPickerDialog().show(openTask.activity, openTask.comic, listener);
    }
}

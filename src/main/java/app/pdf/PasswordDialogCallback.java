/*
 * Dialog listener bound to one OpenResultRunnable: confirming reruns the password open on a new
 * thread for that runnable's activity, comic and callback, while cancelling reports
 * Callback.onFailure directly.
 */
package app.pdf;

import app.archive.ColorPickerDialog;

class PasswordDialogCallback implements ColorPickerDialog.ConfirmListener {
    final OpenResultRunnable openResultRunnable;

    PasswordDialogCallback(OpenResultRunnable openResultRunnable) {
        this.openResultRunnable = openResultRunnable;
    }

    @Override
    public void onConfirm() {
        PdfHelper.openWithPasswordAsync(openResultRunnable.openTask.activity, openResultRunnable.openTask.comic, openResultRunnable.openTask.callback);
    }

    @Override
    public void onCancel() {
        openResultRunnable.openTask.callback.onFailure();
    }
}

package app.archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks before the system's folder picker is opened for a storage volume.
 */
public class StoragePrompt {

    public interface Callback {
        void onConfirm(int which);
    }

    public void show(Activity activity, final Callback callback) {
        new AlertDialog.Builder(activity)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

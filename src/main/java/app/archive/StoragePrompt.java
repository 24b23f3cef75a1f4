package app.archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.veltazo.comicscreen.R;

/**
 * Explains that a storage volume must be opened once in the system's folder picker before its
 * books can be listed; the callback starts the picker.
 */
public class StoragePrompt {

	public interface Callback {
		void onConfirm(int which);
	}

	public void show(Activity activity, final Callback callback) {
		new AlertDialog.Builder(activity).setTitle(R.string.storage_access_title).setMessage(R.string.storage_access_message)
				.setPositiveButton(R.string.act_grant, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm(which);
					}
				})
				.setNegativeButton(R.string.act_later, null).show();
	}
}

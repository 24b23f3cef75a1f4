package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.veltazo.comicscreen.R;

/**
 * Asks before a book is downloaded from a server to be read.
 */
public class NetworkHelper {

	public interface ConfirmCallback {
		void onConfirm();

		void onCancel();
	}

	public void confirmDownload(Activity activity, final ConfirmCallback callback) {
		new AlertDialog.Builder(activity).setMessage(R.string.download_confirm).setCancelable(false)
				.setPositiveButton(R.string.act_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirm();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancel();
					}
				}).show();
	}
}

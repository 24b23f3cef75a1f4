package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import app.archive.SessionSource;
import app.prefs.ComicItem;
import app.prefs2.VolumeInfo;
import app.reader.AppContext;
import com.veltazo.comicscreen.R;
import net.socket.FtpClient;

import java.io.IOException;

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

	/**
	 * Runs on a thread of its own looper before the pages of a book are read: a book on an FTP
	 * server gets both connections logged on again when one has dropped. It ends by quitting
	 * that looper through handler, so the thread waiting on it goes on.
	 */
	public void prepare(Activity activity, SessionSource document, ComicItem item, final Handler handler) {
		if (item.source == 3) {
			AppContext context = AppContext.getInstance();
			// The shared FTP session is held: the list may be reading a cover over it.
			synchronized (context.getFtpClient()) {
				if (!isAlive(context.getFtpClient()) || !isAlive(context.getSecondaryFtpClient())) {
					context.resetSession();
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				handler.getLooper().quit();
			}
		});
	}

	private static boolean isAlive(FtpClient client) {
		try {
			return client.isConnected() && client.sendNoOp();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Logs the FTP connection on to the host last selected, with the given user and password, in
	 * its start folder. The network is used off the main thread.
	 */
	public void connect(Activity activity, final String user, final String password) {
		final VolumeInfo volume = AppContext.getInstance().getVolumeInfo();
		if (volume == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String host = volume.getPath();
				if (volume.getPort() > 0 && host.indexOf(':') < 0) host += ":" + volume.getPort();
				FtpClient client = AppContext.getInstance().getFtpClient();
				try {
					if (client.connect(host, user, password)) {
						client.changeWorkingDirectory(volume.getSuffix());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

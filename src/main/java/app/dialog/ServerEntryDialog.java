/*
 * Shows a dialog to add or rename a stored host entry; the path is shown read-only and only the
 * name can be edited. The action code decides what OK does: add a local entry (pageIndex 1), add a
 * remote entry (pageIndex 4), or clone the stored host and rewrite its label and filter. After
 * each save, the caller's handler receives message 0 after 300 ms.
 */
package app.dialog;

import com.veltazo.comicscreen.R;
import app.archive.HostConnectionDao;
import app.prefs2.Options;
import app.prefs2.VolumeInfo;
import app.reader.AppContext;
import app.reader.PageCache;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

public class ServerEntryDialog extends AlertDialog.Builder {
	private EditText nameInput;
	private EditText pathInput;

	public ServerEntryDialog(PageCache pageCache, final Context context, final int action, String title, String path, final int hostId, final Handler handler) {
		super(context);

		String trimmedPath = path;
		// Drops one trailing slash, so "/comics/" is shown as "/comics".
		if(path != null && path.endsWith("/")) {
			trimmedPath = path.substring(0, path.length() - 1);
		}

		setTitle(R.string.string_51);
		initFields(context, title, trimmedPath);
		setCancelable(true);
		setPositiveButton(R.string.string_48, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Codes 2 and 5 share the SMB update, and code 3 runs its update on a new thread.
				// Any other code saves nothing and sends no message.
				if(action == 1) {
					addLocalEntry(context);
					handler.sendEmptyMessageDelayed(0, 300L);
				} else if(action == 2) {
					updateSmbEntry(context, hostId);
					handler.sendEmptyMessageDelayed(0, 300L);
				} else if(action == 5) {
					updateSmbEntry(context, hostId);
					handler.sendEmptyMessageDelayed(0, 300L);
				} else if(action == 3) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							updateEntry(context, hostId);
							handler.sendEmptyMessageDelayed(0, 300L);
						}
					}).start();
				} else if(action == 4) {
					addRemoteEntry(context);
					handler.sendEmptyMessageDelayed(0, 300L);
				}
			}
		});
		setNegativeButton(R.string.string_36, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		Dialog dialog = create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	final void updateEntry(Context context, int hostId) {
		try {
			VolumeInfo volumeInfo = AppContext.getInstance().getVolumeInfo();
			HostConnectionDao dao = HostConnectionDao.open(context, false);
			// Works on a clone, so the stored object is unchanged until insertHost writes it.
			Options options = dao.getHost(hostId).clone();
			options.label = nameInput.getText().toString();
			String suffix = volumeInfo.getSuffix();
			String text = pathInput.getText().toString();
			// The filter is the path with the volume suffix removed: "/vol/comics" with suffix
			// "/vol" gives "/comics". A suffix of "/" keeps the text whole. replaceFirst reads the
			// suffix as a regular expression.
			if(suffix.equals("/")) {
				options.filter = text;
			} else {
				options.filter = text.replaceFirst(suffix, "");
			}
			dao.insertHost(options);
			dao.close();
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	final void addLocalEntry(Context context) {
		Options options = new Options();
		options.pageIndex = 1;
		options.label = nameInput.getText().toString();
		options.tag = pathInput.getText().toString();
		// New entries start with an empty filter, and the path goes into tag.
		options.filter = "";
		HostConnectionDao dao = HostConnectionDao.open(context, true);
		dao.insertHost(options);
		dao.close();
	}

	final void addRemoteEntry(Context context) {
		Options options = new Options();
		options.pageIndex = 4;
		options.label = nameInput.getText().toString();
		options.tag = pathInput.getText().toString();
		options.filter = "";
		HostConnectionDao dao = HostConnectionDao.open(context, true);
		dao.insertHost(options);
		dao.close();
	}

	final void updateSmbEntry(Context context, int hostId) {
		try {
			HostConnectionDao dao = HostConnectionDao.open(context, false);
			Options options = dao.getHost(hostId).clone();
			options.label = nameInput.getText().toString();
			String tag = "smb://" + options.tag;
			options.filter = pathInput.getText().toString().replaceFirst(tag, "");
			dao.insertHost(options);
			dao.close();
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	private void initFields(Context context, String title, String path) {
		View inflate = View.inflate(context, R.layout.server_entry, null);
		nameInput = (EditText) inflate.findViewById(R.id.et_label);
		pathInput = (EditText) inflate.findViewById(R.id.et_host);
		nameInput.setText(title);
		pathInput.setText(path);
		// The path is disabled so only the name can change; the path text is read back as it was
		// given.
		pathInput.setEnabled(false);
		setView(inflate);
	}
}

/*
 * Builds the dialog for adding or editing an SMB share entry that holds a name, host, user and
 * password. setupDialog must run first, because it creates and shows the AlertDialog so that
 * getButton returns the buttons the later setup steps rewire. Save checks the entry on a new
 * thread by listing the share root through a protocol chosen by pageIndex. On success it writes
 * through HostConnectionDao, signals the handler and dismisses; on failure it shows a shaking
 * error. Text watchers keep Save enabled only while name and host are both filled in.
 */
package app.dialog;

import com.veltazo.comicscreen.R;
import app.archive.HostConnectionDao;
import app.prefs2.Options;
import app.reader.AppContext;

import jcifs.smb.SmbFile;

import jcifs.CIFSContext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SmbEditDialog extends AlertDialog.Builder {
	private EditText nameField;
	private EditText hostField;
	private EditText userField;
	private EditText passwordField;
	private ProgressBar progressBar;
	private TextView statusText;
	private Button positiveButton;
	private Button deleteButton;
	/**
	 * The shown dialog, created in setupDialog. The button setup and the save callbacks use it.
	 */
	private AlertDialog dialog;

	/**
	 * Both callbacks run on the checking thread, not the main thread.
	 */
	public interface ShareCheckCallback {
		void onValid();
		void onInvalid(String msg);
	}

	public SmbEditDialog(Activity context, String title, int action, Handler handler) {
		super(context);
		setupDialog(context, title);
		setupAddButtons(context, action, handler);
		bindTextWatchers(context, handler);
	}

	public SmbEditDialog(Activity context, String title, int action, Options options, Handler handler) {
		super(context);
		setupDialog(context, title);

		nameField.setText(options.label);
		hostField.setText(options.tag);
		// The user name is kept in lastError and the password in sourceId.
		userField.setText(options.lastError);
		passwordField.setText(options.sourceId);

		// Watchers are bound after the fields are filled, so loading the values does not enable
		// Save. It stays disabled until the user edits a field.
		setupEditButtons(context, options, handler);
		bindTextWatchers(context, handler);
	}

	private void checkShareExists(Options options, ShareCheckCallback callback) {
		CIFSContext smb1Context = null;
		SmbFile share = null;
		try {
			String shareUrl = "smb://" + options.tag + "/";
			smb1Context = AppContext.getInstance().createSmb1Context(options);
			share = new SmbFile(shareUrl, smb1Context);
			// A share counts as valid only when its root lists at least one entry. An empty root
			// reports onInvalid with an empty message, so only the generic error line shows.
			if(share.listFiles().length > 0) {
				callback.onValid();
			} else {
				callback.onInvalid("");
			}
		} catch(Exception e) {
			// Any failure while building the context or listing the root is reported with the
			// exception's message.
			callback.onInvalid(e.getMessage());
		} finally {
			closeQuietly(share, smb1Context);
		}
	}

	/**
	 * Closes the share first, then the context. Errors are swallowed so cleanup cannot replace the
	 * result already sent to the callback.
	 */
	private static void closeQuietly(SmbFile share, CIFSContext context) {
		try {
			if(share != null) {
				share.close();
			}
		} catch(Exception e) {
		}
		try {
			if(context != null) {
				context.close();
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Same check as checkShareExists, but through the context from createSmb2Context.
	 */
	private void checkSmbjShareExists(Options options, ShareCheckCallback callback) {
		CIFSContext smb2Context = null;
		SmbFile share = null;
		try {
			String shareUrl = "smb://" + options.tag + "/";
			smb2Context = AppContext.getInstance().createSmb2Context(options);
			share = new SmbFile(shareUrl, smb2Context);
			if(share.listFiles().length > 0) {
				callback.onValid();
			} else {
				callback.onInvalid("");
			}
		} catch(Exception e) {
			callback.onInvalid(e.getMessage());
		} finally {
			closeQuietly(share, smb2Context);
		}
	}

	private void updateConfirmState() {
		// User and password may be empty. The status message is hidden once both required fields
		// are filled, and is left as it is when Save is disabled.
		if(!nameField.getText().toString().isEmpty() && !hostField.getText().toString().isEmpty()) {
			positiveButton.setEnabled(true);
			statusText.setVisibility(View.INVISIBLE);
		} else {
			positiveButton.setEnabled(false);
		}
	}

	private void submitNewEntry(final Activity context, final Handler handler, final Options options) {
		final ShareCheckCallback callback = new ShareCheckCallback() {
			@Override
			public void onValid() {
				HostConnectionDao dao = HostConnectionDao.open(context, true);
				dao.addHostAndClose(context, options);
				dao.close();
				handler.sendEmptyMessageDelayed(0, 100L);
				// The dialog closes only here, on delete or on Cancel, because the custom positive
				// listener keeps a click from closing it.
				dialog.dismiss();
			}

			@Override
			public void onInvalid(final String msg) {
				statusText.post(new Runnable() {
					@Override
					public void run() {
						// Re-enables Save, which the click disabled, so the user can correct the
						// entry and retry.
						updateConfirmState();
						Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
						String errorMsg = context.getResources().getString(R.string.string_27) + "\n" + msg;
						statusText.setText(errorMsg);
						statusText.setVisibility(View.VISIBLE);
						statusText.startAnimation(animation);
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		progressBar.setVisibility(View.VISIBLE);
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				// Only pageIndex 2 and 5 are checked. For any other value no callback fires, so
				// the progress bar stays visible and nothing is saved.
				if(options.pageIndex == 2) {
					checkShareExists(options, callback);
				}
				if(options.pageIndex == 5) {
					checkSmbjShareExists(options, callback);
				}
			}
		};
		new Thread(checkRunnable).start();
	}

	private void bindTextWatchers(final Activity context, final Handler handler) {
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
		hostField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
		userField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateConfirmState();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		});
	}

	private void setupAddButtons(final Activity context, final int action, final Handler handler) {
		// -1 is DialogInterface.BUTTON_POSITIVE. Setting its click listener directly replaces the
		// builder's handler, so the dialog stays open while the check runs.
		positiveButton = dialog.getButton(-1);
		positiveButton.setEnabled(false);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Options options = new Options();
				options.label = nameField.getText().toString();
				options.pageIndex = action;
				options.tag = hostField.getText().toString();
				options.lastError = userField.getText().toString();
				options.sourceId = passwordField.getText().toString();
				// New entries start at offset 0. pageIndex takes the action code, which selects
				// the protocol in submitNewEntry.
				options.offset = 0;
				// Disabled so a second tap cannot start another check while one is running.
				positiveButton.setEnabled(false);
				submitNewEntry(context, handler, options);
			}
		});
		// -3 is the neutral button. It is hidden when adding and used for delete when editing.
		deleteButton = dialog.getButton(-3);
		deleteButton.setVisibility(View.GONE);
	}

	private void setupEditButtons(final Activity context, final Options options, final Handler handler) {
		positiveButton = dialog.getButton(-1);
		positiveButton.setEnabled(false);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The clone carries over fields the dialog does not edit. The original is
					// passed alongside it, so updateHost receives both versions.
					Options options2 = options.clone();
					options2.label = nameField.getText().toString();
					options2.pageIndex = options.pageIndex;
					options2.tag = hostField.getText().toString();
					options2.lastError = userField.getText().toString();
					options2.sourceId = passwordField.getText().toString();
					submitEdit(context, handler, options, options2);
				} catch(CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		});
		deleteButton = dialog.getButton(-3);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HostConnectionDao dao2 = HostConnectionDao.open(context, true);
				// Deletes at once, with no share check and no confirmation.
				dao2.deleteHost(options);
				dao2.close();
				handler.sendEmptyMessageDelayed(0, 100L);
				dialog.dismiss();
			}
		});
	}

	private void initViews(Activity context) {
		View view = View.inflate(context, R.layout.mount_smb_share, null);
		nameField = (EditText) view.findViewById(R.id.et_label);
		hostField = (EditText) view.findViewById(R.id.et_host);
		userField = (EditText) view.findViewById(R.id.et_user);
		passwordField = (EditText) view.findViewById(R.id.et_password);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		statusText = (TextView) view.findViewById(R.id.tv_status);
		// Host, user and password get a private IME option string; the name field does not.
		hostField.setPrivateImeOptions("defaultInputmode=english=true");
		userField.setPrivateImeOptions("defaultInputmode=english=true");
		passwordField.setPrivateImeOptions("defaultInputmode=english=true");
		setView(view);
	}

	private void setupDialog(Activity activity, String title) {
		setTitle(title);
		setIcon(R.drawable.launch_network_128);
		setCancelable(true);
		initViews(activity);
		// Listeners are null here because the real handlers are attached to the buttons after the
		// dialog is shown.
		setPositiveButton(R.string.string_48, null);
		setNeutralButton(R.string.string_29, null);
		setNegativeButton(R.string.string_36, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// The dialog must be created and shown here, before the button setup methods call
		// getButton.
		dialog = create();
		dialog.show();
	}

	private void submitEdit(final Activity context, final Handler handler, final Options options, final Options options2) {
		final ShareCheckCallback callback = new ShareCheckCallback() {
			@Override
			public void onValid() {
				HostConnectionDao dao = HostConnectionDao.open(context, true);
				dao.updateHost(options, options2);
				dao.close();
				handler.sendEmptyMessageDelayed(0, 100L);
				dialog.dismiss();
			}

			@Override
			public void onInvalid(final String msg) {
				// Posted to statusText so the error views change on the main thread.
				statusText.post(new Runnable() {
					@Override
					public void run() {
						Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
						String errorMsg = context.getResources().getString(R.string.string_27) + "\n" + msg;
						statusText.setText(errorMsg);
						statusText.setVisibility(View.VISIBLE);
						statusText.startAnimation(animation);
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			}
		};
		progressBar.setVisibility(View.VISIBLE);
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				// The check uses the edited copy, so a changed host, user or password is what gets
				// tested.
				if(options2.pageIndex == 2) {
					checkShareExists(options2, callback);
				}
				if(options2.pageIndex == 5) {
					checkSmbjShareExists(options2, callback);
				}
			}
		};
		new Thread(checkRunnable).start();
	}
}

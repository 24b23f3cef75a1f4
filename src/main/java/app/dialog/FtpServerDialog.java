/*
 * Builds and immediately shows a dialog for entering a host connection, either blank for adding or
 * prefilled from an existing Options for editing or deleting. Both constructors call buildAndShow
 * first, because the button wiring needs the buttons of the shown dialog. After that they attach
 * the button handlers, then the change listeners, then the advanced toggle. Pressing the positive
 * button copies the form into a fresh Options and runs verifyConnection on a worker thread. On
 * success the DAO stores the record, the handler gets message 0 after 100 ms and the dialog
 * closes; on failure the status text is animated into view. Every edit reruns validateInput, which
 * gates the positive button.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.veltazo.comicscreen.R;
import app.archive.FileUtils;
import app.archive.HostConnectionDao;
import app.prefs2.Options;
import app.prefs2.ItemChooser;
import app.prefs2.VolumeInfo;
import app.reader.AppContext;
import app.sort.ItemFilter;
import net.socket.FtpClient;

/**
 * Extends the builder but is used as a self-showing dialog: the built AlertDialog is kept in the
 * dialog field, and all button and view state is wired to it after show.
 */
public class FtpServerDialog extends AlertDialog.Builder {

    private EditText nameInput;
    private EditText hostInput;
    private EditText portInput;
    private CheckBox writeCheck;
    private RadioGroup accessGroup;
    private RadioButton readOnlyRadio;
    private RadioButton readWriteRadio;
    private EditText userInput;
    private EditText passwordInput;
    private RadioGroup modeGroup;
    private RadioButton defaultModeRadio;
    private RadioButton modeTenRadio;
    private RadioButton modeTwentyRadio;
    private ImageButton advancedToggle;
    private LinearLayout advancedPanel;
    private CheckBox extraOptionCheck;
    private CheckBox extraOptionTwoCheck;
    private EditText rootPathInput;
    private TextView statusText;
    private ProgressBar progressBar;
    private Button okButton;
    private Button neutralButton;
    /**
     * The shown dialog; buttons are fetched from it, and the success and delete paths dismiss it.
     */
    private AlertDialog dialog;
    /**
     * True while an add-mode connection check is running; cleared again when the check fails.
     */
    private boolean checking;

    /**
     * Add mode: empty form with defaults from initViews and the delete button hidden.
     * setupOkButton must run before registerChangeListeners, because validateInput touches
     * okButton.
     */
    public FtpServerDialog(Activity activity, Handler handler) {
        super(activity);
        buildAndShow(activity);
        setupOkButton(activity, handler);
        registerChangeListeners();
        bindAdvancedToggle();
    }

    /**
     * Edit mode. The fields are prefilled before any listener is registered, so these setText
     * calls do not run validateInput. The positive button therefore stays disabled until the user
     * changes something.
     */
    public FtpServerDialog(Activity activity, Options options, Handler handler) {
        super(activity);
        buildAndShow(activity);

        // prefill fields from options
        nameInput.setText(options.label);
        hostInput.setText(options.tag);
        portInput.setText(String.valueOf(options.mode));
        // Only a stored 1 checks the box; any other value leaves it unchecked. The same rule holds
        // for offset and limit below.
        writeCheck.setChecked(options.rows == 1);
        // Version 0 selects read-only; every other value selects read-write.
        accessGroup.check((options.version == 0) ? readOnlyRadio.getId() : readWriteRadio.getId());
        userInput.setText(options.lastError);
        passwordInput.setText(options.sourceId);
        modeGroup.check(modeToRadioId(options.columns));
        extraOptionCheck.setChecked(options.offset == 1);
        extraOptionTwoCheck.setChecked(options.limit == 1);
        rootPathInput.setText(options.prefix);

        setupEditActions(activity, options, handler);
        registerChangeListeners();
        bindAdvancedToggle();
    }

    /**
     * Every input, text or selection, funnels into validateInput, so the positive button state and
     * status visibility follow the latest form contents.
     */
    private void registerChangeListeners() {
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { validateInput(); }
        });
        hostInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { validateInput(); }
        });
        portInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { validateInput(); }
        });
        writeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { validateInput(); }
        });
        accessGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) { validateInput(); }
        });
        userInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { validateInput(); }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { validateInput(); }
        });
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) { validateInput(); }
        });
        extraOptionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { validateInput(); }
        });
        extraOptionTwoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { validateInput(); }
        });
        rootPathInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { validateInput(); }
        });
    }

    /**
     * Add-mode wiring. Replacing the positive button's listener through getButton keeps
     * AlertDialog from dismissing on click, so the dialog stays open while the background check
     * runs.
     */
    private void setupOkButton(final Activity activity, final Handler handler) {
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checking) {
                    return;
                }
                Options options = new Options();
                options.label = nameInput.getText().toString();
                // pageIndex is always 3 for records made here.
                options.pageIndex = 3;

                options.tag = hostInput.getText().toString();
                try {
                    options.mode = Integer.parseInt(portInput.getText().toString());
                } catch (NumberFormatException e) {
                    statusText.setVisibility(View.VISIBLE);
                    return;
                }
                // The saved value mirrors the prefill rule: read-only gives 0 and anything else
                // gives 1.
                options.version = (accessGroup.getCheckedRadioButtonId() == readOnlyRadio.getId()) ? 0 : 1;
                options.lastError = userInput.getText().toString();
                options.sourceId = passwordInput.getText().toString();
                options.rows = writeCheck.isChecked() ? 1 : 0;
                options.limit = extraOptionTwoCheck.isChecked() ? 1 : 0;

                options.prefix = rootPathInput.getText().toString();
                options.columns = getSelectedMode();
                options.offset = extraOptionCheck.isChecked() ? 1 : 0;

                checking = true;
                createInBackground(activity, options, handler);
            }
        });

        neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // There is nothing to delete when adding, so the neutral button is removed from the
        // layout.
        neutralButton.setVisibility(View.GONE);
    }

    /**
     * Edit-mode wiring. The positive click builds a new Options from the form and passes it
     * together with the original record to updateInBackground. The neutral button deletes the
     * original record.
     */
    private void setupEditActions(final Activity activity, final Options options, final Handler handler) {
        okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Options updated = new Options();
                updated.label = nameInput.getText().toString();
                updated.pageIndex = 3;

                updated.tag = hostInput.getText().toString();
                try {
                    updated.mode = Integer.parseInt(portInput.getText().toString());
                } catch (NumberFormatException e) {
                    statusText.setVisibility(View.VISIBLE);
                    return;
                }
                updated.version = (accessGroup.getCheckedRadioButtonId() == readOnlyRadio.getId()) ? 0 : 1;
                updated.lastError = userInput.getText().toString();
                updated.sourceId = passwordInput.getText().toString();
                updated.rows = writeCheck.isChecked() ? 1 : 0;
                updated.limit = extraOptionTwoCheck.isChecked() ? 1 : 0;

                updated.prefix = rootPathInput.getText().toString();
                updated.columns = getSelectedMode();
                updated.offset = extraOptionCheck.isChecked() ? 1 : 0;

                updateInBackground(activity, options, updated, handler);
            }
        });

        neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion skips the connection check and acts at once on the Options the dialog
                // was opened with. It then notifies the handler the same way as a successful save.
                HostConnectionDao dao = HostConnectionDao.open(activity, true);
                dao.deleteHost(options);
                dao.close();
                handler.sendEmptyMessageDelayed(0, 100);
                dialog.dismiss();
            }
        });
    }

    /**
     * Inflates the form, keeps references to its views and sets the initial state that add mode
     * relies on. It must run before create(), since setView only affects dialogs created
     * afterwards.
     */
    private void initViews(Context context) {
        View view = android.view.View.inflate(context, R.layout.controls_ftp_host, null);
        nameInput = (EditText) view.findViewById(R.id.editText_Ident);
        hostInput = (EditText) view.findViewById(R.id.editText_Address);
        portInput = (EditText) view.findViewById(R.id.editText_Port);
        writeCheck = (CheckBox) view.findViewById(R.id.checkBox_restricted);
        accessGroup = (RadioGroup) view.findViewById(R.id.radioGroup_Mode);
        readOnlyRadio = (RadioButton) view.findViewById(R.id.radioButton_RO);
        readWriteRadio = (RadioButton) view.findViewById(R.id.radioButton_RW);
        userInput = (EditText) view.findViewById(R.id.editText_User);
        passwordInput = (EditText) view.findViewById(R.id.editText_Password);
        modeGroup = (RadioGroup) view.findViewById(R.id.radioGroup_PassiveActive);
        defaultModeRadio = (RadioButton) view.findViewById(R.id.radioButton_PassiveActive_Default);
        modeTenRadio = (RadioButton) view.findViewById(R.id.radioButton_PassiveActive_TEN);
        modeTwentyRadio = (RadioButton) view.findViewById(R.id.radioButton_PassiveActive_TWENTY);
        advancedToggle = (ImageButton) view.findViewById(R.id.imageButton_AdvContaner_hideshow);
        advancedPanel = (LinearLayout) view.findViewById(R.id.Expand_advanced);
        extraOptionCheck = (CheckBox) view.findViewById(R.id.checkBox_Advanced);
        extraOptionTwoCheck = (CheckBox) view.findViewById(R.id.checkBox_Advanced_NG);
        rootPathInput = (EditText) view.findViewById(R.id.editText_StartPath);
        statusText = (TextView) view.findViewById(R.id.textView_Caption);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBartConnument);

        hostInput.setPrivateImeOptions("defaultInputmode=english=true");
        userInput.setPrivateImeOptions("defaultInputmode=english=true");
        passwordInput.setPrivateImeOptions("defaultInputmode=english=true");

        // Defaults for add mode: read-only access, the default mode and a collapsed advanced
        // panel. Edit mode overrides the selections afterwards.
        accessGroup.check(readOnlyRadio.getId());
        modeGroup.check(defaultModeRadio.getId());
        advancedPanel.setVisibility(View.GONE);

        int screenWidthDp = context.getResources().getConfiguration().screenWidthDp;
        // Only widths strictly above 600 dp lay the mode choices out horizontally; 720 dp
        // switches, while exactly 600 keeps the layout's own orientation.
        if (600 < screenWidthDp) {
            modeGroup.setOrientation(LinearLayout.HORIZONTAL);
        }

        setView(view);
    }

    /**
     * Toggles the advanced panel. The icon is rotated 180 degrees when the panel is hidden and 0
     * when it is shown.
     */
    private void bindAdvancedToggle() {
        advancedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (advancedPanel.getVisibility() == View.VISIBLE) {
                    advancedPanel.setVisibility(View.GONE);
                    advancedToggle.setRotation(180.0f);
                } else {
                    advancedPanel.setVisibility(View.VISIBLE);
                    advancedToggle.setRotation(0.0f);
                }
            }
        });
    }

    private void buildAndShow(Context context) {
        setTitle("FTP Server");
        setIcon(R.drawable.ic_ftpark);
        setCancelable(true);
        initViews(context);

        // The positive and neutral buttons get null listeners only so that the buttons exist.
        // Their real click handlers are attached after show by setupOkButton or setupEditActions.
        setPositiveButton(R.string.btn_add, null);
        setNeutralButton(R.string.button_str_Delete, null);
        setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.cancel();
            }
        });

        // show() must happen before getButton is called, because the buttons are only available
        // from the shown dialog.
        dialog = create();
        dialog.show();
    }

    /**
     * Runs on a worker thread. Success requires that the host and port from options.tag and
     * options.mode are reachable, that the volume's start path exists, and that its filtered
     * listing has at least one entry. An empty start directory therefore fails. Any thrown
     * exception is reported as failure.
     */
    private void verifyConnection(Options options, Callback callback) {
        FtpClient ftp = null;
        try {
            if (!FileUtils.isHostReachable(options.tag, options.mode)) {
                callback.onFailure();
                return;
            }
            AppContext ctx = AppContext.getInstance();
            // The FTP host last selected is read before a volume is resolved and connected.
            ctx.prepareFtp();
            VolumeInfo volume = ctx.resolveVolume(options);
            ftp = ctx.connect(volume);
            String path = volume.getSuffix();

            // the start path must exist and its filtered listing must not be empty
            if (!ftp.exists(path)) {
                // Each exit after connecting disconnects the client before reporting, so the
                // callback never sees an open connection.
                ftp.disconnect();
                callback.onFailure();
                return;
            }
            ItemChooser parent = new ItemChooser(ftp, path);
            if (ftp.listFiltered(parent.getPath(), new ItemFilter()).length > 0) {
                ftp.disconnect();
                callback.onSuccess();
                return;
            }
            ftp.disconnect();
            callback.onFailure();
        } catch (Exception e) {
            if (ftp != null) {
                try {
                    ftp.disconnect();
                } catch (Exception ignored) {
                }
            }
            callback.onFailure();
        }
    }

    /**
     * Shows the progress bar, then checks the edited settings off the UI thread. Only a successful
     * check writes the change, given as both the old record and the new values.
     */
    private void updateInBackground(final Activity activity, final Options oldOptions, final Options newOptions, final Handler handler) {
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                HostConnectionDao dao = HostConnectionDao.open(activity, true);
                dao.updateHost(oldOptions, newOptions);
                dao.close();
                handler.sendEmptyMessageDelayed(0, 100);
                dialog.dismiss();
            }

            @Override
            public void onFailure() {
                // The failure path changes views, so the changes are posted to the UI thread. It
                // hides the progress bar and reveals the status text; the dialog stays open for
                // correction.
                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.end_ptomp_text);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.startAnimation(anim);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };

        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                verifyConnection(newOptions, callback);
            }
        }).start();
    }

    /**
     * Result of verifyConnection; each of its exit paths calls one of these methods.
     */
    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Same flow as updateInBackground, but a successful check adds a new record through the DAO
     * instead of updating one.
     */
    private void createInBackground(final Activity activity, final Options options, final Handler handler) {
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                HostConnectionDao dao = HostConnectionDao.open(activity, true);
                dao.addHostAndClose(activity, options);
                dao.close();
                handler.sendEmptyMessageDelayed(0, 100);
                dialog.dismiss();
            }

            @Override
            public void onFailure() {
                statusText.post(new Runnable() {
                    @Override
                    public void run() {
                        checking = false;
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.end_ptomp_text);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.startAnimation(anim);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };

        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                verifyConnection(options, callback);
            }
        }).start();
    }

    /**
     * The positive button is enabled only when name, host and port are non-empty and the host
     * contains no colon. For example, a host typed as "host:21" keeps the button disabled, so the
     * port has to go in its own field. Enabling also hides any earlier failure text.
     */
    private void validateInput() {
        boolean enabled = !nameInput.getText().toString().isEmpty()
                && !hostInput.getText().toString().isEmpty()
                && !portInput.getText().toString().isEmpty()
                && !hostInput.getText().toString().contains(":");
        if (enabled) {
            okButton.setEnabled(true);
            statusText.setVisibility(View.INVISIBLE);
        } else {
            okButton.setEnabled(false);
        }
    }

    /**
     * Maps a stored mode to its radio button: 10 and 20 have their own buttons, and every other
     * value falls back to the default button.
     */
    private int modeToRadioId(int mode) {
        if (mode == 10) return modeTenRadio.getId();
        if (mode == 20) return modeTwentyRadio.getId();
        return defaultModeRadio.getId();
    }

    /**
     * Inverse of modeToRadioId, with the default button giving 0. A stored value such as 5
     * therefore shows as the default and is saved back as 0.
     */
    private int getSelectedMode() {
        if (modeGroup.getCheckedRadioButtonId() == modeTenRadio.getId()) return 10;
        if (modeGroup.getCheckedRadioButtonId() == modeTwentyRadio.getId()) return 20;
        return 0;
    }
}

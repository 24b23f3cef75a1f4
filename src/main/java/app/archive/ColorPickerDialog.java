/*
 * Each prompt is built as an AlertDialog by builder. Its answer is reported only when a row or
 * button is clicked; none of the dialogs built here set a listener for being dismissed by back or
 * an outside touch. Most single-choice pickers map the clicked row back through one of the
 * constant arrays and send the value with what 0 through send. Text questions go through askText
 * and yes/no questions through confirm, while server forms are left to SmbEditDialog and
 * FtpServerDialog. The class keeps no instance state, so one instance can serve any number of
 * dialogs. Some pickers write SettingsStore themselves before they report.
 */
package app.archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.dialog.FtpServerDialog;
import app.dialog.SmbEditDialog;
import app.prefs.ComicItem;
import app.prefs.FileEntry;
import app.prefs.SettingsStore;
import app.prefs2.FileInfo;
import app.prefs2.Options;
import app.rar.RarArchive;

import com.veltazo.comicscreen.R;
import com.veltazo.compression.ndkrar.FileHeaderN;

/**
 * The small pickers and confirmations of the browser and the settings: colours, charset, theme,
 * thumbnail size, cache period, resume mode, names, deletions, server forms and passwords. Each
 * reports back through its Handler (arg1 for a number, obj for a text) or its listener.
 */
public class ColorPickerDialog {

    /**
     * Receives a colour from the swatches, or the new theme index from showThemePicker.
     */
    public interface ColorChangeListener {
        void onColorChanged(int value);
    }

    /**
     * Lets the password prompts report OK or Cancel; the entered text is not passed here but read
     * from item.tag.
     */
    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    /** Colours offered where the caller gives none: the page bar. */
    static final int[] PALETTE = {Color.parseColor("#f44336"), Color.parseColor("#ff9800"), Color.parseColor("#ffeb3b"),
            Color.parseColor("#4caf50"), Color.parseColor("#2196f3"), Color.parseColor("#9c27b0"),
            Color.parseColor("#607d8b"), Color.parseColor("#000000")};
    /**
     * Names offered by showCharsetPicker, which sends both the row index (arg1) and the name
     * (obj).
     */
    static final String[] CHARSETS = {"UTF-8", "Shift_JIS", "EUC-JP", "EUC-KR", "GBK", "Big5", "windows-1252", "ISO-8859-1"};
    /**
     * Indexed by the theme value kept in SettingsStore, so the order must stay 0 system, 1 light,
     * 2 dark.
     */
    static final String[] THEMES = {"System", "Light", "Dark"};
    /** The thumbnail cache's limit in units of 100,000,000 bytes, as the settings' summary reads it. */
    static final int[] THUMB_SIZES = {1, 2, 3, 5, 10};
    /**
     * A 0 entry is labelled with the infinity sign by showBookCachePeriodPicker.
     */
    static final int[] CACHE_DAYS = {1, 3, 7, 14, 30, 0};
    /**
     * Rows of showResumePicker; the row index itself is what gets stored as the resume type.
     */
    static final String[] RESUME_TYPES = {"Ask", "Resume", "From the start"};
    /**
     * Column counts offered by selectIndex; the count is sent, not the row.
     */
    static final int[] COLUMNS = {1, 2, 3, 4, 5, 6};

    /**
     * A null handler turns every report into a no-op, so callers that need no answer may pass
     * null. The message carries what, arg1 and obj, with arg2 always 0.
     */
    private static void send(Handler handler, int what, int arg1, Object obj) {
        if (handler == null) return;
        Message message = handler.obtainMessage(what, arg1, 0, obj);
        handler.sendMessage(message);
    }

    private static AlertDialog.Builder builder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Returns -1 when the value is not listed. The pickers pass that on as the checked row, so a
     * stored value outside the list is shown with no row checked.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    /** Swatches of the palette; the chosen colour goes to the listener. */
    public void show(int[] palette, int selected, Activity activity, final ColorChangeListener listener) {
        // A one-element array lets the click listeners, which are created before the dialog
        // exists, reach and dismiss it once it is shown at the end.
        final AlertDialog[] dialog = new AlertDialog[1];
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // 40 dp in pixels; at density 2 that is 80 px per swatch.
        int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
        for (final int color : palette) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(color);
            // the selected colour is shown smaller, framed by the dialog's background
            int margin = color == selected ? size / 6 : 2;
            // With 80 px swatches, the selected one gets 13 px margins (80 / 6) and every other
            // one gets 2 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears the colour before the dialog closes. dialog[0] is already
                    // set by then, since clicks can only come after show.
                    listener.onColorChanged(color);
                    if (dialog[0] != null) dialog[0].dismiss();
                }
            });
            row.addView(swatch, params);
        }
        // Cancel only closes the dialog; the listener is not called.
        dialog[0] = builder(activity).setView(row).setNegativeButton(R.string.btn_cancel, null).show();
    }

    /** The page bar colour, from the default palette. */
    public void open(Activity activity, ColorChangeListener listener) {
        // No colour of PALETTE equals 0 (each has full alpha), so every swatch is shown at the
        // normal margin.
        show(PALETTE, 0, activity, listener);
    }

    /** Where to ask for help with a purchase. */
    public void show(Activity activity) {
        builder(activity).setTitle(R.string.purchase_prd)
                .setMessage("For help with a purchase, open the order history or the store's help page.")
                .setPositiveButton(R.string.act_ok, null).show();
    }

    /** Asks the book's password; it is kept in item.tag for the retry. */
    public void show(Activity activity, final ComicItem item, final ConfirmListener listener) {
        final EditText input = new EditText(activity);
        // Masks the typed text as a password.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The dialog is not cancelable, so it can only close through OK or Cancel, and the caller
        // hears exactly one of onConfirm and onCancel.
        builder(activity).setTitle(item.fileName).setView(input).setCancelable(false)
                .setPositiveButton(R.string.act_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is stored untrimmed, and possibly empty, before onConfirm; the
                        // caller reads it back from item.tag.
                        item.tag = input.getText().toString();
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                }).show();
    }

    /** Asks the password of an encrypted RAR entry and gives it to the archive. */
    public void showPasswordDialog(Activity activity, final ComicItem item, final RarArchive archive, FileHeaderN header,
            final ConfirmListener listener) {
        show(activity, item, new ConfirmListener() {
            @Override
            public void onConfirm() {
                // The password reaches the archive before the caller's onConfirm, so a retry
                // started there already uses it.
                archive.setPassword(item.tag);
                listener.onConfirm();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public void showCharsetPicker(Context context, SettingsStore settings, final Handler handler) {
        // indexOf gives -1 when the stored charset is not among CHARSETS, which leaves no row
        // checked.
        int checked = java.util.Arrays.asList(CHARSETS).indexOf(settings.getMenuCharset());
        builder(context).setTitle(R.string.recommedn_charset)
                .setSingleChoiceItems(CHARSETS, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // what is 0, arg1 the row and obj the charset name.
                        send(handler, 0, which, CHARSETS[which]);
                        dialog.dismiss();
                    }
                }).show();
    }

    /** Theme 0 follows the system, 1 is light, 2 dark; the listener gets the new theme. */
    public void showThemePicker(Context context, final SettingsStore settings, final ColorChangeListener listener) {
        builder(context).setTitle(R.string.menu_theme)
                .setSingleChoiceItems(THEMES, settings.getSystemTheme(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on every click. Picking the current theme ends here,
                        // with no write and no callback.
                        dialog.dismiss();
                        if (which == settings.getSystemTheme()) return;
                        // The setting is saved before the listener runs, so the listener can
                        // already read the new theme back.
                        settings.setSystemTheme(which);
                        listener.onColorChanged(which);
                    }
                }).show();
    }

    /** How the list resumes a book: saved in the settings, then told to the handler if any. */
    public void showResumePicker(Context context, final Handler handler) {
        // Uses its own SettingsStore, so the choice is saved even when handler is null.
        final SettingsStore settings = new SettingsStore(context);
        builder(context).setTitle(R.string.dialog_resume)
                .setSingleChoiceItems(RESUME_TYPES, settings.getMenuListResumeType(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setMenuListResumeType(which);
                        send(handler, 0, which, null);
                        dialog.dismiss();
                    }
                }).show();
    }

    public void showThumbSizePicker(int current, Context context, final Handler handler) {
        String[] labels = new String[THUMB_SIZES.length];
        // Row labels are byte counts: 3 becomes 300,000,000 bytes, formatted by
        // FileUtils.formatFileSize.
        for (int i = 0; i < labels.length; i++) labels[i] = FileUtils.formatFileSize(context, THUMB_SIZES[i] * 100_000_000L);
        builder(context).setSingleChoiceItems(labels, indexOf(THUMB_SIZES, current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The multiplier, e.g. 5, is sent in arg1, not the byte count.
                send(handler, 0, THUMB_SIZES[which], null);
                dialog.dismiss();
            }
        }).show();
    }

    /** Days a book stays in the cache; 0 keeps it. */
    public void showBookCachePeriodPicker(int current, Context context, final Handler handler) {
        String days = context.getString(R.string.menu_unit_days);
        String[] labels = new String[CACHE_DAYS.length];
        // 7 becomes "7 " followed by the unit string, and 0 becomes the infinity sign.
        for (int i = 0; i < labels.length; i++) labels[i] = CACHE_DAYS[i] == 0 ? "\u221E" : CACHE_DAYS[i] + " " + days;
        builder(context).setSingleChoiceItems(labels, indexOf(CACHE_DAYS, current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The days go in arg1, with 0 for the infinity row.
                send(handler, 0, CACHE_DAYS[which], null);
                dialog.dismiss();
            }
        }).show();
    }

    /** A favourite's name, edited from its current one, in obj; its caller stores it as the name. */
    public void showColorDialog(Context context, FileEntry entry, final Handler handler) {
        // The field starts from entry.title, fully selected; the trimmed answer arrives in obj.
        askText(context, context.getString(R.string.stxt_favorite_color), entry.title, true, handler);
    }

    public void showRenameDialog(FileEntry entry, Context context, Handler handler) {
        // Starts from the last path segment of filePath, e.g. "book.cbz" for
        // "/sdcard/Comics/book.cbz".
        askText(context, context.getString(R.string.dialog_favorite_rename), new java.io.File(entry.filePath).getName(), true, handler);
    }

    public void showDeleteDialog(FileEntry entry, Context context, Handler handler) {
        // OK sends what 0 with no data, so the caller must remember which entry it asked about.
        confirm(context, entry.title, context.getString(R.string.btn_delete), handler);
    }

    public void showDeleteHostsDialog(Activity activity, Handler handler) {
        confirm(activity, activity.getString(R.string.btn_delete), activity.getString(R.string.remove), handler);
    }

    public void showDeleteHistoryDialog(Activity activity, Handler handler) {
        confirm(activity, activity.getString(R.string.settings_label_del_history), activity.getString(R.string.info_del_history_msg), handler);
    }

    public void showDeleteBookmarksDialog(Activity activity, Handler handler) {
        confirm(activity, activity.getString(R.string.btn_delete), activity.getString(R.string.info_del_checked_bookmarks_msg), handler);
    }

    /** Why the storage permission is needed; OK goes to the app's settings through the handler. */
    public void showPermissionRationale(Activity activity, Handler handler) {
        confirm(activity, activity.getString(R.string.no_permission), activity.getString(R.string.storage_access_message), handler);
    }

    /** The name of the new folder to save into, in obj. */
    public void requestPermission(Activity activity, Handler handler) {
        // Starts empty; nothing is sent until a non-blank name is typed and confirmed.
        askText(activity, activity.getString(R.string.sAddFolder), "", false, handler);
    }

    /** A name for the item, starting from the given one, in obj. */
    public void chooseItem(String name, Activity activity, boolean selectAll, Handler handler) {
        // selectAll decides whether typing replaces the given name or is added after it.
        askText(activity, activity.getString(R.string.btn_add_favorite), name, selectAll, handler);
    }

    /** The number of columns, in arg1. */
    public void selectIndex(int current, Activity activity, final Handler handler) {
        String[] labels = new String[COLUMNS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = String.valueOf(COLUMNS[i]);
        builder(activity).setSingleChoiceItems(labels, indexOf(COLUMNS, current), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The count itself goes in arg1.
                send(handler, 0, COLUMNS[which], null);
                dialog.dismiss();
            }
        }).show();
    }

    /** Open (what 0, the item as "HistItem"), delete (1) or locate (2) a history item. */
    public void showItemDialog(final FileInfo item, Activity activity, final Handler handler) {
        String[] actions = {activity.getString(R.string.reader_list_open), activity.getString(R.string.btn_delete),
                activity.getString(R.string.list_goto)};
        builder(activity).setTitle(item.title).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index becomes what, so 0 opens, 1 deletes and 2 locates, with arg1 and
                // obj left unset. Only the open message carries the item, under the key
                // "HistItem".
                Message message = handler.obtainMessage(which);
                if (which == 0) {
                    Bundle data = new Bundle();
                    data.putParcelable("HistItem", item);
                    message.setData(data);
                }
                handler.sendMessage(message);
            }
        }).show();
    }

    /** SMB v1 (arg1 0), SMB v2/3 (1) or FTP (2). */
    public void showServerTypes(Activity activity, final Handler handler) {
        String[] types = {"SMB v1", "SMB v2, v3", "FTP"};
        builder(activity).setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A setItems dialog closes by itself on a click, so nothing needs dismissing here.
                send(handler, 0, which, null);
            }
        }).show();
    }

    public void showServerForm(Activity activity, String title, int type, Handler handler) {
        // The SmbEditDialog is created and not kept; type is passed on as given, and everything
        // else is up to its constructor.
        new SmbEditDialog(activity, title, type, handler);
    }

    public void showFtpForm(Activity activity, Handler handler) {
        new FtpServerDialog(activity, handler);
    }

    public void showSmbOptions(Activity activity, String title, int type, Options options, Handler handler) {
        new SmbEditDialog(activity, title, type, options, handler);
    }

    public void showFtpOptions(Activity activity, Options options, Handler handler) {
        new FtpServerDialog(activity, options, handler);
    }

    /** Whether the recent list shows thumbnails. */
    public void showRecentOptions(final Activity activity, Options options, boolean showThumbnails, final Handler handler) {
        final CheckBox box = new CheckBox(activity);
        box.setText(R.string.show_thumbnails);
        box.setChecked(showThumbnails);
        builder(activity).setTitle(options.label).setView(box)
                .setPositiveButton(R.string.act_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved before the handler is told; arg1 is 1 when the box is checked and
                        // 0 otherwise.
                        new SettingsStore(activity).setMenuRecentFile(box.isChecked());
                        send(handler, 0, box.isChecked() ? 1 : 0, null);
                    }
                }).setNegativeButton(R.string.btn_cancel, null).show();
    }

    /** A new label for a shortcut; it is set on the options before the handler is told. */
    public void showShortcutOptions(Activity activity, final Options options, final Handler handler) {
        // askText reports to a private Handler on the main looper, so the label can be stored
        // before the caller's handler hears of it.
        askText(activity, activity.getString(R.string.dialog_favorite_rename), options.label, true, new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // obj is the trimmed, non-empty text that askText sends.
                options.label = String.valueOf(msg.obj);
                // The list is read again from the saved rows, so the new name is saved first.
                HostConnectionDao dao = HostConnectionDao.open(activity, true);
                dao.updateHost(options, options);
                dao.close();
                // The updated options go out in obj, with what and arg1 both 0.
                send(handler, 0, 0, options);
            }
        });
    }

    public void showFolderOptions(Activity activity, Options options, Handler handler) {
        // Folders are relabelled with the same dialog as shortcuts.
        showShortcutOptions(activity, options, handler);
    }

    private void confirm(Context context, String title, String message, final Handler handler) {
        builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.act_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK reports; Cancel closes the dialog without sending anything.
                        send(handler, 0, 0, null);
                    }
                }).setNegativeButton(R.string.btn_cancel, null).show();
    }

    /** An empty answer is not sent. */
    private void askText(Context context, String title, String text, boolean selectAll, final Handler handler) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(text);
        // With selectAll the whole text is selected, so typing replaces it; otherwise the cursor
        // is placed after the last character.
        if (selectAll) input.selectAll();
        else input.setSelection(input.getText().length());
        builder(context).setTitle(title).setView(input)
                .setPositiveButton(R.string.act_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The answer is trimmed, so "  " counts as empty and "  A " arrives as
                        // "A".
                        String value = input.getText().toString().trim();
                        if (value.length() > 0) send(handler, 0, 0, value);
                    }
                }).setNegativeButton(R.string.btn_cancel, null).show();
    }
}

/*
 * Builds each dialog from its arguments and its own local views, keeps no state between calls, and
 * turns the user's choice into a listener call or a Message for the given Handler. Every Message
 * sent here has what 0, so a Handler tells the dialogs apart only by which dialog it was handed
 * to. Cancel buttons get a null listener, so cancelling sends nothing and a Handler hears only
 * confirmed choices.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.prefs.ComicItem;
import app.reader.AppContext;

import com.veltazo.comicscreen.ImgActivity;
import com.veltazo.comicscreen.ListActivity;
import com.veltazo.comicscreen.R;

/**
 * The list's toolbar dialogs, and the reader's page direction chooser. Each reports the user's choice to its handler: a Bundle of the view
 * settings, the sort mode in arg1, a folder or file name in obj, or the overwrite choice in obj.
 */
public class DialogHelper {

    /** Told the chosen page direction, 0 to 5 in the order of R.array.page_directions. */
    public interface PageDirectionListener {
        void onDirectionSelected(int direction);
    }

    /** A choice is reported and closes the dialog; no direction is checked beforehand. */
    public void showPageDirectionDialog(ImgActivity activity, final PageDirectionListener listener) {
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(R.array.page_directions, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in R.array.page_directions, passed on unchanged;
                        // the listener runs before the dialog is dismissed.
                        listener.onDirectionSelected(which);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Shows the list mode as radio buttons, the two grid switches and a column picker, and on OK
     * sends one Message whose Bundle carries all five view settings.
     */
    public void showViewSettings(ListActivity activity, int listMode, boolean textVisible, boolean squareCell,
                                 final int columns, final int background, final Handler handler) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final RadioGroup modes = new RadioGroup(activity);
        String[] labels = activity.getResources().getStringArray(R.array.list_view_modes);
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(activity);
            // Button ids are the label index plus one, and the mode is read back as the checked id
            // minus one: with listMode 2 the third button, id 3, is checked, and choosing the
            // first button reports mode 0.
            button.setId(i + 1);
            button.setText(labels[i]);
            modes.addView(button);
        }
        modes.check(listMode + 1);
        final CheckBox text = checkBox(activity, R.string.grid_text_visible, textVisible);
        final CheckBox square = checkBox(activity, R.string.grid_square_cell, squareCell);
        final NumberPicker columnPicker = new NumberPicker(activity);
        columnPicker.setMinValue(1);
        columnPicker.setMaxValue(10);
        // The picker offers 1 to 10 columns; a columns value below 1 is shown as 1.
        columnPicker.setValue(Math.max(1, columns));
        layout.addView(modes);
        layout.addView(text);
        layout.addView(square);
        layout.addView(columnPicker);
        new AlertDialog.Builder(activity).setTitle(R.string.view_settings).setView(layout)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle data = new Bundle();
                        data.putInt("set_menu_list_mode", modes.getCheckedRadioButtonId() - 1);
                        data.putBoolean("set_menu_grid_text_visible", text.isChecked());
                        data.putBoolean("set_menu_grid_square_cell", square.isChecked());
                        data.putInt("set_menu_grid_column", columnPicker.getValue());
                        // The dialog has no control for the background; it is passed through
                        // unchanged so the Handler always gets the full set of keys.
                        data.putInt("set_menu_grid_background", background);
                        Message message = handler.obtainMessage();
                        message.setData(data);
                        handler.sendMessage(message);
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    public void showSortPicker(int sortMode, ListActivity activity, final Handler handler) {
        // sortMode is the row shown as checked when the picker opens.
        new AlertDialog.Builder(activity).setTitle(R.string.sort_by)
                .setSingleChoiceItems(R.array.list_sort_modes, sortMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen sort mode travels in arg1 as the row index in
                        // R.array.list_sort_modes; tapping a row sends it and closes the picker at
                        // once.
                        handler.sendMessage(handler.obtainMessage(0, which, 0));
                        dialog.dismiss();
                    }
                }).show();
    }

    public void showNewFolderDialog(ListActivity activity, int type, String path, AppContext appContext, Handler handler) {
        // A new folder starts with an empty name field.
        askName(activity, R.string.new_folder, "", handler);
    }

    public void showRenameDialog(ListActivity activity, ComicItem item, AppContext appContext, Handler handler) {
        // The field starts with the item's current file name, so pressing OK without editing sends
        // that same name back.
        askName(activity, R.string.rename, item.fileName, handler);
    }

    /** The first id is the question's icon (a drawable), the second its title (a string). */
    public void showConfirm(int title, int message, String info, ListActivity activity, final Handler handler) {
        new AlertDialog.Builder(activity).setIcon(title).setTitle(message).setMessage(info)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty Message with what 0 is the only signal of OK; it carries no
                        // data.
                        handler.sendEmptyMessage(0);
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /** As showConfirm, with a box that tells whether existing files are overwritten. */
    public void showConfirmWithInfo(int title, int message, String info, ListActivity activity, final Handler handler) {
        // The box starts unchecked, so existing files are kept unless the user ticks it.
        final CheckBox overwrite = checkBox(activity, R.string.overwrite_existing, false);
        new AlertDialog.Builder(activity).setIcon(title).setTitle(message).setMessage(info).setView(overwrite)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The overwrite choice is read when OK is pressed and travels as a Boolean
                        // in obj.
                        handler.sendMessage(handler.obtainMessage(0, Boolean.valueOf(overwrite.isChecked())));
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /**
     * Asks for a single-line name in a field prefilled with name and sends the trimmed text in
     * obj.
     */
    private static void askName(Context context, int title, String name, final Handler handler) {
        final EditText input = new EditText(context);
        input.setSingleLine();
        input.setText(name);
        new AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are dropped, so "  Vol 1 " is sent as "Vol 1"; blank
                        // input sends no Message, though OK still closes the dialog.
                        String text = input.getText().toString().trim();
                        if (!text.isEmpty()) {
                            handler.sendMessage(handler.obtainMessage(0, text));
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /**
     * Builds a CheckBox with the given string resource and starting state; the caller places it in
     * a layout or dialog.
     */
    private static CheckBox checkBox(Context context, int text, boolean checked) {
        CheckBox box = new CheckBox(context);
        box.setText(text);
        box.setChecked(checked);
        return box;
    }
}

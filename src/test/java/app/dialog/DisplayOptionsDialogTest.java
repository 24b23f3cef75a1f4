/*
 * Checks that DisplayOptionsDialog shows the stored page-key settings, and that its positive
 * button writes back both the changed and the untouched values and calls the apply callback once.
 * The test seeds SettingsStore, builds the dialog on an AboutActivity host, idles the main looper
 * before reading the dialog and after the click, and reads the results through a fresh
 * SettingsStore.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import app.prefs.SettingsStore;

import com.veltazo.comicscreen.AboutActivity;
import com.veltazo.comicscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DisplayOptionsDialogTest {

    @Test
    public void applyWritesWhatTheDialogShowsAndTheUserChanged() {
        Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        SettingsStore stored = new SettingsStore(host);
        // A stored reserve of true shows up as dialog_key_invert_checkB being checked.
        stored.setMenuPagekeyReserve(true);
        stored.setMenuPagekeyOffset(10);
        stored.setMenuPagekeyThick(0.2f);

        final int[] applied = {0};
        new DisplayOptionsDialog(host, true, true, () -> applied[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // The stored settings are shown.
        assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_key_invert_checkB)).isChecked());
        // The stored thickness of 0.2f shows as progress 20, and alpha progress 40 is later stored
        // as 0.4f, so the bars hold the fractions times 100.
        assertEquals(20, ((SeekBar) dialog.findViewById(R.id.dialog_key_size_seek)).getProgress());

        // These clicks set Plpl with checkA, type 1 with layout_mode1 and Left false with
        // gravity_right, as the reads below confirm.
        dialog.findViewById(R.id.dialog_key_invert_checkA).performClick();
        dialog.findViewById(R.id.dialog_key_layout_mode1).performClick();
        dialog.findViewById(R.id.dialog_key_gravity_right).performClick();
        ((SeekBar) dialog.findViewById(R.id.dialog_key_alpha_seek)).setProgress(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SettingsStore settings = new SettingsStore(host);
        assertTrue(settings.getMenuPagekeyPlpl());
        assertEquals(1, settings.getMenuPagekeyType());
        assertFalse(settings.getMenuPagekeyLeft());
        assertEquals(0.4f, settings.getMenuPagekeyAlpha(), 0.001f);
        // Untouched settings go back as they were shown.
        assertTrue(settings.getMenuPagekeyReserve());
        assertTrue(settings.getMenuPagekeyUse());
        assertEquals(0.2f, settings.getMenuPagekeyThick(), 0.001f);
        assertEquals(10, settings.getMenuPagekeyOffset());
        // The counter shows the apply callback ran exactly once, on the positive button.
        assertEquals(1, applied[0]);
    }
}

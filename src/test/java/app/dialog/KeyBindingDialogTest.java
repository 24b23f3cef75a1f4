/*
 * Checks that the key-binding dialog stores a hardware key press under the action picked by its
 * radio buttons, and removes it again through the popup menu on that key's row. The test drives
 * the dialog's views directly and reads the saved sets back through SettingsStore. The main looper
 * is paused, so it is idled after the menu click; anything the click posted runs before the last
 * check.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import app.prefs.SettingsStore;
import com.veltazo.comicscreen.AboutActivity;
import com.veltazo.comicscreen.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KeyBindingDialogTest {

    /** A pressed key is saved under the checked action, and its row's delete menu removes it. */
    @Test
    public void savesThePressedKeyUnderTheActionAndDeletesIt() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The dialog is not kept here. The test finds it afterwards as the latest dialog
        // Robolectric recorded as shown.
        new KeyBindingDialog(activity, () -> { });
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((RadioButton) dialog.findViewById(R.id.dialog_input_hardkey_radio_2)).performClick();
        // The key goes to the dialog after the second radio is checked, and the fab then saves it.
        // The checks below expect it in the prev set, with the next set left empty.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.findViewById(R.id.dialog_input_hardkey_fab).performClick();

        SettingsStore settings = new SettingsStore(activity);
        // A key is stored as its key code in decimal text, inside a set of strings.
        assertEquals(Collections.singleton(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP)), settings.getHardbtnPrev());
        assertTrue(settings.getHardbtnNext().isEmpty());

        ListView list = dialog.findViewById(R.id.dialog_input_hardkey_key_list_view);
        // A ListView has no child rows until they are laid out, and populateItems makes the shadow
        // build them so getChildAt can return one. The first row after any header views is the
        // saved key's row.
        shadowOf(list).populateItems();
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.dialog_input_hardkey_delete_key_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 0 of the latest popup is taken as the delete entry. Its recorded listener is called
        // directly through the shadow.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new SettingsStore(activity).getHardbtnPrev().isEmpty());
    }
}

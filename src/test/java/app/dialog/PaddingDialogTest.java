/*
 * Checks the padding dialog, opened with padding off and a ratio of zero. Once its positive button
 * is pressed, it must save the enable flag and a ratio taken from the seek bar. Because the main
 * looper is paused, it is idled after the click so that work posted to it runs before the settings
 * are read back.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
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
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PaddingDialogTest {

    /** Turning padding on and moving the bar, then confirming, saves the flag and the ratio. */
    @Test
    public void confirmSavesTheShownPadding() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The handler given to the dialog runs on the paused main looper, so anything posted to it
        // waits for the idle() call below.
        new PaddingDialog(activity, false, 0f, new Handler(Looper.getMainLooper()));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        ((CheckBox) dialog.findViewById(R.id.enableCheck)).performClick();
        ((SeekBar) dialog.findViewById(R.id.paddingBar)).setProgress(25);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SettingsStore settings = new SettingsStore(activity);
        assertTrue(settings.getImgPaddingYn());
        // The small delta allows for float rounding in that division.
        assertEquals(0.025f, settings.getImgPaddingRatio(), 1e-6f);
    }
}

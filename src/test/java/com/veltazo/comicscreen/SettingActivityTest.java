/*
 * Opens the settings screen and works its preferences fragment directly. The reset test shows a
 * changed setting is kept until the confirm dialog's positive button is pressed, and is put back
 * after that. The cloud sync test sends a cancelled result for the sign-in request and expects the
 * switch and the stored setting to be off again.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.prefs.SettingsStore;

/** The settings screen: its reset, confirmed in the dialog, puts the settings back to defaults. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void resetPutsTheSettingsBack() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        // The setting is made false before the screen opens so the reset has something to undo.
        store.setMenuListStatusbar(false);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Idling lets the activity attach its preferences fragment, which the next line takes as
        // its first fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        fragment.findPreference("set_menu_reset").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The value is still false while the dialog is open, so the reset waits for confirmation.
        assertFalse(new SettingsStore(activity).getMenuListStatusbar());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After confirmation the setting reads true, the value reset puts back.
        assertTrue(new SettingsStore(activity).getMenuListStatusbar());
    }

    @Test
    public void cancellingTheSignInTurnsCloudSyncBackOff() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
        SwitchPreference cloudSync = fragment.findPreference("set_menu_cloud_sync");
        cloudSync.performClick();
        // Turning the switch on stores true at once, before the sign-in has an answer.
        assertTrue(new SettingsStore(activity).getMenuCloudSync());

        // The sign-in screen opens and the user backs out of it.
        ShadowActivity.IntentSenderRequest signIn = shadowOf(activity).getLastIntentSenderRequest();
        // A cancelled result with no data is sent through the activity result registry under the
        // sign-in request's own code, as if the user backed out.
        activity.getActivityResultRegistry().dispatchResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cloudSync.isChecked());
        assertFalse(new SettingsStore(activity).getMenuCloudSync());
    }
}

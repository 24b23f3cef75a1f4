/*
 * Checks that DisplaySettingsDialog saves its two checks and the brightness bar when dismissed,
 * and reports the offset to its listener. Two placeholder views carrying the dim overlay ids are
 * added to the activity so the dialog's preview can find them. The test toggles both checks, sets
 * the bar and ends the drag, then dismisses the dialog. Under the PAUSED looper mode, posted work
 * runs only when the main looper is idled, so the test idles it before reading SettingsStore.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import app.archive.FileUtils;
import app.prefs.SettingsStore;
import com.veltazo.comicscreen.AboutActivity;
import com.veltazo.comicscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DisplaySettingsDialogTest {

    /** The checks and a finished drag of the brightness bar are saved when the panel closes. */
    @Test
    public void closingSavesTheShownSettings() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The dim overlays the preview reaches, as the reader's layout (activity_img) holds them
        FrameLayout dim = new FrameLayout(activity);
        dim.setId(R.id.region_touch_dim);
        activity.addContentView(dim, new ViewGroup.LayoutParams(1, 1));
        LinearLayout dimZero = new LinearLayout(activity);
        dimZero.setId(R.id.region_touch_dim_zero);
        activity.addContentView(dimZero, new ViewGroup.LayoutParams(1, 1));
        // The slot stays at 99 if onSettingsChanged never runs.
        final int[] reported = {99};
        // The colour passed in here is what getImgPageColor holds once the panel closes, even
        // though onColorChanged does nothing.
        new DisplaySettingsDialog(activity, false, true, 0, 0xFF102030,
                new DisplaySettingsDialog.OnSettingsChangedListener() {
                    @Override
                    public void onSettingsChanged(boolean dim, boolean highlight, int offset) {
                        reported[0] = offset;
                    }

                    @Override
                    public void onColorChanged(int color) {
                    }
                });
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((CheckBox) dialog.findViewById(R.id.dimCheck)).performClick();
        ((CheckBox) dialog.findViewById(R.id.highlightCheck)).performClick();
        SeekBar bar = dialog.findViewById(R.id.brightnessBar);
        // setProgress alone does not end a drag, so the listener's onStopTrackingTouch is called
        // by hand. The saved value -15 is the progress 35 minus 50.
        bar.setProgress(35);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        SettingsStore settings = new SettingsStore(activity);
        // The light settings are read per theme, so the test works out the theme the way the
        // reader would before reading them.
        boolean light = FileUtils.isLightTheme(activity, settings.getSystemTheme());
        // The two clicks leave LightKeep on and LightAuto off.
        assertTrue(settings.getSystemLightKeep());
        assertFalse(settings.getSystemLightAuto(light));
        assertEquals(-15, settings.getSystemLightValue(light));
        assertEquals(0xFF102030, settings.getImgPageColor());
        assertEquals(-15, reported[0]);
    }
}

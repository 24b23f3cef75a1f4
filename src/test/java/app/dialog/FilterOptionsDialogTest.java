/*
 * Checks that FilterOptionsDialog shows the stored filter settings and reports each toggle through
 * FilterListener. The listener records every call as text, in order. For gray, upscale and sharpen
 * it also writes the values back to SettingsStore, so the final reads see exactly what the
 * callbacks handed over. The PAUSED looper is idled after dismiss so that onDismissed has run
 * before the assertions.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.RadioButton;

import app.prefs.SettingsStore;
import com.veltazo.comicscreen.AboutActivity;
import com.veltazo.comicscreen.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterOptionsDialogTest {

    /**
     * The dialog saves nothing itself: its caller stores what each callback hands over (as
     * ImgActivity.showFilterOptions does). The panel shows the stored filters, and a toggle hands
     * over the new state with the sub-setting the panel shows.
     */
    @Test
    public void togglesHandOverTheShownSettings() {
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        final SettingsStore settings = new SettingsStore(activity);
        // Sharp level 7 and upscale mode 1 are seeded so the callbacks show that the dialog passes
        // the stored sub-settings along: the sharpen toggle reports level 7.
        settings.setImgFilterSharpLevel(7);
        settings.setImgFilterUpscaleMode(1);
        settings.setImgFilterGrayYn(true);
        final List<String> calls = new ArrayList<>();
        new FilterOptionsDialog(activity, new FilterOptionsDialog.FilterListener() {
            public void onFirstChanged(boolean on) { calls.add("gray " + on); settings.setImgFilterGrayYn(on); }
            public void onSecondChanged(boolean on) { calls.add("contrast " + on); }
            public void onThirdChanged(boolean on, int mode) { calls.add("upscale " + on + " " + mode); settings.setImgFilterUpscaleYn(on); settings.setImgFilterUpscaleMode(mode); }
            public void onFourthChanged(boolean on, int level) { calls.add("sharpen " + on + " " + level); settings.setImgFilterSharpYn(on); settings.setImgFilterSharpLevel(level); }
            public void onFifthChanged(boolean on) { calls.add("invert " + on); }
            public void onSixthChanged(boolean on, int level) { calls.add("night " + on + " " + level); }
            public void onDismissed() { calls.add("dismissed"); }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_img_filter_gray)).isChecked());
        // Upscale mode 1 shows as ai_op2 checked, and clicking ai_op3 reports mode 2, so radio opN
        // stands for mode N-1.
        assertTrue(((RadioButton) dialog.findViewById(R.id.dialog_img_filter_ai_op2)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.dialog_img_filter_gray)).performClick();
        ((CheckBox) dialog.findViewById(R.id.dialog_img_filter_sharpen)).performClick();
        ((RadioButton) dialog.findViewById(R.id.dialog_img_filter_ai_op3)).performClick();
        dialog.dismiss();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // The calls follow the click order and end with dismissed. Upscale reports false with the
        // new mode 2, and contrast, invert and night never fire.
        assertEquals("[gray false, sharpen true 7, upscale false 2, dismissed]", calls.toString());
        SettingsStore stored = new SettingsStore(activity);
        // Gray reads false because the listener stored the value the first click handed over.
        assertEquals(false, stored.getImgFilterGrayYn());
        assertTrue(stored.getImgFilterSharpYn());
        assertEquals(7, stored.getImgFilterSharpLevel());
        assertEquals(2, stored.getImgFilterUpscaleMode());
    }
}

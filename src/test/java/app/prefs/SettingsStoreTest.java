/*
 * Exercises SettingsStore through several instances on one Context. Values written by separate
 * instances are read back by a fresh one. resetAll replaces changed settings with defaults that
 * follow the system locale rather than the locale last chosen.
 */
package app.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSavedByTheListAndTheReaderAreReadBack() {
        SettingsStore list = new SettingsStore(context);
        list.setMenuListSort(3);
        // A second instance writes other keys, so the read-back below shows that both writers
        // landed in shared storage rather than in per-instance state.
        SettingsStore reader = new SettingsStore(context);
        reader.setImgCropRatio(new float[] {0.1f, 0.2f, 0.3f, 0.9f, 0.8f});
        // The boolean picks one of two separate light values: 80 and 20 are both read back, so the
        // second call leaves the first untouched.
        reader.setSystemLightValue(true, 80);
        reader.setSystemLightValue(false, 20);

        SettingsStore again = new SettingsStore(context);
        assertEquals(3, again.getMenuListSort());
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.9f, 0.8f}, again.getImgCropRatio(), 0f);
        assertEquals(80, again.getSystemLightValue(true));
        assertEquals(20, again.getSystemLightValue(false));
    }

    @Test
    public void resetAllWritesTheDefaultsAndFollowsTheSystemLocale() {
        SettingsStore settings = new SettingsStore(context);
        settings.setMenuLocale("ja");
        settings.setMenuListSort(3);
        // With the locale set to ja, the page direction reads as not right and the charset as
        // Shift_JIS, and resetAll must undo both.
        assertFalse(settings.getImgPageDirectionRight());
        assertEquals("Shift_JIS", settings.getMenuCharset());

        settings.resetAll();
        assertEquals(0, settings.getMenuListSort());
        assertEquals("en", settings.getMenuLocale());
        assertTrue(settings.getImgPageDirectionRight());
        assertEquals("UTF-8", settings.getMenuCharset());
        // The default is written into the system preferences file, not merely returned by the
        // getter as a fallback.
        assertTrue(context.getSharedPreferences("system", 0).contains("set_img_page_direction_right"));
    }
}

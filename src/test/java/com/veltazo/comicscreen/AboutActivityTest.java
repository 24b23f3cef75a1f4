/*
 * Builds AboutActivity under Robolectric and checks that its name and version views show the app
 * name and the version string "1.0 (1)".
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheAppsNameAndTheManifestsVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("ComicScreen", activity.nameView.getText().toString());
        assertEquals("1.0 (1)", activity.versionView.getText().toString());
    }
}

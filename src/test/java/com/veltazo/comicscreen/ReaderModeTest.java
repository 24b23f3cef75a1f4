/*
 * Checks three reader behaviours on the four-page book that ReaderFeaturesTest.open() loads: going
 * on from the last page to the next book in the same folder, the two-page mode, and a palette
 * colour as the page background. Each test first taps the middle of the screen before using the
 * reader's buttons. It then idles the main looper, and where page images load late it polls with a
 * deadline.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.ComicItem;

/** The reader's page modes and its way on to the next book, on the four-page book of ReaderFeaturesTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderModeTest {

    @Test
    public void nextAtTheLastPageOpensTheNextBookOfTheFolder() throws Exception {
        ImgActivity activity = ReaderFeaturesTest.open();
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // A copy beside the book gives the folder a second book, and the intent checked below must
        // name this copy's path.
        Files.copy(new File(folder, "book.cbz").toPath(), new File(folder, "book2.cbz").toPath());
        // Pages count from zero, so index 3 is the fourth and last page of the four.
        activity.jumpToPage(3);
        ReaderFeaturesTest.tap(activity, 0.5f);
        // Next on the last page shows the button to the next book, which opens it.
        activity.findViewById(R.id.next_button).performClick();
        ReaderFeaturesTest.idle();
        // The button stays over the page's edge, where a tap on it opens the next book.
        View button = activity.closeButton;
        // The tap below is aimed from the button's on-screen rectangle, which only means something
        // once the button is shown and laid out with a height.
        assertTrue(button.isShown() && button.getHeight() > 0);
        android.graphics.Rect at = new android.graphics.Rect();
        button.getGlobalVisibleRect(at);
        View window = activity.getWindow().getDecorView();
        // tap takes fractions of the window size, so a button centred at (540, 1800) in a 1080 by
        // 1920 window becomes (0.5, 0.9375).
        ReaderFeaturesTest.tap(activity, at.exactCenterX() / window.getWidth(), at.exactCenterY() / window.getHeight());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImgActivity.class.getName(), next.getComponent().getClassName());
        ComicItem book = next.getParcelableExtra("ListDirItem");
        assertEquals(new File(folder, "book2.cbz").getPath(), book.filePath);
        // The reader finishes itself after starting the next one, so the new reader takes its
        // place.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoPagesShowsThePagesInPairs() throws Exception {
        ImgActivity activity = ReaderFeaturesTest.open();
        ReaderFeaturesTest.tap(activity, 0.5f);
        activity.findViewById(R.id.mode_button).performClick();
        // The entry at index 2 of the mode dialog's list is the two-page choice this test relies
        // on.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ReaderFeaturesTest.idle();
        // Four pages make two spreads, the second page of each beside the first.
        assertEquals(2, activity.pager.getViewPager().getAdapter().getCount());
        android.widget.ImageView second = null;
        // Polls for up to 5 seconds, idling and sleeping 20 ms each round, until the first
        // spread's second image has a drawable; the first spread's view carries the tag 100000000.
        long deadline = System.currentTimeMillis() + 5000;
        while ((second == null || second.getDrawable() == null) && System.currentTimeMillis() < deadline) {
            ReaderFeaturesTest.idle();
            Thread.sleep(20);
            second = activity.pager.findViewWithTag(100000000).findViewById(R.id.img_img2);
        }
        assertTrue(second.getDrawable() != null && second.isShown());
    }

    @Test
    public void aPaletteColourBecomesTheReadersBackground() throws Exception {
        ImgActivity activity = ReaderFeaturesTest.open();
        ReaderFeaturesTest.tap(activity, 0.5f);
        activity.findViewById(R.id.display_settings_button).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        // The background swatch opens the palette; its first colour is white.
        panel.findViewById(R.id.backgroundText).performClick();
        Dialog palette = ShadowDialog.getLatestDialog();
        ViewGroup row = (ViewGroup) ((ViewGroup) palette.findViewById(android.R.id.custom)).getChildAt(0);
        // The background must not start as white, or the final check could pass without any
        // change.
        assertNotEquals(Color.WHITE, ((ColorDrawable) activity.pager.getView().getBackground()).getColor());
        row.getChildAt(0).performClick();
        // Closing the panel and idling lets the chosen colour reach the pager before the checks.
        panel.dismiss();
        ReaderFeaturesTest.idle();
        assertEquals(Color.WHITE, ((ColorDrawable) activity.pager.getView().getBackground()).getColor());
        // The colour is also stored under "set_img_page_color" in the "system" preferences; 0 is
        // only the fallback when the key is missing.
        assertEquals(Color.WHITE, activity.getSharedPreferences("system", 0).getInt("set_img_page_color", 0));
    }
}

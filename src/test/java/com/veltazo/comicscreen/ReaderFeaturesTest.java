package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reader's own features, used on a book of four coloured pages opened as the start command opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFeaturesTest {
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    @Test
    public void aKeyBoundToNextPageTurnsThePage() throws Exception {
        ImgActivity activity = open();
        shadowOf(activity).clickMenuItem(2131296781);
        Dialog dialog = ShadowDialog.getLatestDialog();
        bind(dialog, KeyEvent.KEYCODE_VOLUME_DOWN, R.id.dialog_input_hardkey_radio_1);
        bind(dialog, KeyEvent.KEYCODE_VOLUME_UP, R.id.dialog_input_hardkey_radio_2);
        dialog.dismiss();
        idle();
        // The pages scroll side by side: next moves one screen on, less the overlap margin.
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        int offset = activity.pager.getViewRecycler().computeHorizontalScrollOffset();
        assertTrue(offset > 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, activity.pager.getCurrentItem());
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(offset, activity.pager.getViewRecycler().computeHorizontalScrollOffset());
    }

    private static void bind(Dialog dialog, int keyCode, int radio) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        dialog.findViewById(radio).performClick();
        dialog.findViewById(R.id.dialog_input_hardkey_fab).performClick();
        idle();
    }

    private static void press(ImgActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Opens a CBZ of four solid pages (red, green, blue, yellow) and waits for its first page. */
    static ImgActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File book = new File(app.getCacheDir(), "book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int i = 0; i < COLORS.length; i++) {
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
                page.eraseColor(COLORS[i]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
                zip.write(out.toByteArray());
                zip.closeEntry();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/zip")
                .setClass(app, ImgActivity.class);
        ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        while (activity.pager.findViewWithTag(100000000) == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
        assertEquals(4, activity.pageCount);
        return activity;
    }
}

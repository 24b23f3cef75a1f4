/*
 * Starts CropActivity with the extras it reads: caller 1, a file URI of the source page, a target
 * size, an output path and a Messenger. The test then presses the crop button and checks the
 * activity, the reply and the written file. The page is a solid green 80 by 120 PNG, so any crop
 * of it should decode to a green middle pixel. Replies sent through the Messenger reach a Handler
 * on the main looper, which records each message's arg1 in a list.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The crop screen as the reader starts it (caller 1): it writes the crop of a page and replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    @Test
    public void writesTheCropOfAPageAndReplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File page = new File(app.getCacheDir(), "page.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(page)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File cropped = new File(app.getCacheDir(), "crop.jpg");
        List<Integer> replies = new ArrayList<>();
        // The handler is bound to the main looper, so it records a reply only when the test idles
        // that looper.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                replies.add(message.arg1);
            }
        };
        Intent intent = new Intent(app, CropActivity.class)
                .putExtra("intent_caller", 1)
                .putExtra("crop_from_path", "file://" + page.getPath())
                .putExtra("width", 320).putExtra("height", 480)
                .putExtra("crop_to_path", cropped.getPath())
                .putExtra("capturehandler", new Messenger(handler));
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        // The crop button gets its click listener later, not at setup. The loop idles the main
        // looper every 20 ms for up to five seconds until the listener exists, because a click
        // before that would do nothing.
        long deadline = System.currentTimeMillis() + 5000;
        while (!activity.findViewById(R.id.Crop_Do).hasOnClickListeners() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        activity.findViewById(R.id.Crop_Do).performClick();
        // Runs what the click posted, including delivery of the Messenger's message to the
        // handler.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        // Exactly one reply is expected, and its arg1 is 1.
        assertEquals(List.of(1), replies);
        Bitmap written = BitmapFactory.decodeFile(cropped.getPath());
        int pixel = written.getPixel(written.getWidth() / 2, written.getHeight() / 2);
        // Compares channels against thresholds rather than an exact color, which allows for lossy
        // compression in the written .jpg. The pixel's hex string is the failure message.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);
    }
}

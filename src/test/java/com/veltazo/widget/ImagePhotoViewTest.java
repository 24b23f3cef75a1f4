/*
 * Checks ImagePhotoView's zoom on a tall image. The view is laid out at 400 by 400 inside an
 * AboutActivity host and given a 100 by 400 bitmap; it starts at scale 1 with a maximum of 8. A
 * double tap animates to the maximum, and setScaleClamped keeps requested scales between the
 * minimum and the maximum. The looper is paused, so the zoom animation only advances as the test
 * idles it in 20 ms steps.
 */
package com.veltazo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veltazo.comicscreen.AboutActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImagePhotoViewTest {

    /**
     * Down and up 10 ms apart at the same point make one tap; two taps 100 ms apart make a double
     * tap.
     */
    private void tap(View view, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 10, MotionEvent.ACTION_UP, 200, 200, 0));
    }

    @Test
    public void doubleTapZoomsAndTheScaleStaysWithinTheLimitsOfATallPage() {
        Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ImagePhotoView view = new ImagePhotoView(host, null);
        host.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        // Measured and laid out by hand, so the view has its 400 by 400 size before the image is
        // set.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        // A 1:4 strip in a square view: filling the width takes scale 4, so the maximum is 8.
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(8f, view.getMaximumScale(), 0.01f);
        assertEquals(1f, view.getScale(), 0.01f);

        long now = SystemClock.uptimeMillis();
        tap(view, now);
        tap(view, now + 100);
        // Twenty idles of 20 ms each give the zoom animation 400 ms of clock time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(view.getMaximumScale(), view.getScale(), 0.01f);
        // At scale 1 the 400-pixel-tall bitmap fills the 400-pixel height, so at scale 8 the
        // displayed height is 3200.
        assertEquals(400f * view.getMaximumScale(), view.getDisplayRect().height(), 1f);

        // A request for 100 is capped at 8, and a request for 0.1 is raised to the minimum scale.
        view.setScaleClamped(100f, 200, 200, false);
        assertEquals(8f, view.getScale(), 0.01f);
        view.setScaleClamped(0.1f, 200, 200, false);
        assertEquals(view.getMinimumScale(), view.getScale(), 0.01f);
    }
}

/*
 * Checks that ImageLoadListener starts a fade-in animation on an ImageView only the first time a
 * URI finishes loading with a bitmap. Robolectric makes real views buildable on the JVM.
 */
package app.sort;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadListenerTest {

    @Test
    public void fadesInAnImageOnlyTheFirstTimeItsUriIsShown() {
        ImageLoadListener listener = new ImageLoadListener();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ImageView first = new ImageView(RuntimeEnvironment.getApplication());
        ImageView again = new ImageView(RuntimeEnvironment.getApplication());
        ImageView failed = new ImageView(RuntimeEnvironment.getApplication());
        // The load that ends with a null bitmap comes first; because the next view still fades in,
        // a failed load does not mark the URI as shown.
        listener.onLoadingComplete("file:///a.jpg", failed, null);
        listener.onLoadingComplete("file:///a.jpg", first, bitmap);
        listener.onLoadingComplete("file:///a.jpg", again, bitmap);
        assertNull(failed.getAnimation());
        assertNotNull(first.getAnimation());
        assertNull(again.getAnimation());
    }
}

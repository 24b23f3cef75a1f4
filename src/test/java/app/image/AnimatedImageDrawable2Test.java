package app.image;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedImageDrawable2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates page.png in the same folder. TemporaryFolder.newFile fails if the file
     * already exists, so one test can write only one page.
     */
    private String writePage(int width, int height) throws Exception {
        File file = folder.newFile("page.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Test
    public void samplesAPageDownOnlyWhileTheFittedSideStillCoversTheView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String path = writePage(800, 400);
        // Fit width to a 200 px view: 800 -> 400 -> 200, never below the view.
        assertEquals(200, AnimatedImageDrawable2.decode(activity, path, 200, 1000, FitMode.FIT_WIDTH).getWidth());
        // Fit both: the height of 400 may only halve once for a 150 px high view.
        assertEquals(400, AnimatedImageDrawable2.decode(activity, "file://" + path, 100, 150, FitMode.FIT_BOTH).getWidth());
    }

    @Test
    public void aMissingPageDecodesToNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A missing file gives null rather than an exception.
        assertEquals(null, AnimatedImageDrawable2.decode(activity, folder.getRoot() + "/none.png", 100, 100, FitMode.FIT_BOTH));
    }
}

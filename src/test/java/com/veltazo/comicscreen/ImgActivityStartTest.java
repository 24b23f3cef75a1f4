/*
 * Starts ImgActivity with ACTION_VIEW on files it builds in the cache folder: a two-page CBZ, a
 * two-page RAR, a folder of two PNGs and a two-page PDF. It checks the page count, the title and
 * what the first shown page draws. Pages load off the main thread, so every check waits in a loop
 * that idles the main looper and sleeps until a view appears or five seconds pass. pagePixel is
 * the shared wait: it finds a page view by its tag, 100000000 plus the position, and draws that
 * view's drawable into a 60 by 90 bitmap to read the middle pixel. png builds page bytes through
 * BooksTest, and ListBrowserTest reuses it.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.rar.RarWriter;

/** The reader started on a book, as the start command starts it: ACTION_VIEW on the file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgActivityStartTest {

    @Test
    public void opensABookAtItsFirstPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImgActivity activity = openCbz(app);
        // The archive's first entry, 001.png, is blue, so position 0 must show blue.
        assertEquals(Color.BLUE, pagePixel(activity, 0));
        assertEquals(2, activity.pageCount);
        // The expected title is the file name, taken from the URI.
        assertEquals("book.cbz", activity.toolbar.getTitle().toString());
    }

    @Test
    public void theMenuTurnsToItsLastPageAndTheCropButtonOpensTheCropScreen() throws Exception {
        ImgActivity activity = openCbz(RuntimeEnvironment.getApplication());
        pagePixel(activity, 0);
        // Turns the bottom menu pager to item 2 without animation. After the looper runs,
        // backButton is expected to be set.
        activity.menuPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.backButton);

        // No crop is saved yet, so the button opens the crop screen on the page.
        activity.findViewById(R.id.crop_button).performClick();
        // getNextStartedActivity returns the intent the click asked to start, without running that
        // activity.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
    }

    /**
     * Writes book.cbz with two PNG entries, blue then red, and starts the reader on it the way a
     * viewer intent would.
     */
    private static ImgActivity openCbz(Application app) throws Exception {
        File book = new File(app.getCacheDir(), "book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            int[] colors = {Color.BLUE, Color.RED};
            for (int i = 0; i < colors.length; i++) {
                // The entries are named 001.png and 002.png, so name order and color order agree:
                // i = 0 gives 001.png blue, and i = 1 gives 002.png red.
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                zip.write(png(colors[i]));
                zip.closeEntry();
            }
        }
        // setClass makes the intent explicit, so it goes to ImgActivity whatever the data and type
        // are.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/zip")
                .setClass(app, ImgActivity.class);
        return Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
    }

    @Test
    public void opensARarBook() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File book = new File(app.getCacheDir(), "book.cbr");
        // RarWriter.rar4 takes pairs of name and bytes. The green first page tells this test apart
        // from the CBZ test's blue one.
        Files.write(book.toPath(), RarWriter.rar4("001.png", png(Color.GREEN), "002.png", png(Color.RED)));

        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/x-rar-compressed")
                .setClass(app, ImgActivity.class);
        ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        assertEquals(Color.GREEN, pagePixel(activity, 0));
        assertEquals(2, activity.pageCount);
        // The pages are measured in the background; the bar of that task goes when it is done.
        View progress = activity.findViewById(R.id.load_progress);
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for load_progress to become GONE, idling every 20 ms, because
        // the measuring runs apart from the main thread.
        while (progress.getVisibility() != View.GONE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * PNG is lossless, so pagePixel's exact assertEquals on a color holds.
     */
    static byte[] png(int color) {
        return BooksTest.png(color, Bitmap.CompressFormat.PNG);
    }

    @Test
    public void opensAnImageAmongTheOthersOfItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getCacheDir(), "pictures");
        folder.mkdirs();
        for (int i = 0; i < 2; i++) {
            // Each image is 60 by 90, the intrinsic width pagePixel waits for and the size it
            // draws into.
            Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
            page.eraseColor(i == 0 ? Color.BLUE : Color.RED);
            try (FileOutputStream out = new FileOutputStream(new File(folder, "p" + i + ".png"))) {
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Robolectric's native graphics set themselves up on first use, which several threads at
        // once crash: the first decode of a descriptor is made here.
        try (FileInputStream in = new FileInputStream(new File(folder, "p0.png"))) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }

        // Opens the second image. The reader is expected to pick up its sibling too, so there are
        // two pages and it starts at position 1.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(folder, "p1.png")), "image/png")
                .setClass(app, ImgActivity.class);
        ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        // p1 is red and must be at position 1, so both the pixel and pagePixel's current-item
        // check pass only if p0 comes before p1.
        assertEquals(Color.RED, pagePixel(activity, 1));
        assertEquals(2, activity.pageCount);
    }

    @Test
    public void opensAPdf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pdf = new File(app.getCacheDir(), "doc.pdf");
        try (PDDocument document = new PDDocument()) {
            // Two pages, one upright and one sideways: 200 by 300 and then 300 by 200 points.
            document.addPage(new PDPage(new PDRectangle(200, 300)));
            document.addPage(new PDPage(new PDRectangle(300, 200)));
            document.save(pdf);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
                .setClass(app, ImgActivity.class);
        ImgActivity activity = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        ImageView first = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (first == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Page 0 is found by tag 100000000. Unlike pagePixel, this loop waits only for the
            // image view to exist and does not check the drawable's width.
            View item = activity.pager == null ? null : activity.pager.findViewWithTag(100000000);
            first = item == null ? null : item.findViewById(R.id.img_img);
            Thread.sleep(20);
        }
        assertFalse(activity.isFinishing());
        assertEquals(2, activity.pageCount);
        assertEquals("doc.pdf", activity.toolbar.getTitle().toString());
        // Checks only that a drawable is set. The rendered content is not compared.
        assertNotNull(first.getDrawable());
    }

    /** Waits for the page at the position, the pager's current one, to show its image; reads its middle. */
    static int pagePixel(ImgActivity activity, int position) throws InterruptedException {
        // If the deadline passes, shown keeps the last view found, which may be null.
        ImageView shown = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            View item = activity.pager == null ? null : activity.pager.findViewWithTag(100000000 + position);
            shown = item == null ? null : item.findViewById(R.id.img_img);
            // The loop ends only once a drawable of the test pages' width of 60 is shown. Any
            // drawable of another width keeps the wait going.
            if (shown != null && shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 60) {
                break;
            }
            Thread.sleep(20);
        }
        // These checks run before the drawable is drawn, so a finished activity or a different
        // current page is reported first.
        assertFalse(activity.isFinishing());
        assertEquals(position, activity.pager.getCurrentItem());
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        Drawable drawable = shown.getDrawable();
        // Draws at a fixed 60 by 90 into a new bitmap and reads (30, 45), its center, so the
        // ImageView's own scaling does not affect the pixel read.
        drawable.setBounds(0, 0, 60, 90);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(30, 45);
    }
}

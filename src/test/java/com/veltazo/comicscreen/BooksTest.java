/*
 * Drives the reader and the file list end to end under Robolectric with native graphics. Books and
 * images are built on the fly: 7z with two codecs, loose PNG and JPEG files, ZIP, a password ZIP
 * and a PDF with an outline. They are opened through ImgActivity intents or taps in ListActivity.
 * Most waits sleep 20 ms and idle the main looper until a condition holds or five seconds pass.
 * Pages are told apart by color through ImgActivityStartTest.pagePixel, and resume checks read the
 * ComicItem in the started intent.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.google.android.material.tabs.TabLayout;

import app.prefs.ComicItem;
import app.prefs2.Options;

/** Books as the user opens them: 7z, an image among others, history and resume, PDF outline, ZIP password. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BooksTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants storage permissions and legacy external storage so books placed under the
        // external storage directory can be listed and opened.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Robolectric's native graphics set themselves up on the first decode: made here, on the main thread.
        File first = new File(app.getCacheDir(), "first.png");
        // One black PNG is written to the cache directory and decoded from its file descriptor;
        // the decoded bitmap is discarded.
        try (FileOutputStream out = new FileOutputStream(first)) {
            out.write(png(Color.BLACK, Bitmap.CompressFormat.PNG));
        }
        try (FileInputStream in = new FileInputStream(first)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
    }

    @Test
    public void aCb7BookOpensWithItsPages() throws Exception {
        // The book is unpacked first, which needs free space (Robolectric's StatFs has none).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Each of the three counts is 1 << 20 = 1048576, given as total, free and available
        // blocks. The same two-page book is then written once per 7z codec, with the codec's name
        // as the assertion message so a failure names it.
        for (SevenZMethod method : new SevenZMethod[]{SevenZMethod.LZMA2, SevenZMethod.DEFLATE}) {
            File book = new File(app.getCacheDir(), "book-" + method + ".cb7");
            try (SevenZOutputFile out = new SevenZOutputFile(book)) {
                out.setContentMethods(Collections.singletonList(new SevenZMethodConfiguration(method)));
                int[] colors = {Color.GREEN, Color.BLUE};
                for (int i = 0; i < colors.length; i++) {
                    SevenZArchiveEntry entry = new SevenZArchiveEntry();
                    // The names 001.png and 002.png put the green page first in name order.
                    entry.setName("00" + (i + 1) + ".png");
                    out.putArchiveEntry(entry);
                    out.write(png(colors[i], Bitmap.CompressFormat.PNG));
                    out.closeArchiveEntry();
                }
            }
            // The reader is started as another app would: ACTION_VIEW, the file's URI and the 7z
            // MIME type, plus an explicit class so Robolectric can build it.
            ImgActivity reader = Robolectric.buildActivity(ImgActivity.class, new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(book), "application/x-7z-compressed").setClass(app, ImgActivity.class)).setup().get();
            assertEquals(method.toString(), Color.GREEN, ImgActivityStartTest.pagePixel(reader, 0));
            assertEquals(2, reader.pageCount);
        }
    }

    @Test
    public void aTappedImageOpensAmongTheOthersOfItsFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
        folder.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < colors.length; i++) {
            // p1 to p3 are PNG and p4 is JPEG, so a page count of 4 shows that both kinds in one
            // folder are taken.
            try (FileOutputStream out = new FileOutputStream(new File(folder, "p" + (i + 1) + (i < 3 ? ".png" : ".jpg")))) {
                out.write(png(colors[i], i < 3 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG));
            }
        }
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        list.openByType(1, folder.getPath(), false, false, false, null);
        Intent intent = tap(list, "p2.png");
        // p2.png is second in name order, so the intent carries pageIndex 1, counted from zero,
        // and the reader shows green there.
        assertEquals(1, ((ComicItem) intent.getParcelableExtra("ListDirItem")).pageIndex);
        ImgActivity reader = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        assertEquals(Color.GREEN, ImgActivityStartTest.pagePixel(reader, 1));
        assertEquals(4, reader.pageCount);
    }

    @Test
    public void aReadBookIsListedInFilesAndResumesAtItsPage() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Comics");
        folder.mkdirs();
        File book = new File(folder, "book.cbz");
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int i = 0; i < colors.length; i++) {
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                zip.write(png(colors[i], Bitmap.CompressFormat.PNG));
                zip.closeEntry();
            }
        }
        // The controller's list is kept so that the same instance later shows the Files tab.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup();
        ListActivity list = controller.get();
        list.openByType(1, folder.getPath(), false, false, false, null);
        ActivityController<ImgActivity> reading = Robolectric.buildActivity(ImgActivity.class, tap(list, "book.cbz")).setup();
        ImgActivity reader = reading.get();
        ImgActivityStartTest.pagePixel(reader, 0);
        // Page 0 is read before the pager moves to the third page, index 2, which is blue.
        reader.pager.setCurrentItem(2, 0f);
        assertEquals(Color.BLUE, ImgActivityStartTest.pagePixel(reader, 2));
        // The user leaves the book with Back.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        // The reader goes through its full teardown, and the looper is idled so anything posted
        // while leaving runs before the Files tab is read.
        reading.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The Files tab lists the book; a tap opens it at its page.
        ((TabLayout) list.findViewById(2131296688)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one row: the book just read.
        assertEquals(1, list.fileList.getAdapter().getCount());
        // A click on row 0 with a null view, as in tap, reopens the listed book.
        list.fileList.performItemClick(null, 0, 0);
        Intent again = null;
        long deadline = System.currentTimeMillis() + 5000;
        while (again == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            again = shadowOf(list).getNextStartedActivity();
        }
        // The reader was left on pager item 2 and the saved currentPage is 3, so currentPage
        // counts from one.
        assertEquals(3, ((ComicItem) again.getParcelableExtra("ListDirItem")).currentPage);
        assertEquals(Color.BLUE, ImgActivityStartTest.pagePixel(Robolectric.buildActivity(ImgActivity.class, again).setup().get(), 2));

        // Started again, the list's Recent row of tab 0 points at the book's folder and name.
        ListActivity restarted = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first element of allItems is the Recent row, an Options whose tag is the folder path
        // and whose query is the book's file name.
        Options recent = (Options) restarted.allItems.get(0);
        assertEquals(folder.getPath() + " book.cbz", recent.tag + " " + recent.query);
    }

    @Test
    public void homeOpensThePdfOutlineAndATapGoesToItsPage() throws Exception {
        File pdf = new File(app.getCacheDir(), "outline.pdf");
        try (PDDocument document = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            String[] titles = {"Part 1", "Scene", "Part 2"};
            PDOutlineItem part = null;
            for (int i = 0; i < titles.length; i++) {
                PDPage page = new PDPage(new PDRectangle(200, 300));
                document.addPage(page);
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(titles[i]);
                item.setDestination(page);
                // At i = 0 the item goes to the top level and is kept as part, so at i = 1 Scene
                // becomes its child; Part 2 is top level again. Each item's destination is its own
                // page, so Scene points to index 1 and Part 2 to index 2.
                if (i == 1) {
                    part.addLast(item);
                } else {
                    outline.addLast(part = item);
                }
            }
            document.getDocumentCatalog().setDocumentOutline(outline);
            document.save(pdf);
        }
        ImgActivity reader = Robolectric.buildActivity(ImgActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(pdf), "application/pdf").setClass(app, ImgActivity.class)).setup().get();
        long deadline = System.currentTimeMillis() + 5000;
        // Waits until the PDF's pages are counted before pressing home.
        while (reader.pageCount == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Home on the reader opens its chapter drawer, and the reader must not finish.
        shadowOf(reader).clickMenuItem(android.R.id.home);
        ListView chapters = null;
        List<String> rows = new ArrayList<>();
        deadline = System.currentTimeMillis() + 5000;
        // Rebuilds the row texts each round until four appear: the book's name row, then the three
        // outline items including the nested Scene. Header views are skipped, and each subtitle is
        // read from a fresh adapter view.
        while (rows.size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            chapters = reader.findViewById(R.id.reader_list_fragment_list_view);
            rows.clear();
            for (int i = chapters.getHeaderViewsCount(); i < chapters.getCount(); i++) {
                rows.add(((TextView) chapters.getAdapter().getView(i, null, chapters).findViewById(R.id.reader_list_fragment_row_subtitle)).getText().toString());
            }
        }
        assertFalse(reader.isFinishing());
        // The drawer slides in over the frames that the screen draws.
        View screen = reader.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Up to 40 rounds advance the looper's clock by 20 ms and draw the whole window into an
        // off-screen bitmap, about 800 ms of frames, until the drawer reports open.
        for (int i = 0; i < 40 && !reader.detailFragment.isDrawerOpen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen.draw(frame);
        }
        assertTrue(reader.detailFragment.isDrawerOpen());
        assertEquals("[outline.pdf, Part 1, Scene, Part 2]", rows.toString());
        // After the headers, the rows are outline.pdf, Part 1, Scene and Part 2 at offsets 0 to 3.
        // Offset 3 is Part 2, whose destination is the third page, pager item 2.
        int row = chapters.getHeaderViewsCount() + 3;
        chapters.performItemClick(chapters.getAdapter().getView(row, null, chapters), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reader.pager.getCurrentItem());
    }

    @Test
    public void aPasswordZipAsksItsPasswordAndAWrongOneEndsWithTheMessage() throws Exception {
        File page = new File(app.getCacheDir(), "001.png");
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write(png(Color.MAGENTA, Bitmap.CompressFormat.PNG));
        }
        File book = new File(app.getCacheDir(), "locked.cbz");
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        parameters.setPassword("secret");
        // zip4j standard ZIP encryption with the password secret; the file is named .cbz but the
        // intent gives application/zip, and the same intent is used for both openings.
        new ZipFile(book).addFile(page, parameters);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/zip").setClass(app, ImgActivity.class);

        ImgActivity reader = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        answerPassword("secret");
        assertEquals(Color.MAGENTA, ImgActivityStartTest.pagePixel(reader, 0));

        reader = Robolectric.buildActivity(ImgActivity.class, intent).setup().get();
        // The second opening gets a wrong password, then waits until the reader finishes; the
        // latest toast must be the can't-open-zip message.
        answerPassword("wrong");
        long deadline = System.currentTimeMillis() + 5000;
        while (!reader.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(reader.isFinishing());
        assertEquals(app.getString(R.string.msg_cant_open_zip_file), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the reader's password dialog, types the password and confirms it. */
    private static void answerPassword(String password) throws InterruptedException {
        AlertDialog dialog = null;
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for the latest AlertDialog until one exists and is showing; its custom view is
        // used as the password field.
        while ((dialog == null || !dialog.isShowing()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the list to show the name, taps its row, and waits for the activity it starts. */
    private static Intent tap(ListActivity list, String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        Intent next = null;
        boolean tapped = false;
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // tapped prevents a second click once the row is found, so later rounds only wait for
            // the started activity; with nothing started in five seconds, null is returned.
            for (int i = 0; !tapped && i < list.entries.size(); i++) {
                if (name.equals(((ComicItem) list.entries.get(i)).fileName)) {
                    list.listView.performItemClick(null, i, i); // the row views do not bind yet (MixedListAdapter)
                    tapped = true;
                }
            }
            next = shadowOf(list).getNextStartedActivity();
        }
        return next;
    }

    static byte[] png(int color, Bitmap.CompressFormat format) {
        // A 60 by 90 bitmap of one color, compressed at quality 100 in the given format, so a
        // decoded page can be told apart by its color.
        Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        page.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        page.compress(format, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aBookReadBeforeOpensAgainFromTheListAtItsSavedPage() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Comics");
        folder.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "again.cbz")))) {
            for (int i = 0; i < colors.length; i++) {
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                zip.write(png(colors[i], Bitmap.CompressFormat.PNG));
                zip.closeEntry();
            }
        }
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        list.openByType(1, folder.getPath(), false, false, false, null);
        ActivityController<ImgActivity> reading = Robolectric.buildActivity(ImgActivity.class, tap(list, "again.cbz")).setup();
        ImgActivity reader = reading.get();
        assertEquals(Color.RED, ImgActivityStartTest.pagePixel(reader, 0));
        // next_button moves from page 0 to page 1, the green one.
        reader.findViewById(R.id.next_button).performClick();
        assertEquals(Color.GREEN, ImgActivityStartTest.pagePixel(reader, 1));
        // The reader leaves once its scan of the page sizes is done, as a reader does.
        for (long end = System.currentTimeMillis() + 5000; reader.findViewById(2131297241).getVisibility() != View.GONE
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The sleep sits in the loop's update part, so the view is checked before any sleep,
            // and a view already gone costs no wait.
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Full teardown, then idle, before the same list is tapped again without being rebuilt.
        reading.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The pages the first reading unpacked are still there; the book opens at its page.
        Intent again = tap(list, "again.cbz");
        // The reader was left on pager item 1, so the saved currentPage is 2, counted from one,
        // and the reopened reader shows green at item 1.
        assertEquals(2, ((ComicItem) again.getParcelableExtra("ListDirItem")).currentPage);
        assertEquals(Color.GREEN, ImgActivityStartTest.pagePixel(Robolectric.buildActivity(ImgActivity.class, again).setup().get(), 1));
    }
}

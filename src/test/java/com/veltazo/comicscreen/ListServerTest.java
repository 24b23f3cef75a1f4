package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import app.prefs.ComicItem;
import app.prefs2.Options;

/**
 * Saved SMB v1, SMB v2/3 and FTP servers in the list, from the options menu's server forms on:
 * Debian's Samba (build/smbd.sh) and an FTP server in this JVM serve the same folders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListServerTest {

    private static File dir;
    private static String smbHost;
    private static int ftpPort;
    private static FtpServer ftp;

    private static void fill(File root) throws Exception {
        new File(root, "Comics A/Vol2").mkdirs();
        new File(root, "Extra").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "Comics A/Vol2/b1.cbz")))) {
            zip.putNextEntry(new ZipEntry("001.png"));
            zip.write(ImgActivityStartTest.png(Color.BLUE));
            zip.putNextEntry(new ZipEntry("002.png"));
            zip.write(ImgActivityStartTest.png(Color.RED));
        }
        // books beside the subfolder, whose covers are still being made when Vol2 is tapped; a
        // book's id is its size, so each has its own number of pages
        for (int book = 1; book <= 6; book++) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "Comics A/a" + book + ".cbz")))) {
                for (int page = 1; page <= book; page++) {
                    zip.putNextEntry(new ZipEntry("00" + page + ".png"));
                    zip.write(ImgActivityStartTest.png(Color.YELLOW));
                }
            }
        }
        try (SevenZOutputFile seven = new SevenZOutputFile(new File(root, "Extra/seven.cb7"))) {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName("001.png");
            seven.putArchiveEntry(entry);
            seven.write(ImgActivityStartTest.png(Color.GREEN));
            seven.closeArchiveEntry();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        dir = Files.createTempDirectory("servers").toFile();
        smbHost = app.sort.SmbListingTest.smbd("start", dir.getPath(), String.valueOf(freePort()));
        File root = new File(dir, "ftp");
        root.mkdirs();
        File usersFile = new File(dir, "users.properties");
        usersFile.createNewFile();
        ftp = net.socket.FtpClientTest.serve(root, usersFile, ftpPort = freePort());
    }

    /** The books are drawn by Robolectric's graphics, which run in the test's sandbox only. */
    @Before
    public void fillServers() throws Exception {
        fill(new File(dir, "share"));
        fill(new File(dir, "ftp"));
    }

    @AfterClass
    public static void stopServers() throws Exception {
        ftp.stop();
        app.sort.SmbListingTest.smbd("stop", dir.getPath());
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private static ListActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's native graphics set themselves up on the first decode, made here.
        byte[] page = ImgActivityStartTest.png(Color.BLACK);
        BitmapFactory.decodeByteArray(page, 0, page.length);
        ListActivity activity = Robolectric.buildActivity(ListActivity.class,
                new Intent(app, ListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void type(AlertDialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Server types → the form of this type; fills it and saves; answers the saved row's index. */
    private static int saveServer(ListActivity activity, int choice, String... fields) throws InterruptedException {
        shadowOf(activity).clickMenuItem(2131296791);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i += 2) {
            type(form, Integer.parseInt(fields[i]), fields[i + 1]);
        }
        int before = activity.allItems.size();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("saved", () -> !form.isShowing() && activity.allItems.size() > before);
        return activity.allItems.size() - 1;
    }

    private static void tap(AbsListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static void tapEntry(ListActivity activity, String name) throws InterruptedException {
        waitFor(name + " listed", () -> index(activity, name) >= 0 && activity.loadingBar.getVisibility() != View.VISIBLE);
        // The file list's rows are drawn once the card layouts hold the views the adapter
        // casts; till then the tap goes without the row, as ListActivityStartTest's.
        activity.listView.performItemClick(null, index(activity, name), 0);
    }

    private static int index(ListActivity activity, String name) {
        for (int i = 0; i < activity.entries.size(); i++) {
            if (name.equals(((ComicItem) activity.entries.get(i)).fileName)) return i;
        }
        return -1;
    }

    /**
     * The book's row is tapped at once, while the folder's covers are made (on FTP over the same
     * session): the reader it starts shows its first page.
     */
    private static int openBook(ListActivity activity, String name) throws InterruptedException {
        tapEntry(activity, name);
        Intent[] reader = new Intent[1];
        waitFor("reader started", () -> (reader[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ImgActivity.class.getName(), reader[0].getComponent().getClassName());
        ImgActivity img = Robolectric.buildActivity(ImgActivity.class, reader[0]).setup().get();
        ImageView[] shown = new ImageView[1];
        waitFor("first page shown", () -> {
            View item = img.pager == null ? null : img.pager.findViewWithTag(100000000);
            shown[0] = item == null ? null : item.findViewById(R.id.img_img);
            return shown[0] != null && shown[0].getDrawable() != null && shown[0].getDrawable().getIntrinsicWidth() == 60;
        });
        assertFalse(img.isFinishing());
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        Drawable drawable = shown[0].getDrawable();
        drawable.setBounds(0, 0, 60, 90);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(30, 45);
    }

    /**
     * The saved row lists the server's folders, a subfolder tapped at once while the covers of its
     * folder are made too; a CBZ opens in place, a CB7 through the cache, and the CB7 gets its cover.
     */
    private static void opensBooks(ListActivity activity, int row) throws InterruptedException {
        tap(activity.folderList, row);
        tapEntry(activity, "Comics A");
        tapEntry(activity, "Vol2");
        assertEquals(Color.BLUE, openBook(activity, "b1.cbz"));
        tap(activity.folderList, row);
        // Robolectric's StatFs has no free bytes; the download wants five times the book's size.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        tapEntry(activity, "Extra");
        assertEquals(Color.GREEN, openBook(activity, "seven.cb7"));
        long id = ((ComicItem) activity.entries.get(index(activity, "seven.cb7"))).id;
        assertTrue(new File(ArchiveDownloader.getDownloadPath(activity, id), "001.png").isFile());
        // the 7z book's cover is read from the server as the ZIP books' are
        File cover = new File(app.reader.PathUtils.getThumbPath(activity) + "zip/" + id);
        waitFor("seven.cb7's cover made", cover::isFile);
        assertEquals(Color.GREEN, BitmapFactory.decodeFile(cover.getPath()).getPixel(30, 45));
    }

    @Test
    public void aSavedSmb2ServerListsAndOpensItsBooks() throws Exception {
        ListActivity activity = start();
        int row = saveServer(activity, 1, "" + R.id.et_label, "nas", "" + R.id.et_host, smbHost + "/comics",
                "" + R.id.et_user, "reader", "" + R.id.et_password, "secret");
        assertEquals(5, ((Options) activity.allItems.get(row)).pageIndex);
        opensBooks(activity, row);
    }

    /** A bare host (no share) is saved over SMB v2/3 as over SMB v1, and its row lists the shares. */
    @Test
    public void aBareSmb2HostSavesAndListsItsShares() throws Exception {
        ListActivity activity = start();
        int row = saveServer(activity, 1, "" + R.id.et_label, "nas", "" + R.id.et_host, smbHost,
                "" + R.id.et_user, "reader", "" + R.id.et_password, "secret");
        tap(activity.folderList, row);
        waitFor("comics listed", () -> index(activity, "comics") >= 0);
    }

    private static int saveFtp(ListActivity activity) throws InterruptedException {
        return saveServer(activity, 2, "" + R.id.editText_Ident, "ftp", "" + R.id.editText_Address, "127.0.0.1",
                "" + R.id.editText_Port, "" + ftpPort, "" + R.id.editText_User, "reader",
                "" + R.id.editText_Password, "secret");
    }

    @Test
    public void aSavedFtpServerListsAndOpensItsBooks() throws Exception {
        ListActivity activity = start();
        int row = saveFtp(activity);
        assertEquals(3, ((Options) activity.allItems.get(row)).pageIndex);
        opensBooks(activity, row);
        // b1.cbz's cover was read over the session while the book was opened: it is whole
        File cover = new File(app.reader.PathUtils.getThumbPath(activity) + "zip/" + new File(dir, "ftp/Comics A/Vol2/b1.cbz").length());
        waitFor("b1.cbz's cover made", cover::isFile);
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(cover.getPath()).getPixel(30, 45));
    }

    /**
     * Delete started at once on an FTP folder whose covers are being read over the same session:
     * it waits for the cover read in progress, the file goes, and every book left gets its cover.
     */
    @Test
    public void anFtpDeleteStartedWhileTheCoversAreReadDeletesTheFile() throws Exception {
        File many = new File(dir, "ftp/Many");
        many.mkdirs();
        for (int book = 1; book <= 12; book++) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(many, String.format("vol%02d.cbz", book))))) {
                zip.setComment("#".repeat(book)); // a book's id is its size
                for (int page = 0; page < 2 + book % 3; page++) {
                    zip.putNextEntry(new ZipEntry(page + ".png"));
                    zip.write(ImgActivityStartTest.png(Color.YELLOW));
                }
            }
        }
        ListActivity activity = start();
        tap(activity.folderList, saveFtp(activity));
        tapEntry(activity, "Many");
        waitFor("Many listed", () -> index(activity, "vol03.cbz") >= 0 && activity.loadingBar.getVisibility() != View.VISIBLE);
        // the listing ends an action mode 350 ms after it shows its rows
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        activity.findViewById(R.id.edit_button).performClick();
        activity.listView.performItemClick(null, index(activity, "vol03.cbz"), 0);
        activity.deleteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListBrowserTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("vol03.cbz deleted", () -> !new File(many, "vol03.cbz").exists());
        for (File book : many.listFiles()) {
            waitFor(book + "'s cover made", new File(app.reader.PathUtils.getThumbPath(activity) + "zip/" + book.length())::isFile);
        }
    }

    /** New folder in an FTP folder makes the folder on the server, and the list shows it. */
    @Test
    public void newFolderOnFtpMakesTheFolder() throws Exception {
        ListActivity activity = start();
        tap(activity.folderList, saveFtp(activity));
        tapEntry(activity, "Extra");
        waitFor("Extra listed", () -> index(activity, "seven.cb7") >= 0 && activity.loadingBar.getVisibility() != View.VISIBLE);
        activity.findViewById(R.id.new_folder_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ListBrowserTest.dialog();
        ((EditText) shadowOf(ask).getView()).setText("NewFolder");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("NewFolder listed", () -> index(activity, "NewFolder") >= 0);
        assertTrue(new File(dir, "ftp/Extra/NewFolder").isDirectory());
    }

    /** The FTP form's advanced options lie in its panel, which the toggle shows and hides. */
    @Test
    public void theFtpFormsAdvancedOptionsShowOnTheToggle() {
        ListActivity activity = start();
        shadowOf(activity).clickMenuItem(2131296791);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View option = form.findViewById(R.id.checkBox_Advanced_NG);
        assertFalse(option.isShown());
        form.findViewById(R.id.imageButton_AdvContaner_hideshow).performClick();
        assertTrue(option.isShown());
        form.findViewById(R.id.imageButton_AdvContaner_hideshow).performClick();
        assertFalse(option.isShown());
    }

    /** A port too long to be a number is not saved: the form stays open and shows its error line. */
    @Test
    public void anFtpServerWithAPortThatIsNotANumberShowsTheError() {
        ListActivity activity = start();
        shadowOf(activity).clickMenuItem(2131296791);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.editText_Ident, "ftp");
        type(form, R.id.editText_Address, "127.0.0.1");
        type(form, R.id.editText_Port, "99999999999");
        int before = activity.allItems.size();
        assertEquals(View.INVISIBLE, form.findViewById(R.id.textView_Caption).getVisibility());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isShowing());
        assertEquals(View.VISIBLE, form.findViewById(R.id.textView_Caption).getVisibility());
        assertEquals(before, activity.allItems.size());
    }

    @Test
    public void aSavedSmb1ServerListsAndOpensItsBooks() throws Exception {
        ListActivity activity = start();
        int row = saveServer(activity, 0, "" + R.id.et_label, "nas", "" + R.id.et_host, smbHost + "/comics",
                "" + R.id.et_user, "reader", "" + R.id.et_password, "secret");
        assertEquals(2, ((Options) activity.allItems.get(row)).pageIndex);
        opensBooks(activity, row);
    }
}

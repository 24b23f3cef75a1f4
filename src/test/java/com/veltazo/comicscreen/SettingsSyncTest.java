/*
 * Drives the app's screens under Robolectric with native graphics to check that settings take
 * effect, that an expired version sends the user to the store and closes the list when the update
 * is cancelled, and that the purchase screen reports a store that sells nothing. The remaining
 * tests follow reading positions to and from a local DriveServer and back again through push
 * messages. Each test gets a fresh server whose root URL start publishes as the
 * comicscreen.drive.rootUrl system property, and stop clears. waitFor polls the main looper until
 * background work has posted its results. drive() signs in a separate client to read what the
 * server holds.
 */
package com.veltazo.comicscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import app.archive.PageIndexer;
import app.prefs.BaseDataPrefs;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.prefs.XmlStore;
import app.reader.PathUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.veltazo.fcm.CloudSyncCallback;
import com.veltazo.fcm.FCMService;
import com.veltazo.fcm.FcmUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import drive.DriveServer;

/** The settings, the purchase screen, the list's review and update, and cloud sync through Drive. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsSyncTest {

    /**
     * A fresh server for each test; its URL reaches the code under test only through the system
     * property that start sets.
     */
    private DriveServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new DriveServer();
        // Set before any test body builds an activity or client, so everything built in the test
        // sees this server's URL.
        System.setProperty("comicscreen.drive.rootUrl", server.rootUrl());
    }

    @After
    public void stop() {
        // Cleared before the server stops, so no later test inherits a URL pointing at a stopped
        // server.
        System.clearProperty("comicscreen.drive.rootUrl");
        server.stop();
    }

    /**
     * Polls for up to ten seconds, idling the main looper on each pass so results that worker
     * threads post back are delivered. It then checks once more, so a timeout fails the test
     * instead of returning quietly. A condition that turns true on the third pass returns after
     * about 60 ms of sleep.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so that the fragment transaction begun when the activity was set up has run; the
     * settings fragment is then expected as the first fragment in the manager.
     */
    private static PreferenceFragmentCompat settings(SettingActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** What the Drive replacement holds, read as another device signed in to it would. */
    private CloudSyncCallback drive() {
        // A client separate from any that the activities built, so what it reads shows only what
        // actually reached the server.
        CloudSyncCallback drive = new CloudSyncCallback(app);
        boolean[] ready = new boolean[1];
        drive.signInSilently(new CloudSyncCallback.SyncCallback() {
            @Override
            public void onSuccess() {
                ready[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        // ready is read right after signInSilently returns, so a sign-in that reports success
        // later yields null; a chained drive().findFileId then throws rather than passing.
        return ready[0] ? drive : null;
    }

    @Test
    public void leftScrollBarAndThumbnailLimitTakeEffect() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragmentCompat fragment = settings(activity);
        // The progress bar starts hidden on this screen, before anything has been clicked.
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());

        // Moves the list's scroll bar to the left; the effect is checked on a fresh ListActivity
        // at the end of the test.
        fragment.findPreference("set_menu_list_leftscrollbar").performClick();
        // The picker offers the limit in the unit the summary shows: 500 MB is 5 stored.
        fragment.findPreference("set_menu_cache_thumb_size").performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView sizes = picker.getListView();
        assertEquals("500 MB", sizes.getAdapter().getItem(3));
        // Clicking index 3, the 500 MB entry, must store 5, and the summary must end with the same
        // text the picker showed.
        sizes.performItemClick(null, 3, 3);
        // Lets the dialog's click result reach the store and the summary before either is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, new SettingsStore(activity).getMenuCacheThumbSize());
        assertTrue(String.valueOf(fragment.findPreference("set_menu_cache_thumb_size").getSummary()).endsWith("500 MB"));

        // The new list picks up the saved setting when it starts, which shows as the scroll bar
        // position of folderList.
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SCROLLBAR_POSITION_LEFT, list.folderList.getVerticalScrollbarPosition());
    }

    @Test
    public void anExpiredVersionAsksForTheStoreUpdateAndClosesWithoutIt() {
        // With this remote update check stored, the list on start requests the store page for this
        // package with request code 301.
        new BaseDataPrefs(app).setRemoteCheckUpdate(2, 0, "0");
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        ShadowActivity.IntentForResult update = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(301, update.requestCode);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), update.intent.getData());

        // Cancelling that request acts as the user coming back without updating, after which the
        // list must finish.
        shadowOf(list).receiveResult(update.intent, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void productsShowAndATapAsksTheStoreWhichSellsNothing() {
        BaseDataPrefs prefs = new BaseDataPrefs(app);
        // Both product ids go into the full set and the selected set, so the purchase screen has
        // rows to list.
        prefs.setRemoteConfigIabAll(Set.of("pass_1m", "pass_1y"));
        prefs.setRemoteConfigIabSel(Set.of("pass_1m", "pass_1y"));
        ChkActivity activity = Robolectric.buildActivity(ChkActivity.class,
                new Intent().putExtra("is_inapp_user", false)).setup().get();
        // Advances six seconds of looper time and then drains whatever is left, so delayed posts
        // on the purchase screen run before its views are read.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBox) activity.findViewById(R.id.second_check)).isChecked());

        ListView products = activity.findViewById(R.id.price_lst);
        // A height above zero shows that the list was laid out, so getChildAt(1) returns a real
        // row for the second product.
        assertTrue(products.getHeight() > 0);
        View row = products.getChildAt(1);
        assertNotNull(row);
        products.performItemClick(row, 1, products.getItemIdAtPosition(1));
        // The tap ends in a toast naming BILLING_UNAVAILABLE, and the in-app flag stays false.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("BILLING_UNAVAILABLE"));
        assertFalse(new BaseDataPrefs(activity).isInappUser());
    }

    @Test
    public void switchingCloudSyncOnSignsInAndRegistersTheToken() throws Exception {
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        // The menu item clicked here starts SettingActivity; the next line builds that activity
        // from the intent the list sent.
        shadowOf(list).clickMenuItem(2131296797);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        settings(activity).findPreference("set_menu_cloud_sync").performClick();
        // The switch is stored as on at once, before consent or sign-in have finished.
        assertTrue(new SettingsStore(activity).getMenuCloudSync());

        // The user has not consented yet: the consent screen opens, and the user accepts.
        ShadowActivity.IntentSenderRequest consent = shadowOf(activity).getLastIntentSenderRequest();
        assertNotNull(consent);
        // Dispatching RESULT_OK by hand completes the consent flow that the test environment does
        // not run on its own.
        activity.getActivityResultRegistry().dispatchResult(consent.requestCode, Activity.RESULT_OK, new Intent());

        // The token goes up on a worker thread, which hides the progress bar when it is done.
        waitFor(() -> !new BaseDataPrefs(activity).getFirebaseTokenList().isEmpty()
                && activity.progressBar.getVisibility() == View.INVISIBLE);
        // The tokens saved on the device must equal the file names that a second signed-in client
        // lists on the server.
        assertEquals(new BaseDataPrefs(activity).getFirebaseTokenList(), drive().listFileNames());
    }

    @Test
    public void aPositionReadGoesToDriveAndTheListOpenAsksForThePermission() throws Exception {
        N1.c_2.a(app).e(new Intent()); // the user has consented to Drive access before
        new SettingsStore(app).setMenuCloudSync(true);
        // Three 60 by 90 blue PNG pages in the cache directory, with entries named 000.png,
        // 001.png and 002.png.
        File book = new File(app.getCacheDir(), "book.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int i = 0; i < 3; i++) {
                zip.putNextEntry(new ZipEntry("00" + i + ".png"));
                Bitmap page = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
                page.eraseColor(Color.BLUE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                page.compress(Bitmap.CompressFormat.PNG, 100, out);
                zip.write(out.toByteArray());
                zip.closeEntry();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), "application/zip")
                .setClass(app, ImgActivity.class);
        // setup runs create, start and resume, so the reader begins loading the book at once.
        ActivityController<ImgActivity> controller = Robolectric.buildActivity(ImgActivity.class, intent).setup();
        ImgActivity reader = controller.get();
        // Pages are indexed off the main thread; pageCount reaches 3 once the whole archive has
        // been read.
        waitFor(() -> reader.pageCount == 3);
        // Index 2 is the last of the three pages.
        reader.pager.setCurrentItem(2, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        // The reader is left and ends; it saves the page it shows.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Another device, or this one after its copy is gone, gets the position from Drive.
        File local = new File(PathUtils.getCloudSyncPath(app));
        // Exactly one position file is expected in the local sync folder; its name is reused to
        // look the file up on Drive.
        File[] saved = local.listFiles();
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        // The upload runs off the main thread, so the test waits until the server knows the file
        // by that name.
        waitFor(() -> drive().findFileId(name) != null);
        // Deleting the local copy forces syncFromDrive to fetch the file back instead of keeping
        // it.
        assertTrue(saved[0].delete());
        // The restored viewpage is one-based: pager index 2 reads back as 3.
        drive().syncFromDrive();
        assertEquals(3, new XmlStore(app, name.replace(".xml", "")).getInt("viewpage", -1)); // its third page

        // The list's Open button takes that book up again, and without the storage permission
        // it asks for the permission.
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.fabButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theListOpensABookAtThePositionAPushBrought() throws Exception {
        N1.c_2.a(app).e(new Intent());
        new SettingsStore(app).setMenuCloudSync(true);
        // Granting both storage permissions and legacy storage lets the Open button start the
        // reader, unlike the previous test where it asks for permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File book = new File(app.getCacheDir(), "hist.cbz");
        // Four pages in distinct colours, so the pixel read from a page shows which page the
        // reader displays; entries are named 001.png to 004.png.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            for (int i = 0; i < colors.length; i++) {
                zip.putNextEntry(new ZipEntry("00" + (i + 1) + ".png"));
                zip.write(ImgActivityStartTest.png(colors[i]));
                zip.closeEntry();
            }
        }
        ActivityController<ImgActivity> controller = Robolectric.buildActivity(ImgActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(book), "application/zip").setClass(app, ImgActivity.class)).setup();
        ImgActivity reader = controller.get();
        ImgActivityStartTest.pagePixel(reader, 0);
        reader.pager.setCurrentItem(2, 0f);
        ImgActivityStartTest.pagePixel(reader, 2);
        // A full back key press, down then up, leaves the reader as a user would, before the
        // lifecycle is torn down.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        // The book id names the position file, id.xml, both locally and on Drive.
        String id = String.valueOf(reader.bookInfo.id);
        // Waits for the reader's own upload, so the upload below replaces that file instead of
        // racing with it.
        waitFor(() -> drive().findFileId(id + ".xml") != null);

        // Another device read the book to its first page; its position is on Drive, and the push says so.
        long later = System.currentTimeMillis() + 60000;
        // In the position string, as FCMServiceTest reads it, the first field is the book id, the
        // fourth is the page (1 here) and the tenth is the timestamp.
        PageIndexer.writePrefs(app, id + "#0#null#1#4#0#-1#0.0#null#" + later + "#");
        // The file that writePrefs produced is uploaded and then deleted locally, so only the push
        // below can bring it back.
        File synced = XmlStore.getFileFor(app, id);
        boolean[] uploaded = new boolean[1];
        FcmUtil.runWhenReady(app, drive -> { // after the reader's own uploads
            try {
                drive.uploadFile(synced);
                uploaded[0] = synced.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        waitFor(() -> uploaded[0]);
        FCMService service = Robolectric.setupService(FCMService.class);
        // A type 20 message carries no position, so the test idles the looper until the local
        // store reads viewpage 1 from the fetched file.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "20")));
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return new XmlStore(app, id).getInt("viewpage", -1) == 1;
        });
        // Page 1 opens at index 0, whose pixel must be red, the first colour.
        assertEquals(Color.RED, ImgActivityStartTest.pagePixel(openFromList(1), 0));

        // A push of type 40 carries the position itself: the second page.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "40", "version", "0",
                "content", id + "#0#null#2#4#1#-1#0.0#null#" + (later + 60000) + "#")));
        // Page 2 opens at index 1, which is green.
        assertEquals(Color.GREEN, ImgActivityStartTest.pagePixel(openFromList(2), 1));
    }

    /** The list's Open button takes up the last book read; the reader starts on the intent it sends. */
    private ImgActivity openFromList(int page) throws InterruptedException {
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(app, ListActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.fabButton).performClick();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first intent found, because
        // getNextStartedActivity removes each intent it returns.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(list).getNextStartedActivity()) != null);
        // currentPage in the ComicItem extra is one-based: the callers pass pages 1 and 2 and then
        // read indices 0 and 1.
        assertEquals(page, ((ComicItem) next[0].getParcelableExtra("ListDirItem")).currentPage);
        return Robolectric.buildActivity(ImgActivity.class, next[0]).setup().get();
    }
}

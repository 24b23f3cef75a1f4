/*
 * Tests PageCache against the stores around it. It covers the validity check against a remote list
 * of deprecated versions, and the reading position that savePage stores and that PageIndexer,
 * HistoryDao and the synced XmlStore read back. It also covers a later cloud copy overriding a
 * local one, and the changed flag and message gating tied to the list.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.archive.HistoryDao;
import app.archive.PageIndexer;
import app.prefs.BaseDataPrefs;
import app.prefs.XmlStore;
import app.prefs2.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void validUnlessTheInstalledVersionIsListedAsDeprecated() {
        PageCache cache = new PageCache();
        assertTrue(cache.isValid(context));
        // The manifest's versionCode is 1.
        new BaseDataPrefs(context).setRemoteCheckUpdate(0, 0, "3,12");
        // The list 3,12 leaves 1 out, so entries are matched whole: 12 does not count as version
        // 1.
        assertTrue(cache.isValid(context));
        new BaseDataPrefs(context).setRemoteCheckUpdate(0, 0, "3,1");
        assertFalse(cache.isValid(context));
    }

    @Test
    public void savedPageIsReadBackThroughPageIndexerAndHistory() {
        FileInfo info = new FileInfo();
        info.title = "a.zip";
        info.author = "/sdcard/a.zip";
        info.url = "/sdcard";
        info.size = 4242;
        info.width = 2;
        info.height = 1;
        info.frames = 1;
        info.codec = "ch1";
        info.bitrate = 12;
        info.channels = 40;
        info.ratio = 0.5f;
        info.extra1 = "2026-01-02";
        info.timestamp = 1000;
        // FileInfo fields carry the reading position: bitrate comes back as viewPage, channels as
        // fullPage, codec as chapterName and ratio as pageOffset, all looked up by the size 4242.
        PageCache.getInstance().savePage(true, false, info);

        PageIndexer position = new PageIndexer(context, false, 4242);
        assertTrue(position.isLoaded());
        assertEquals(12, position.viewPage);
        assertEquals(40, position.fullPage);
        assertEquals("ch1", position.chapterName);
        assertEquals(0.5f, position.pageOffset, 0f);

        HistoryDao dao = HistoryDao.getInstance(context, false);
        assertEquals(12, dao.getLastViewed().bitrate);
        dao.close();
    }

    @Test
    public void newerCloudCopyWinsOverTheLocalPosition() {
        context.getSharedPreferences("system", 0).edit().putBoolean("set_menu_cloud_sync", true).commit();
        FileInfo info = new FileInfo();
        info.size = 77;
        info.bitrate = 3;
        info.timestamp = 1000;
        PageCache.getInstance().savePage(true, false, info);
        assertEquals(3, new PageIndexer(context, true, 77).viewPage);

        // A copy pushed by another device, written later.
        long later = System.currentTimeMillis() + 60000;
        // The record splits on '#', starts with the size 77 and carries page 9 as its fourth
        // field. It ends with a timestamp later than the local 1000, so it replaces the saved page
        // 3.
        PageIndexer.writePrefs(context, "77#0#null#9#20#0#0#0.0#null#" + later);
        PageIndexer position = new PageIndexer(context, true, 77);
        assertTrue(position.isFromNewStore());
        assertEquals(9, position.viewPage);
        assertEquals(later, position.timestamp);
    }

    @Test
    public void aChapterNameHoldingTheSeparatorIsSyncedWhole() {
        context.getSharedPreferences("system", 0).edit().putBoolean("set_menu_cloud_sync", true).commit();
        FileInfo info = new FileInfo();
        info.size = 78;
        // The chapter name holds '#', the field separator of the record form above, yet the synced
        // store keeps it whole.
        info.codec = "Vol #1/ch#2";
        info.bitrate = 5;
        info.extra1 = "2024-01-01";
        PageCache.getInstance().savePage(true, false, info);
        // The copy that is uploaded for the other devices.
        XmlStore synced = new XmlStore(context, "78");
        assertEquals("Vol #1/ch#2", synced.getString("chapter_nm", null));
        assertEquals(5, synced.getInt("viewpage", -1));
    }

    @Test
    public void touchingABookInTheShownFolderMarksItChanged() {
        PageCache cache = new PageCache();
        cache.watchPath = "/sdcard/comics";
        // Only a book whose parent folder equals watchPath counts: the /elsewhere book leaves the
        // flag false, and the /sdcard/comics book sets it.
        cache.touchParentDir("/elsewhere/b.zip");
        assertFalse(cache.pending.changed);
        cache.touchParentDir("/sdcard/comics/a.zip");
        assertTrue(cache.pending.changed);
        // reset drops the pending state entirely rather than just clearing the flag.
        cache.reset();
        assertNull(cache.pending);
    }

    @Test
    public void messagesReachTheListOnlyWhileItIsAlive() {
        final List<Integer> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(msg.what);
            }
        };
        PageCache cache = new PageCache();
        cache.setHandler(handler);
        // This message is sent before attach, so it is dropped.
        cache.sendMessage(Message.obtain(null, 1));
        Activity list = Robolectric.buildActivity(Activity.class).create().get();
        cache.attach(list);
        cache.sendMessage(Message.obtain(null, 2));
        list.finish();
        // This message is sent after finish and is dropped. Message 2 was queued before finish but
        // handled only at the idle below, and it still arrives, so the check happens at sending,
        // not at handling.
        cache.sendMessage(Message.obtain(null, 3));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(2, (int) got.get(0));
    }
}

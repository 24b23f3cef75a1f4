/*
 * Tests how HistoryDao keeps reading history: the difference between insertHistory and
 * insertRecent rows, the one-row-per-book view of getLatestPerSize, and deletion by time. Each
 * test instance opens its own dao in a field, and close() shuts it after every test. The book
 * helper puts the file name in title and a path in author, and stores the viewed page in bitrate,
 * which the tests read back to tell rows of the same book apart.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.prefs2.FileInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final HistoryDao dao = HistoryDao.getInstance(context, true);

    @After
    public void close() {
        dao.close();
    }

    private static FileInfo book(String name, long size, int viewPage) {
        FileInfo info = new FileInfo();
        info.title = name;
        info.author = "/sdcard/comics/" + name;
        info.url = "/sdcard/comics";
        info.size = size;
        info.width = 2;
        info.height = 1;
        info.bitrate = viewPage;
        return info;
    }

    @Test
    public void insertedHistoryIsReadBackButRecentRowsStayOutOfIt() {
        // Only a.zip goes in through insertHistory and b.zip goes in through insertRecent, so
        // getRecent returns one row while getLastViewed still sees b.zip.
        dao.insertHistory(book("a.zip", 100, 3));
        dao.insertRecent(book("b.zip", 200, 0));

        FileInfo[] recent = dao.getRecent(10);
        assertEquals(1, recent.length);
        assertEquals("a.zip", recent[0].title);
        assertEquals(3, recent[0].bitrate);
        // The last viewed row is the newest one, recent or not.
        assertEquals("b.zip", dao.getLastViewed().title);
    }

    @Test
    public void latestPerSizeKeepsOnlyTheNewestRowOfEachBook() {
        dao.insertHistory(book("a.zip", 100, 3));
        dao.insertHistory(book("b.zip", 200, 1));
        // The two a.zip rows share size 100; only the later one (page 7) is kept, and it is listed
        // ahead of b.zip.
        dao.insertHistory(book("a.zip", 100, 7));

        FileInfo[] latest = dao.getLatestPerSize(10);
        assertEquals(2, latest.length);
        assertEquals("a.zip", latest[0].title);
        assertEquals(7, latest[0].bitrate);
        assertEquals("b.zip", latest[1].title);
    }

    @Test
    public void deleteAfterTimestampRemovesOnlyLaterRows() throws Exception {
        dao.insertHistory(book("old.zip", 100, 1));
        // The two 5 ms sleeps place cut strictly after the first insert and strictly before the
        // second, so the two rows fall on opposite sides of it.
        Thread.sleep(5);
        long cut = System.currentTimeMillis();
        Thread.sleep(5);
        dao.insertHistory(book("new.zip", 200, 1));

        // The cut is passed as a decimal string of epoch milliseconds.
        dao.deleteAfterTimestamp(String.valueOf(cut));
        FileInfo[] left = dao.getRecent(10);
        assertEquals(1, left.length);
        assertEquals("old.zip", left[0].title);
        // After clear the table is empty, and getLastViewed returns null rather than throwing.
        dao.clear();
        assertNull(dao.getLastViewed());
    }
}

/*
 * Runs BookmarkDao under Robolectric: two bookmarks of one file are added, read back sorted, one
 * remark is edited and one bookmark deleted.
 */
package app.archive;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.prefs2.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a bookmark whose page is held in sampleRate and remark in extra3; width 2 and size
     * 100 are what the lookups below pass.
     */
    private static FileInfo mark(int page, String remark) {
        FileInfo info = new FileInfo();
        info.title = "a.zip";
        info.author = "/sdcard/a.zip";
        info.url = "/sdcard";
        info.size = 100;
        info.width = 2;
        info.height = 1;
        info.sampleRate = page;
        info.extra3 = remark;
        return info;
    }

    @Test
    public void insertUpdateRemarkAndDelete() {
        BookmarkDao dao = BookmarkDao.open(context, true);
        // Page 9 goes in before page 4, so the order read back shows sorting, not insertion.
        dao.insertBookmark(mark(9, "later"));
        dao.insertBookmark(mark(4, "first"));

        // Ordered by page (INFOPAGE), then by insertion.
        FileInfo[] marks = dao.getBookmarksByTypeAndSize(2, 100);
        assertEquals(2, marks.length);
        assertEquals(4, marks[0].sampleRate);
        assertEquals("first", marks[0].extra3);

        marks[0].extra3 = "edited";
        dao.updateBookmarkRemark(marks[0]);
        assertEquals("edited", dao.getBookmarksByTypeAndSize(2, 100)[0].extra3);
        assertEquals("later", dao.getBookmarksByTypeAndSize(2, 100)[1].extra3);

        // Deletion is keyed by the type of the row read back; only the page-9 bookmark must
        // remain.
        dao.deleteBookmark(marks[0].type);
        marks = dao.getBookmarksByTypeAndSize(2, 100);
        assertEquals(1, marks.length);
        assertEquals(9, marks[0].sampleRate);
        dao.close();
    }
}

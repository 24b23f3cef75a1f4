/*
 * Exercises FavoriteDao with the Robolectric application context. It adds two favourites, reads
 * them back newest first, renames one by its state value and removes the other by state. The
 * favorite helper fills every field so the checks can show that length and mimeType survive the
 * round trip.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import app.prefs2.TransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static TransferInfo favorite(String name, String path) {
        TransferInfo info = new TransferInfo();
        info.name = name;
        info.path = path;
        info.url = "/sdcard";
        info.length = 1234;
        info.retries = 1;
        info.priority = -1;
        info.mimeType = "/thumb/" + name;
        return info;
    }

    @Test
    public void addRenameAndRemoveAFavourite() {
        FavoriteDao dao = FavoriteDao.getInstance(context, true);
        dao.addFavorite(favorite("first", "/sdcard/first"));
        dao.addFavorite(favorite("second", "/sdcard/second"));

        // getLatest lists the most recent addition first, so "second" is at index 0 and "first" at
        // index 1.
        TransferInfo[] latest = dao.getLatest(10);
        assertEquals(2, latest.length);
        assertEquals("second", latest[0].name);
        assertEquals(1234, latest[0].length);
        assertEquals("/thumb/second", latest[0].mimeType);

        // The state value read back from getLatest is the key that both updateName and removeBySeq
        // take.
        dao.updateName(latest[1].state, "renamed");
        assertTrue(dao.hasFavorite("renamed"));
        assertFalse(dao.hasFavorite("first"));

        dao.removeBySeq(latest[0].state);
        latest = dao.getLatest(10);
        assertEquals(1, latest.length);
        assertEquals("renamed", latest[0].name);
        dao.close();
    }
}

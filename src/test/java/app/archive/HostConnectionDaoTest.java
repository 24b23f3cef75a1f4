/*
 * Round-trips one host record through HostConnectionDao: insert, read by id, update, list and
 * delete. The host helper fills Options with the name in label, the address in tag and the number
 * 445 in mode, and sets lastError, sourceId and filter as well, so the read-back can check that
 * those fields persist.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.prefs2.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostConnectionDaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Options host(String name, String ip) {
        Options o = new Options();
        o.pageIndex = 2;
        o.label = name;
        o.tag = ip;
        o.mode = 445;
        o.lastError = "user";
        o.sourceId = "secret";
        o.filter = "/share";
        return o;
    }

    @Test
    public void insertUpdateAndDeleteAHost() {
        HostConnectionDao dao = HostConnectionDao.open(context, true);
        // insertHost returns a long row id. It is narrowed to int for getHost and matches the
        // sortOrder of the record read back.
        int seq = (int) dao.insertHost(host("nas", "127.0.0.1"));

        Options stored = dao.getHost(seq);
        assertEquals(seq, stored.sortOrder);
        assertEquals("nas", stored.label);
        assertEquals(445, stored.mode);
        assertEquals("secret", stored.sourceId);
        assertEquals("/share", stored.filter);

        Options changed = host("nas2", "127.0.0.2");
        changed.mode = 1445;
        // updateHost takes the stored record and the new values. The listing afterwards still
        // holds one row, with label, tag and mode replaced.
        dao.updateHost(stored, changed);
        Options[] all = dao.getAllHosts();
        assertEquals(1, all.length);
        assertEquals("nas2", all[0].label);
        assertEquals("127.0.0.2", all[0].tag);
        assertEquals(1445, all[0].mode);

        dao.deleteHost(all[0]);
        // After deleteHost, getHost for the same id returns null.
        assertNull(dao.getHost(seq));
        dao.close();
    }
}

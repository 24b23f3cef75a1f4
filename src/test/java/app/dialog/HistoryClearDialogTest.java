/*
 * Checks that choosing one day in HistoryClearDialog deletes history rows read within the last 24
 * hours and then sends message 0 to the handler passed in. insert adds a row through HistoryDao,
 * then rewrites its TIMESTAMP column with direct SQL to backdate it by the given age. names lists
 * the remaining titles through getRecent.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.archive.DbHelper;
import app.archive.HistoryDao;
import app.prefs2.FileInfo;

import com.veltazo.comicscreen.AboutActivity;
import com.veltazo.comicscreen.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryClearDialogTest {
    /**
     * One hour in milliseconds: 3600 times 1000.
     */
    private static final long HOUR = 3600_000L;

    /** A history row read at the given age. */
    private static void insert(Activity host, String name, long ageMillis) {
        FileInfo info = new FileInfo();
        info.title = name;
        info.author = "/sdcard/comics/" + name;
        info.url = "/sdcard/comics";
        info.size = name.hashCode();
        info.width = 2;
        info.height = 1;
        // The dao is closed before DbHelper opens a writable database on the same data.
        HistoryDao dao = HistoryDao.getInstance(host, true);
        dao.insertHistory(info);
        dao.close();
        DbHelper helper = new DbHelper(host);
        SQLiteDatabase db = helper.getWritableDatabase();
        // TIMESTAMP holds epoch milliseconds, so now minus the age places the row that far in the
        // past; NAME picks the row just inserted.
        db.execSQL("UPDATE TB_HISTORY SET TIMESTAMP = ? WHERE NAME = ?",
                new Object[] {System.currentTimeMillis() - ageMillis, name});
        helper.close();
    }

    private static List<String> names(Activity host) {
        HistoryDao dao = HistoryDao.getInstance(host, false);
        List<String> names = new ArrayList<>();
        for (FileInfo info : dao.getRecent(10)) {
            names.add(info.title);
        }
        dao.close();
        return names;
    }

    @Test
    public void theDayPickedClearsWhatWasReadWithinIt() {
        Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The ages are 72 h, 12 h, 3 h and 10 min, so a 24-hour cut leaves only week.zip older
        // than the window.
        insert(host, "week.zip", 72 * HOUR);
        insert(host, "morning.zip", 12 * HOUR);
        insert(host, "lunch.zip", 3 * HOUR);
        insert(host, "now.zip", HOUR / 6);

        final List<Integer> sent = new ArrayList<>();
        new HistoryClearDialog(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_clr_history_opt3).performClick();  // one day
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The last 24 hours go (1 h would keep lunch, 5 h morning, 7 days would take week too).
        assertEquals(List.of("week.zip"), names(host));
        // Exactly one message is sent, and its what is 0.
        assertEquals(List.of(0), sent);
    }
}

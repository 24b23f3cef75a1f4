/*
 * Walks one bookmark through InfoEditDialog in add, edit and remove modes and checks the rows
 * BookmarkDao keeps. use opens a dialog for the record, types into the remark field when given
 * text, presses a button and idles the main looper. The result callback appends to a list, which
 * ends as 0, 1, 2 for add, edit and remove. marks reads bookmarks with
 * getBookmarksByTypeAndSize(2, 100), the values set on the page as width and size.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import app.archive.BookmarkDao;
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
public class InfoEditDialogTest {

    private static FileInfo[] marks(Activity host) {
        BookmarkDao dao = BookmarkDao.open(host, false);
        FileInfo[] marks = dao.getBookmarksByTypeAndSize(2, 100);
        dao.close();
        return marks;
    }

    /** Opens the dialog, types the remark if given and presses the button. */
    private static void use(Activity host, FileInfo info, boolean add, String typed, int button, List<Integer> results) {
        // results::add receives the int code each dialog reports once its button is handled.
        new InfoEditDialog(host, info, add, results::add);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView remark = dialog.findViewById(R.id.value_bookmark_edit_text);
        if (typed != null) {
            remark.setText(typed);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsEditsAndRemovesABookmark() {
        Activity host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        FileInfo page = new FileInfo();
        page.title = "a.zip";
        page.author = "/sdcard/a.zip";
        page.url = "/sdcard";
        page.size = 100;
        page.width = 2;
        page.sampleRate = 4;
        page.channels = 20;
        List<Integer> results = new ArrayList<>();

        // Add mode with the positive button stores the typed remark in extra3 and keeps the page's
        // sampleRate of 4.
        use(host, page, true, "fight scene", DialogInterface.BUTTON_POSITIVE, results);
        FileInfo[] marks = marks(host);
        assertEquals(1, marks.length);
        assertEquals("fight scene", marks[0].extra3);
        assertEquals(4, marks[0].sampleRate);

        // Edit mode shows the stored remark; the user changes it.
        use(host, marks[0], false, "rematch", DialogInterface.BUTTON_POSITIVE, results);
        assertEquals("rematch", marks(host)[0].extra3);

        // In edit mode the neutral button removes the bookmark; with null the remark field is left
        // as shown.
        use(host, marks(host)[0], false, null, DialogInterface.BUTTON_NEUTRAL, results);
        assertEquals(0, marks(host).length);
        assertEquals(List.of(0, 1, 2), results);
    }
}

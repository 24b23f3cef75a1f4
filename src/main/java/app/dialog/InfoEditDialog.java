/*
 * Builds and shows a bookmark dialog from its constructor, either adding a new bookmark or editing
 * or removing an existing one. inflateContent must run before the mode setup because both modes
 * read editText. The buttons must be added before create(), which is why create and show come
 * last. Each action opens BookmarkDao, does one operation, closes it and reports a status code to
 * ResultListener: 0 for insert, 1 for remark update and 2 for delete. Any exception is printed,
 * and the listener is then not called.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veltazo.comicscreen.R;

import app.archive.BookmarkDao;
import app.prefs2.FileInfo;

public class InfoEditDialog extends AlertDialog.Builder {

    TextView editText;
    TextView nameView;
    TextView pageView;
    AlertDialog dialog;

    public InfoEditDialog(final Context context, final FileInfo fileInfo, final boolean enableEdit, final ResultListener listener) {
        super(context);
        // When enableEdit is true the title is add_a_bookmark, otherwise edit_a_bookmark.
        if (enableEdit) {
            setTitle(R.string.add_a_bookmark);
        } else {
            setTitle(R.string.edit_a_bookmark);
        }
        setCancelable(false);
        inflateContent(context, fileInfo);
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        if (enableEdit) {
            setupEditMode(context, fileInfo, listener);
        } else {
            setupReadMode(context, fileInfo, listener);
        }
        dialog = create();
        dialog.show();
    }

    /**
     * Saves the typed text into extra3 and inserts the FileInfo as a new bookmark, then shows a
     * toast and reports 0.
     */
    private void setupEditMode(final Context context, final FileInfo i, final ResultListener listener) {
        editText.requestFocus();
        setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String userInfo = editText.getText().toString();
                    i.extra3 = userInfo;
                    BookmarkDao bookmarkDao = BookmarkDao.open(context, true);
                    bookmarkDao.insertBookmark(i);
                    bookmarkDao.close();
                    Toast.makeText(context, R.string.updated_successfully, Toast.LENGTH_SHORT).show();
                    listener.onResult(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void inflateContent(final Context context, final FileInfo fileInfo) {
        View mainView = View.inflate(context, R.layout.info_and_edit_layout, null);
        setView(mainView);
        editText = mainView.findViewById(R.id.value_bookmark_edit_text);
        nameView = mainView.findViewById(R.id.value_bookmark_name);
        pageView = mainView.findViewById(R.id.value_bookmark_page);
        // For width 2, the name shows codec and bitrate only when frames is positive, and the page
        // reads (sampleRate + 1)/channels: sampleRate 4 and channels 20 show "5/20". Any other
        // width shows only the title.
        if (fileInfo.width == 2) {
            if (0 < fileInfo.frames) {
                nameView.setText(fileInfo.codec + "  [" + fileInfo.bitrate + "]");
            } else {
                nameView.setText(null);
            }
            pageView.setText((1 + fileInfo.sampleRate) + "/" + fileInfo.channels);
        } else {
            nameView.setText(fileInfo.title);
            pageView.setText(null);
        }
    }

    /**
     * Prefills the text from extra3 when it is not null. Done writes the text back and updates the
     * remark (status 1), and Remove deletes the bookmark keyed by fileInfo.type (status 2).
     */
    private void setupReadMode(final Context context, final FileInfo fileInfo, final ResultListener listener) {
        String extra3 = fileInfo.extra3;
        if (null != extra3) {
            editText.setText(String.valueOf(extra3));
        }
        setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String updateProperty = editText.getText().toString();
                    fileInfo.extra3 = updateProperty;
                    BookmarkDao bookmarkDao = BookmarkDao.open(context, true);
                    bookmarkDao.updateBookmarkRemark(fileInfo);
                    bookmarkDao.close();
                    listener.onResult(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    BookmarkDao bookmarkDao = BookmarkDao.open(context, true);
                    bookmarkDao.deleteBookmark(fileInfo.type);
                    bookmarkDao.close();
                    listener.onResult(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gets 0 after an insert, 1 after a remark update and 2 after a delete.
     */
    public interface ResultListener {
        void onResult(int status);
    }

}

/*
 * Asks which action to apply to the items checked in a list, then runs it off the UI thread while
 * showing progress. Once the buttons exist, the constructor replaces the positive button's
 * handling with ActionClickListener. That listener records the chosen mode in selectedMode,
 * switches the dialog to a busy state and starts an ActionWorker thread that calls performAction.
 * performAction deletes files, removes their cached data through processSelection, or drops
 * history rows, then reports the mode through ActionCallback and dismisses the dialog. The view
 * fields are package-visible because the listener reads and changes them.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.archive.FileUtils;
import app.archive.HistoryDao;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.reader.AppContext;
import com.veltazo.comicscreen.R;
import com.veltazo.fcm.CloudSyncCallback;
import com.veltazo.fcm.FcmUtil;

public class ListActionDialog extends AlertDialog.Builder {

    /**
     * Receives the mode that was run (0, 1 or 2), or -1 when the neutral button is pressed.
     */
    public interface ActionCallback {
        void onResult(int defaultResult);
    }

    TextView messageView;

    RadioGroup modeGroup;

    RadioButton optionOne;

    RadioButton optionTwo;

    RadioButton optionThree;

    Button positiveButton;

    Button negativeButton;

    Button neutralButton;

    ProgressBar progressBar;

    AlertDialog dialog;

    /**
     * Set by ActionClickListener before the worker starts; stays -1 until then.
     */
    int selectedMode = -1;

    public ListActionDialog(final AppContext appContext, final Activity activity,
                            final AbsListView view,
                            final ArrayList comics,
                            final int typeIndex,
                            final ActionCallback callback) {

        super(activity);
        setTitle(R.string.btn_delete);
        initViews(activity);
        setCancelable(false);
        // The listener is null here because the real handler is put on the button after show(),
        // which keeps the dialog open on click so progress can be shown.
        setPositiveButton(R.string.confirm, null);
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The neutral button is only visible while work runs; pressing it reports -1 and
                // the default button handling closes the dialog, while the worker thread keeps
                // running.
                callback.onResult(-1);
            }
        });
        dialog = create();
        dialog.show();
        // getButton only returns the buttons once the dialog has been shown, hence these lookups
        // follow show().
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setVisibility(View.GONE);
        positiveButton.setOnClickListener(new ActionClickListener(this, typeIndex, appContext, activity, view, comics, callback));
    }


    /**
     * Collects keys for every checked item into one set, using the FileUtils collector and client
     * that belong to the storage type, then deletes the cache files for each key. The set drops
     * duplicate keys, so each cache entry is deleted once even if several items produce it.
     */
    private void processSelection(AppContext appContext, Activity activity,
                                  SparseBooleanArray checked, ArrayList comics, int types, boolean useCloudSync) {

        HashSet selection = new HashSet();

        for (int n = 0; n < checked.size(); n++) {

            if (checked.valueAt(n)) {

                if (types == 1) {

                    FileUtils.collectLocalFileSizes(activity, selection, ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                } else if (types == 2) {

                    FileUtils.collectSmb1Names(activity, selection, appContext.getSmb1Context(), ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                } else if (types == 5) {

                    FileUtils.collectSmb2Names(activity, selection, appContext.getSmb2Context(), ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                } else if (types == 3) {
                    try {

                        FileUtils.collectFtpFileSizes(activity, selection, ((ComicItem) comics.get(checked.keyAt(n))).filePath, appContext.getFtpClient());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (types == 4) {

                    FileUtils.collectSafFileSizes(activity, selection, ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                }
            }
        }

        if (!useCloudSync) {

            for (Iterator i = selection.iterator(); i.hasNext(); ) {

                // Elements are cast to Long, so every collector must add Long values.
                Long fileSize = (Long) i.next();
                FileUtils.deleteCacheFiles(activity, null, fileSize);
            }

        } else {

            // With cloud sync on, deleteCacheFiles also fills this set, and a non-empty set is
            // handed to FcmUtil once it is ready.
            HashSet deletedThumbnails = new HashSet();

            for (Iterator i = selection.iterator(); i.hasNext(); ) {

                Long fileSize = (Long) i.next();
                FileUtils.deleteCacheFiles(activity, deletedThumbnails, fileSize);
            }

            if (!deletedThumbnails.isEmpty()) {

                FcmUtil.runWhenReady(activity,
                        cloudSyncCallback -> FcmUtil.saveAndNotify(activity, (CloudSyncCallback) cloudSyncCallback, deletedThumbnails));
            }
        }
    }


    /**
     * Runs on the ActionWorker thread, so file and network work stays off the UI thread and the
     * callback is called on that thread as well. checked maps list positions to flags, and its
     * keys index directly into comics.
     */
    public void performAction(AppContext appContext, Activity activity, AbsListView view, ArrayList comics, int selectedMode, int types, ActionCallback callback) {

        boolean useCloudSync = (new SettingsStore(activity)).getMenuCloudSync();
        SparseBooleanArray checked = view.getCheckedItemPositions();

        // Null when the list has no choice mode; then nothing is changed, but the callback still
        // gets the mode and the dialog is dismissed.
        if (checked != null) {

            int n;
            if (selectedMode == 0) {

                // Cache cleanup for types 1, 2 and 5 runs before the deletion loop, while the
                // items are still at their paths; types 3 and 4 get no cache cleanup in this mode.
                if (types == 1 || types == 2 || types == 5) {

                    processSelection(appContext, activity, checked, comics, types, false);
                }

                for (n = 0; n < checked.size(); n++) {

                    // Positions that were unchecked can stay in the array with a false value, so
                    // each entry is tested.
                    if (checked.valueAt(n)) {

                        if (types == 1) {

                            FileUtils.purgeDeletedMedia(activity, ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                        } else if (types == 2) {

                            FileUtils.deleteSmb1Item(activity, appContext.getSmb1Context(), ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                        } else if (types == 5) {

                            FileUtils.deleteSmb2Item(activity, appContext.getSmb2Context(), ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                        } else if (types == 3) {
                            try {

                                FileUtils.deleteFtpTree(activity, appContext.getFtpClient(), ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (types == 4) {

                            FileUtils.deleteSafDocument(activity, ((ComicItem) comics.get(checked.keyAt(n))).filePath);
                        }
                    }
                }
            } else if (selectedMode == 1) {

                // Mode 1 only clears cached data, following the cloud sync setting; the files
                // themselves are kept.
                processSelection(appContext, activity, checked, comics, types, useCloudSync);
            } else if (selectedMode == 2) {

                ArrayList historyIds = new ArrayList();

                ArrayList historyNames = new ArrayList();

                for (n = 0; n < checked.size(); n++) {

                    if (checked.valueAt(n)) {

                        ComicItem comicItem = (ComicItem) comics.get(checked.keyAt(n));

                        // Available items are removed from history by id and the others by file
                        // path, so the two lists go to different DAO calls.
                        if (comicItem.available) {

                            historyIds.add(comicItem.id);
                        } else {

                            historyNames.add(comicItem.filePath);
                        }
                    }
                }

                HistoryDao hdDao = HistoryDao.getInstance(activity, true);
                hdDao.deleteBySizes(historyIds);
                hdDao.deleteByPaths(historyNames);
                hdDao.close();
            }
        }

        callback.onResult(selectedMode);
        dialog.dismiss();
    }


    private void initViews(Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_comic_action, null);
        messageView = view.findViewById(R.id.dialog_comic_action_message);
        modeGroup = view.findViewById(R.id.dialog_comic_action_option_group);
        optionOne = view.findViewById(R.id.dialog_comic_action_option1);
        optionTwo = view.findViewById(R.id.dialog_comic_action_option2);
        optionThree = view.findViewById(R.id.dialog_comic_action_option3);
        modeGroup.check(optionOne.getId());
        progressBar = view.findViewById(R.id.dialog_comic_action_progress_bar);
        setView(view);
    }

}

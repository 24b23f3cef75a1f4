/*
 * Shows a modal choice of how much viewing history to remove and performs the removal when it is
 * confirmed. The constructor builds the dialog, wires its buttons and shows it at once, so
 * creating an instance is all a caller does. On confirm, the checked radio button picks a cutoff
 * computed from the current time. A write-mode HistoryDao is then opened, the deletion runs on the
 * calling thread and the DAO is closed. Afterwards the handler receives an empty message with what
 * 0.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Calendar;

import app.archive.HistoryDao;
import com.veltazo.comicscreen.R;

public class HistoryClearDialog extends AlertDialog.Builder {

    /**
     * The option fields are matched by view id in the confirm handler; fourthOption and
     * fifthOption are bound to the third and fourth layout options.
     */
    private RadioButton firstOption;

    private RadioButton secondOption;

    private RadioButton allOption;

    private RadioButton fourthOption;

    private RadioButton fifthOption;

    private RadioGroup optionGroup;

    public HistoryClearDialog(Context context, Handler handler) {
        super(context);
        setTitle(R.string.clr_history);
        buildView(context);
        // Not cancelable, so back or an outside touch cannot close it; only the two buttons do.
        setCancelable(false);
        setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int selectedId = optionGroup.getCheckedRadioButtonId();
                int firstId = firstOption.getId();
                int secondId = secondOption.getId();
                int thirdId = fourthOption.getId();
                int fourthId = fifthOption.getId();
                int allId = allOption.getId();
                // Each cutoff branch moves this calendar back from now; e.g. the one-hour option
                // at 14:30 gives 13:30, passed on as its epoch milliseconds in string form.
                Calendar cal = Calendar.getInstance();

                if (selectedId == firstId) {

                    cal.add(Calendar.HOUR, -1);
                    HistoryDao historyDao = HistoryDao.getInstance(context, true);
                    historyDao.deleteAfterTimestamp(String.valueOf(cal.getTimeInMillis()));
                    historyDao.close();
                } else if (selectedId == secondId) {

                    cal.add(Calendar.HOUR, -5);
                    HistoryDao historyDao = HistoryDao.getInstance(context, true);
                    historyDao.deleteAfterTimestamp(String.valueOf(cal.getTimeInMillis()));
                    historyDao.close();
                } else if (selectedId == thirdId) {

                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    HistoryDao historyDao = HistoryDao.getInstance(context, true);
                    historyDao.deleteAfterTimestamp(String.valueOf(cal.getTimeInMillis()));
                    historyDao.close();
                } else if (selectedId == fourthId) {

                    cal.add(Calendar.DAY_OF_MONTH, -7);
                    HistoryDao historyDao = HistoryDao.getInstance(context, true);
                    historyDao.deleteAfterTimestamp(String.valueOf(cal.getTimeInMillis()));
                    historyDao.close();
                } else if (selectedId == allId) {
                    HistoryDao historyDao = HistoryDao.getInstance(context, true);
                    historyDao.clear();
                    historyDao.close();
                }
                // Sent even when no option is checked, because getCheckedRadioButtonId then
                // returns -1 and matches no branch, so the caller is signalled in every case.
                handler.sendEmptyMessage(0);
            }
        });
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        create().show();
    }


    /**
     * Inflates the layout and binds the group and options; the confirm handler reads these fields,
     * so this must run before the dialog is shown.
     */
    private void buildView(Context context) {
        View view = View.inflate(context, R.layout.dialog_clr_history, null);
        optionGroup = view.findViewById(R.id.filter_option_group);
        firstOption = view.findViewById(R.id.dialog_clr_history_opt1);
        secondOption = view.findViewById(R.id.dialog_clr_history_opt2);
        fourthOption = view.findViewById(R.id.dialog_clr_history_opt3);
        fifthOption = view.findViewById(R.id.dialog_clr_history_opt4);
        allOption = view.findViewById(R.id.dialog_clr_history_opt5);
        setView(view);
    }

}

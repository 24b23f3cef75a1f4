/*
 * Handles the positive button of ListActionDialog. It maps the checked radio button to mode 0, 1
 * or 2 in the owner's selectedMode, puts the dialog into a busy state and starts a new
 * ActionWorker thread with the arguments captured here. It writes the owner's fields directly, so
 * it must only run after the owner's views are bound and the dialog is shown.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

import app.reader.AppContext;

class ActionClickListener implements View.OnClickListener {

    final ListActionDialog owner;

    final int actionType;

    final AppContext appContext;

    final Activity activity;

    final AbsListView view;

    final ArrayList list;

    final ListActionDialog.ActionCallback callback;


    ActionClickListener(ListActionDialog owner, int actionType, AppContext appContext, Activity activity, AbsListView view, ArrayList list, ListActionDialog.ActionCallback callback) {
        this.owner = owner;
        this.actionType = actionType;
        this.appContext = appContext;
        this.activity = activity;
        this.view = view;
        this.list = list;
        this.callback = callback;
    }


    public void onClick(View v) {

        int selectedId = owner.modeGroup.getCheckedRadioButtonId();
        // If none of the three ids matches, selectedMode keeps its earlier value, which is -1
        // before the first click.
        if (selectedId == owner.optionOne.getId()) {
            owner.selectedMode = 0;
        } else if (selectedId == owner.optionTwo.getId()) {
            owner.selectedMode = 1;
        } else if (selectedId == owner.optionThree.getId()) {
            owner.selectedMode = 2;
        }
        owner.positiveButton.setVisibility(View.GONE);
        owner.negativeButton.setVisibility(View.GONE);

        // For action type 3 the neutral button stays hidden, so no button is offered while that
        // run is in progress.
        if (actionType != 3) {
            owner.neutralButton.setVisibility(View.VISIBLE);
        }
        owner.messageView.setEnabled(false);
        owner.modeGroup.setEnabled(false);
        owner.optionOne.setEnabled(false);
        owner.optionTwo.setEnabled(false);
        owner.progressBar.setVisibility(View.VISIBLE);
        new Thread(new ActionWorker(this)).start();
    }

}

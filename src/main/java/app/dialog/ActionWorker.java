/*
 * Runnable body for the thread started by ActionClickListener; it calls the owner's performAction
 * with the listener's captured arguments and the mode recorded at click time.
 */
package app.dialog;

class ActionWorker implements Runnable {

    final ActionClickListener clickListener;


    ActionWorker(ActionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void run() {
        // An FTP action has AppContext's shared session to itself: it waits for a cover read in
        // progress, and the list's cover scan waits for it.
        synchronized (this.clickListener.actionType == 3 ? this.clickListener.appContext.getFtpClient() : this) {
            this.clickListener.owner.performAction(this.clickListener.appContext, this.clickListener.activity, this.clickListener.view, this.clickListener.list, this.clickListener.owner.selectedMode, this.clickListener.actionType, this.clickListener.callback);
        }
    }

}

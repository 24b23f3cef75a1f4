/*
 * Shows a progress dialog while a background thread copies the job's file with a FileCopier chosen
 * by job type. The cancel button and Back set a shared AtomicBoolean that is also passed to the
 * copier, and an IOException sets it too. When the thread ends it dismisses the dialog, and the
 * dismiss listener calls onSuccess or onCancel depending on that flag. Progress reports arrive on
 * the worker thread and are posted to the main thread before they touch the views.
 */
package app.dialog;

import com.veltazo.comicscreen.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.pdf.FileCopier;
import app.pdf.FolderCopier;
import app.pdf.RemotePdfSource;
import app.pdf.StreamCopier;
import app.prefs.ComicItem;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/* Progress dialog that runs a file task on a background thread. */
public class TaskProgressDialog extends AlertDialog.Builder {

        public interface TaskListener {
                void onSuccess();
                void onCancel();}

        ProgressBar progressBar;
        ProgressBar secondaryProgressBar;
        TextView titleText;
        TextView countText;
        AlertDialog progressDialog;

        Activity activity;
        ComicItem job;
        TaskListener listener;
        /**
         * Written from the UI thread by the cancel handlers and from the worker on IOException,
         * and read by the dismiss listener, hence atomic.
         */
        AtomicBoolean cancelled = new AtomicBoolean();

        public TaskProgressDialog(Activity a, ComicItem j, TaskListener l){
                super(a);
                activity = a;
                job = j;
                listener = l;
                buildView(activity);
                setCancelable(true);
                setNegativeButton(R.string.menukey_cancel,
                        new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        // Clicking it also dismisses the dialog, so the dismiss
                                        // listener sees the flag already set.
                                        cancelled.set(true);}});
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                cancelled.set(true);}});
                // The dialog and its dismiss listener exist before the thread starts, so the
                // worker's final dismiss always finds progressDialog set.
                showDialog();
                startTask(activity);}

	private void buildView(Activity act) {
                View dialogView = View.inflate(act, R.layout.dialog_sort_progress, null);
                progressBar = dialogView.findViewById(R.id.sort_dialog_progress);
                secondaryProgressBar = dialogView.findViewById(R.id.sort_dialog_progress_too);
                // The second bar is hidden; only one progress value is reported.
                secondaryProgressBar.setVisibility(View.GONE);
                titleText = dialogView.findViewById(R.id.sort_dialog_title);
                titleText.setText(job.fileName);
                countText = dialogView.findViewById(R.id.sort_dialog_count);
                countText.setText("");
                setView(dialogView);}

        private void startTask(Activity act) {
                Runnable task = new Runnable() {
                        @Override
                        public void run() {
                                FileCopier fileCopier = null;
                                try {
                                        // The copier depends on the type: 2 uses a stream copier,
                                        // 5 a remote PDF source, 3 a folder copier that also takes
                                        // the job id.
                                        if (job.type == 2) fileCopier = new StreamCopier(job.filePath);
                                        if (job.type == 5) fileCopier = new RemotePdfSource(job.filePath);
                                        if (job.type == 3) fileCopier = new FolderCopier(job.filePath, job.id);
                                        fileCopier.setTag(job.tag);
                                        fileCopier.open(act, job.type, 2);
                                        // The copier's count becomes the bar's max, which the
                                        // progress text also shows as the total.
                                        progressBar.setMax(fileCopier.getCount());
                                        fileCopier.copy(progressListener, cancelled);}
                                catch(IOException e) {e.printStackTrace(); cancelled.set(true);} 
				finally {
					// Runs after success, failure and cancellation alike.
					fileCopier.close();
				        // Dismissing triggers the dismiss listener, which reports success unless
				        // the cancel button, Back or an IOException set the flag.
				        progressDialog.dismiss();}}};
                new Thread(task).start();}

        private void showDialog() {
                // Guard so the dialog and its listener are created only once.
                if (progressDialog == null) {
                        progressDialog = create();
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                        if(!cancelled.get()) listener.onSuccess();
					else listener.onCancel();}});
                        // Taps outside do not close the dialog; Back still cancels it because the
                        // builder is cancelable.
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();}}

        FileCopier.ProgressListener progressListener = new FileCopier.ProgressListener() {
                @Override
                public void onProgress(final int target) {
                        // Shown one-based: a report of 0 displays "1 /" followed by the bar's max.
                        final int currentTarget = target + 1;
                        // Views may only be changed on the main thread, so the update is posted to
                        // the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                        countText.setText(String.valueOf(currentTarget)
                                        + " /" + String.valueOf(progressBar.getMax()));
                                        progressBar.setProgress(currentTarget);}});}};}

/*
 * Turns the result code from a ChoiceDialog into the next step for one ComicItem, either
 * delivering it through the shared UriOpener or handing off to a ColorPickerDialog.
 */
package app.archive;

import android.widget.Toast;

import com.veltazo.comicscreen.R;

import app.dialog.ChoiceDialog;
import app.prefs.ComicItem;

class ChoiceListener implements ChoiceDialog.ArchiveCheckCallback {
	final UriOpener opener;
	final ComicItem item;

	ChoiceListener(UriOpener opener, ComicItem item) {
		this.opener = opener;
		this.item = item;
	}
	@Override
	public void onChoice(final int result) {
		if (result == -1) {
			// Error
			Toast.makeText(opener.activity, R.string.file_not_supported, Toast.LENGTH_SHORT).show();
		}
		if (result == 0) {
			opener.deliverResult(item, null);
		}
		if (result == 1) {
			// The retry listener keeps this object so it can reach the same opener and item when
			// the chooser answers.
			final ColorPickerDialog.ConfirmListener callback = new RetryOrFinishListener(this);
			ColorPickerDialog chooser = new ColorPickerDialog();
			chooser.show(opener.activity, item, callback);
		}
	}
}

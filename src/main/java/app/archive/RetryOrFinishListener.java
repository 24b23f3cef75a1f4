/*
 * Answers the ColorPickerDialog for a ChoiceListener: confirming delivers its item through its
 * UriOpener, and cancelling finishes the activity.
 */
package app.archive;

class RetryOrFinishListener implements ColorPickerDialog.ConfirmListener {
	final ChoiceListener listener;

	RetryOrFinishListener(ChoiceListener listener) {
		this.listener = listener;
	}
	@Override
	public void onConfirm() {
		listener.opener.deliverResult(listener.item, null);
	}
	@Override
	public void onCancel() {
		listener.opener.activity.finish();
	}
}

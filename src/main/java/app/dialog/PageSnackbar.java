package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar at the bottom of the page frame with a page jump (or a link) and close/back buttons. Like a
 * Snackbar, a duration of -2 keeps it until it is dismissed; -1 and 0 close it after a short or a
 * long time.
 */
public class PageSnackbar {

	static final int SHORT_MS = 1500;
	static final int LONG_MS = 2750;

	final FrameLayout parent;
	final LinearLayout view;
	final int duration;
	final Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			dismiss();
		}
	};

	private PageSnackbar(FrameLayout parent, int duration) {
		this.parent = parent;
		this.duration = duration;
		Context context = parent.getContext();
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
	}

	public static PageSnackbar make(FrameLayout parent, int duration) {
		if (parent == null) throw new IllegalArgumentException("no parent to show the bar in");
		return new PageSnackbar(parent, duration);
	}

	public View getView() {
		return view;
	}

	/** Adds a close and a back button at the start of the bar. */
	public void setButtons(View.OnClickListener closeListener, View.OnClickListener backListener) {
		view.addView(button("\u2715", closeListener));
		view.addView(button("\u21A9", backListener));
	}

	/** Adds the main action, e.g. the page to jump to. */
	public void setAction(String text, View.OnClickListener listener) {
		view.addView(button(text, listener), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	}

	/** Adds a link, shown on one line and cut in the middle, that opens when clicked. */
	public void setLinkAction(String url, View.OnClickListener listener) {
		TextView link = new TextView(view.getContext());
		link.setText(url);
		link.setTextColor(Color.parseColor("#80d8ff"));
		link.setSingleLine(true);
		link.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		link.setPadding(24, 24, 24, 24);
		link.setOnClickListener(listener);
		view.addView(link, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	}

	public void show() {
		if (view.getParent() == null) {
			parent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		if (duration == -1) view.postDelayed(dismissTask, SHORT_MS);
		else if (duration == 0) view.postDelayed(dismissTask, LONG_MS);
		else if (duration > 0) view.postDelayed(dismissTask, duration);
	}

	public void dismiss() {
		view.removeCallbacks(dismissTask);
		if (view.getParent() == parent) parent.removeView(view);
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(view.getContext());
		button.setText(text);
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setOnClickListener(listener);
		return button;
	}
}

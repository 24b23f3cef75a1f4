/*
 * Builds a bookmark bar by hand and places it at the bottom of a CoordinatorLayout. make checks
 * the parent, setup fills one button per bookmark, setAction adds the closing action, and show
 * attaches the bar and may schedule its own removal. The buttons share the list given to setup, so
 * a long press removes the item from that list, from the row and from the database before telling
 * the change listener.
 */
package dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;

import app.archive.BookmarkDao;
import app.prefs2.FileInfo;

/**
 * Bar over the reader listing the book's bookmarks: a tap jumps to one, a long press deletes it
 * from the bar and the database, and the action closes the bar. Like a Snackbar, a duration of -2
 * keeps it until it is closed.
 */
public class HistoryBar {

	public interface ItemSelectListener {
		void onItemSelected(FileInfo item);
	}

	public interface ChangeListener {
		void onChanged();
	}

	/**
	 * The layout the bar is attached to and removed from; dismiss only detaches the bar while it
	 * still sits in this layout.
	 */
	final CoordinatorLayout parent;
	final LinearLayout view;
	final LinearLayout items;
	final TextView action;
	/**
	 * With -1 the bar closes after 1.5 seconds and with 0 after 2.75 seconds; any other value
	 * leaves it until dismiss.
	 */
	final int duration;

	private HistoryBar(CoordinatorLayout parent, int duration) {
		this.parent = parent;
		this.duration = duration;
		view = new LinearLayout(parent.getContext());
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		HorizontalScrollView scroll = new HorizontalScrollView(parent.getContext());
		items = new LinearLayout(parent.getContext());
		scroll.addView(items);
		// Zero width with weight 1 gives the scrolling row all the space the action doesn't take,
		// so the action stays visible at the end however many bookmarks there are.
		view.addView(scroll, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		action = new TextView(parent.getContext());
		action.setPadding(32, 24, 32, 24);
		// Hidden until setAction gives it text.
		action.setVisibility(View.GONE);
		view.addView(action);
	}

	public static HistoryBar make(CoordinatorLayout parent, int duration) {
		if (parent == null) throw new IllegalArgumentException("no parent to show the bar in");
		return new HistoryBar(parent, duration);
	}

	public View getView() {
		return view;
	}

	/** The action closes the bar, after the listener if one is given. */
	public void setAction(String text, final View.OnClickListener listener) {
		action.setText(text);
		action.setVisibility(View.VISIBLE);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClick(v);
				dismiss();
			}
		});
	}

	public void setActionTextColor(int color) {
		action.setTextColor(color);
	}

	public void setup(Activity activity, ArrayList<FileInfo> list, final ItemSelectListener selectListener,
			final ChangeListener changeListener) {
		items.removeAllViews();
		for (final FileInfo item : list) {
			final Button button = new Button(activity);
			// The label shows sampleRate plus one, so a value of 4 reads "P. 5", followed by the
			// title when there is one.
			String label = "P. " + (item.sampleRate + 1);
			if (item.title != null) label = label + "  " + item.title;
			button.setText(label);
			button.setTextColor(Color.WHITE);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectListener.onItemSelected(item);
				}
			});
			// The long press consumes the event and deletes by the item's type value; the database
			// is opened and closed again for each deletion.
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					items.removeView(button);
					BookmarkDao db = BookmarkDao.open(activity, true);
					db.deleteBookmark(item.type);
					db.close();
					list.remove(item);
					changeListener.onChanged();
					return true;
				}
			});
			items.addView(button);
		}
	}

	public void show() {
		// Adding a view that already has a parent throws, so a second show only schedules the
		// timer again.
		if (view.getParent() == null) {
			CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
					CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			parent.addView(view, params);
		}
		if (duration == -1) view.postDelayed(this::dismiss, 1500);
		else if (duration == 0) view.postDelayed(this::dismiss, 2750);
	}

	public void dismiss() {
		if (view.getParent() == parent) parent.removeView(view);
	}
}

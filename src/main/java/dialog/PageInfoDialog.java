/*
 * Builds a plain-text message for an AlertDialog from the page name, the path and its file size,
 * the pixel sizes found in the view tree and a reading-direction arrow.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

import com.veltazo.comicscreen.R;

/**
 * Shows the current page's name, path, file size and the size of each image the page shows
 * (two for a spread, in reading order).
 */
public class PageInfoDialog {

	public PageInfoDialog(Activity activity, boolean rightToLeft, int viewType, String pageName, String path, ViewGroup group) {
		StringBuilder text = new StringBuilder();
		text.append(pageName);
		if (path != null) {
			text.append("\n\n").append(path);
			File file = new File(path);
			// The size is added only for an existing regular file.
			if (file.isFile()) text.append("\n").append(Formatter.formatShortFileSize(activity, file.length()));
		}
		StringBuilder sizes = new StringBuilder();
		collectSizes(group, sizes);
		if (sizes.length() > 0) text.append("\n\n").append(sizes);
		// Nonzero view types get an arrow: left for right-to-left, right otherwise.
		if (viewType != 0) text.append("\n").append(rightToLeft ? "\u2190" : "\u2192");
		new AlertDialog.Builder(activity).setTitle(R.string.dialog_page).setMessage(text.toString())
				.setPositiveButton(R.string.dialog_close, null).show();
	}

	/**
	 * Walks the tree depth first in child order, so a spread's images are listed as laid out, for
	 * example "1200 x 1800, 1200 x 1800"; a view without a drawable, or a drawable without a
	 * positive intrinsic width, adds nothing.
	 */
	private static void collectSizes(View view, StringBuilder sizes) {
		if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			if (d != null && d.getIntrinsicWidth() > 0) {
				if (sizes.length() > 0) sizes.append(", ");
				sizes.append(d.getIntrinsicWidth()).append(" x ").append(d.getIntrinsicHeight());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectSizes(group.getChildAt(i), sizes);
		}
	}
}

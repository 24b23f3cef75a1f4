/*
 * Shows a dialog summarising a comic item: its cover image, page information and reading progress,
 * with buttons that hand control back through ActionListener. The constructor builds the body with
 * buildContent, adds the buttons, then creates and shows the dialog itself.
 */
package app.dialog;

import com.veltazo.comicscreen.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.archive.ColorPickerDialog;
import app.archive.FileUtils;
import app.archive.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import app.prefs.ComicItem;
import app.prefs.SettingsStore;
import app.sort.ImageLoadListener;

import java.io.File;

public class ResultDialog extends AlertDialog.Builder {

public interface ActionListener {
        void onPositive();
        void onNeutral();
        void onResume();}

	public ResultDialog(Activity activity, int id, ComicItem item, SettingsStore settings, 
	ImageLoader loader, DisplayImageOptions cache, ImageLoadListener listener, ActionListener action){
		super(activity);
		int orientation = ScreenUtils.getOrientation(activity);
		Resources resources = activity.getResources();
		// The title is set only in the orientation mode ScreenUtils.isFirstMode accepts, or when
		// the smallest screen width is at least 600 dp.
		if(ScreenUtils.isFirstMode(orientation)||resources.getConfiguration().smallestScreenWidthDp >= 600)
		setTitle(item.fileName);
		buildContent(activity, item, settings, loader, cache, listener);
		setCancelable(true);
		setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.onPositive();}});
		String neutralText = activity.getString(R.string.dialog_resume);
		// The resume button's label is marked when item.updated is set.
		if(item.updated) neutralText = neutralText + " [Cloud]";
		setNegativeButton(neutralText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.onResume();}});
		// This button exists only for id 1; its color picker's callback ignores the chosen color
		// and just calls onNeutral.
		if(id == 1) {
			setNeutralButton(R.string.dialog_page_bar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ColorPickerDialog.ColorChangeListener listener = new ColorPickerDialog.ColorChangeListener() {
						@Override
						public void onColorChanged(int newColor) {
							action.onNeutral();}};
					new ColorPickerDialog().open(activity, listener);}});}
		
                Dialog dialog = create();
                dialog.setCanceledOnTouchOutside(true);
                // An exception from show is printed rather than thrown to the caller.
                try {dialog.show();}
                catch (Exception e) {e.printStackTrace();}}

				private void buildContent(Activity activity, ComicItem item, SettingsStore settings, 
				ImageLoader loader, DisplayImageOptions cache, ImageLoadListener imageListener) {
				View view = View.inflate(activity, R.layout.dialog_result, null);
				ImageView coverView = view.findViewById(R.id.dialog_result_image);
				TextView titleText = view.findViewById(R.id.dialog_result_text);
				TextView pageText = view.findViewById(R.id.dialog_result_page);
				TextView percentText = view.findViewById(R.id.dialog_result_percent);
				ProgressBar seekBar = view.findViewById(R.id.dialog_result_seek);
				// Rotated 180 degrees when the page direction is not right, so the bar fills from
				// the other side.
				if (!settings.getImgPageDirectionRight()) seekBar.setRotation(180.0f);
                                int value = FileUtils.getProgressPercent(item.pageIndex, item.totalPages);
                                seekBar.setProgress(value);
				// The cover is loaded only for items not marked updated whose cover file still
				// exists.
				if (!item.updated && item.coverPath!=null){
					File coverFile = new File(item.coverPath);
					if(coverFile.exists()) loader.displayImage(
					item.coverPath, coverView, cache, imageListener);}
			
			String sourceStr = activity.getResources().getString(R.string.dialog_source);
			String pageStr = activity.getResources().getString(R.string.dialog_page);
			
			String pageInfo = "";
                        // Used when startPage is 0 or less, and the second page line is then
                        // hidden.
                        String infoText = pageStr + "  " + item.currentPage + " /" + item.totalPages;
			if (item.startPage > 0) {
				// A null or "/" pageText falls back to the source label with the start page, e.g.
				// start 3 and current 9 give the label followed by "  [3]-9".
				if (item.pageText == null || item.pageText.equals("/")) 
				infoText = sourceStr + "  [" + item.startPage + "]-" + item.currentPage;
				else infoText = item.pageText + "  [" + item.currentPage + "]";
                        	// Evaluated left to right, so the index is incremented as a number
                        	// before joining: pageIndex 4 with 20 pages gives "5 /20".
                        	pageInfo = item.pageIndex + 1 + " /" + item.totalPages;}
			else pageText.setVisibility(View.GONE);
				titleText.setText(infoText);
				pageText.setText(pageInfo);
                        	percentText.setText(value + " %");
				setView(view);}}

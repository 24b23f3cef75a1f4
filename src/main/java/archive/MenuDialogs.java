package archive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.prefs.SettingsStore;

import com.veltazo.comicscreen.R;

/**
 * The reader menu's fit mode and orientation dialogs.
 */
public class MenuDialogs {

	/** Fit modes by number: as it is, whole page on screen, page width, page height. */
	static final String[] FIT_MODES = {"Original size", "Fit screen", "Fit width", "Fit height"};

	public interface OrientationListener {
		void onChanged(int value);
	}

	/** The chosen fit mode goes to the handler in arg1. */
	public void showFilterDialog(Activity activity, final Handler handler) {
		int current = new SettingsStore(activity).getImgFitscreen();
		new AlertDialog.Builder(activity).setTitle(R.string.alert_currentfit)
				.setSingleChoiceItems(FIT_MODES, current, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendMessage(handler.obtainMessage(0, which, 0));
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Whether the screen follows the sensor, and whether it then stays in the orientation it has;
	 * both are saved before the listener is told (1 with the sensor on, 0 off).
	 */
	public void showOrientationDialog(Activity activity, boolean sensorEnabled, final SettingsStore settings,
			final OrientationListener listener) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final CheckBox sensor = new CheckBox(activity);
		sensor.setText("Rotate with the sensor");
		sensor.setChecked(sensorEnabled);
		final CheckBox lock = new CheckBox(activity);
		lock.setText("Keep the current orientation");
		lock.setChecked(settings.getImgOrientSensorLock());
		layout.addView(sensor);
		layout.addView(lock);
		new AlertDialog.Builder(activity).setView(layout)
				.setPositiveButton(R.string.act_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings.setImgOrientSensorYn(sensor.isChecked());
						settings.setImgOrientSensorLock(lock.isChecked());
						listener.onChanged(sensor.isChecked() ? 1 : 0);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null).show();
	}
}

/*
 * Opens the colour picker when the background swatch is tapped, offering a fixed palette of eight
 * greys with the dialog's current colour preselected. It keeps the views and the listener that
 * ColorSelectCallback needs, and passes itself to that callback so the chosen colour reaches the
 * settings dialog.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.archive.ColorPickerDialog;

/** 배경색 컬러피커 클릭 리스너 */
class ColorPickerClickListener implements View.OnClickListener {

    // 외부 클래스 객체 직접 참조
    final DisplaySettingsDialog displaySettings;

    final Activity activity;           // 엑티비티 객체
    final TextView colorView;
    final DisplaySettingsDialog.OnSettingsChangedListener listener;
    final LinearLayout colorLayout;

    /**
     * Eight greys, parsed once in the constructor and reused for every tap.
     */
    final int[] colorPalette;

    ColorPickerClickListener(DisplaySettingsDialog displaySettings, final Activity activity, final TextView colorView, final DisplaySettingsDialog.OnSettingsChangedListener listener, final LinearLayout colorLayout) {
        this.displaySettings = displaySettings;

        this.activity = activity;
        this.colorView = colorView;
        this.listener = listener;
        this.colorLayout = colorLayout;

        colorPalette = new int[]{ Color.parseColor("#ffffff"), Color.parseColor("#dddddd"), Color.parseColor("#bbbbbb"), Color.parseColor("#999999"), Color.parseColor("#000000"), Color.parseColor("#333333"), Color.parseColor("#555555"), Color.parseColor("#777777") };
    }

    @Override
    public void onClick(View v) {
        ColorPickerDialog picker = new ColorPickerDialog();

        // backgroundColor is read at tap time, so a second tap preselects the colour chosen the
        // first time.
        picker.show(colorPalette,  displaySettings.backgroundColor, activity, new ColorSelectCallback(this));
    }
}

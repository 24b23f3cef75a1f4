/*
 * Lets the user pick a double-tap mode and, for two of the modes, a percentage scale. On confirm
 * it saves both to SettingsStore and signals the handler with an empty message 0. The constructor
 * inflates and wires the views, creates the dialog, loads the stored values into the widgets and
 * shows it. Only then does it rebind the neutral button, so reset fills in defaults without
 * closing the dialog. Modes 0 to 3 map to the four radio buttons in layout order.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.prefs.SettingsStore;
import com.veltazo.comicscreen.R;
import com.veltazo.widget.RangeSeekBar;

public class RangeFilterDialog extends AlertDialog.Builder {

    private RadioButton defaultOption;

    private RadioButton firstOption;

    private RadioButton secondOption;

    private RadioButton thirdOption;

    private RadioGroup optionGroup;

    private TextView rangeLabel;

    private TextView percentLabel;

    private LinearLayout rangeLayout;

    private RangeSeekBar rangeBar;

    private AlertDialog dialog;


    public RangeFilterDialog(Context context, SettingsStore settings, Handler handler) {
        super(context);
        setTitle(R.string.img_filter_tab_label);

        initViews(context);
        setCancelable(false);

        setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                settings.setImgDoubleTapMode(getSelectedMode());
                settings.setImgDoubleTapScale(getRangeValue());
                handler.sendEmptyMessage(0);
            }
        });
        setNeutralButton(R.string.reset_default, null);
        setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog = create();

        // Loaded after create() but before show(); the views already exist from initViews, and the
        // check-change listener is already bound, so the range controls' enabled state follows the
        // loaded mode.
        setMode(settings.getImgDoubleTapMode());
        setRangeValue(settings.getImgDoubleTapScale());
        dialog.show();
        bindResetButton(dialog);
    }


    /**
     * Maps the checked button back to 1, 2 or 3, and anything else, including the default option
     * or no selection, to 0.
     */
    private int getSelectedMode() {

        int selectedId = optionGroup.getCheckedRadioButtonId();
        if (selectedId == firstOption.getId()) {
            return 1;
        }
        if (selectedId == secondOption.getId()) {
            return 2;
        }
        if (selectedId == thirdOption.getId()) {
            return 3;
        }
        return 0;
    }


    private int getRangeValue() {
        return rangeBar.getRngeProgress();
    }


    /**
     * Must be called after show(), since the neutral button is only available then. Reset selects
     * mode 0 and a scale of 180, so the label reads 180%.
     */
    private void bindResetButton(AlertDialog dialog) {
        Button resetButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMode(0);
                setRangeValue(180);
            }
        });
    }


    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.dialog_img_range_filter, null);
        optionGroup = view.findViewById(R.id.dialog_img_filter_range_group);
        defaultOption = view.findViewById(R.id.dialog_img_filter_range_op1);
        firstOption = view.findViewById(R.id.dialog_img_filter_range_op2);
        secondOption = view.findViewById(R.id.dialog_img_filter_range_op3);
        thirdOption = view.findViewById(R.id.dialog_img_filter_range_op4);
        rangeLayout = view.findViewById(R.id.dialog_img_range_layout);
        rangeLabel = view.findViewById(R.id.dialog_img_range_label);
        rangeBar = view.findViewById(R.id.dialog_img_range);
        percentLabel = view.findViewById(R.id.dialog_img_range_percent);
        bindListeners();
        setView(view);
    }


    private void bindListeners() {

        optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Range controls are usable only for modes 2 and 3; modes 0 and 1 grey them out
                // but keep their value, which is still saved on confirm.
                boolean enabled = (checkedId == secondOption.getId() || checkedId == thirdOption.getId());

                if (enabled) {

                    rangeLayout.setEnabled(true);
                    rangeLabel.setEnabled(true);
                    rangeBar.setEnabled(true);
                    percentLabel.setEnabled(true);
                } else {

                    rangeLayout.setEnabled(false);
                    rangeLabel.setEnabled(false);
                    rangeBar.setEnabled(false);
                    percentLabel.setEnabled(false);
                }
            }
        });

        // The minimum scale is 120; it is set before the constructor applies the stored value.
        rangeBar.setMin(120);
        rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label shows the raw progress with a percent sign, e.g. 150 becomes 150%.
                percentLabel.setText(String.valueOf(progress) + "%");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    /**
     * Values outside 0 to 3 fall through the switch and leave the current selection unchanged.
     */
    private void setMode(int mode) {

        switch (mode) {

            case 0:
                optionGroup.check(defaultOption.getId());
                return;

            case 1:
                optionGroup.check(firstOption.getId());
                return;

            case 2:
                optionGroup.check(secondOption.getId());
                return;

            case 3:
                optionGroup.check(thirdOption.getId());
                return;
        }
    }


    /**
     * Sets the bar and writes the label directly, so the label matches even when the value comes
     * from settings or reset rather than from a drag.
     */
    private void setRangeValue(int rngValue) {

        rangeBar.setRngeProgress(rngValue);

        percentLabel.setText(String.valueOf(rngValue) + "%");
    }

}

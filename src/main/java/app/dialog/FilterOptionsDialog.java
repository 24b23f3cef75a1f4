/*
 * Shows a non-dimming, dismissable panel of six image filter toggles, three of which carry a
 * sub-setting. It reports each change live to a FilterListener and saves nothing itself. The
 * constructor copies the stored settings into fields, and initViews sets the widgets from those
 * fields before it attaches the listeners. Each listener updates its field and calls the matching
 * FilterListener method with the current values. However the dialog is closed, it ends with
 * onDismissed.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.prefs.SettingsStore;
import com.veltazo.comicscreen.R;

public class FilterOptionsDialog extends AlertDialog.Builder {


    public FilterOptionsDialog(Context context, final FilterListener listener) {
        super(context);
        // Settings are read only once, here; later changes live in the fields below and reach the
        // outside only through the listener.
        final SettingsStore settings = new SettingsStore(context);

        this.firstEnabled = settings.getImgFilterGrayYn();
        this.secondEnabled = settings.getImgFilterContrastYn();

        this.thirdEnabled = settings.getImgFilterUpscaleYn();
        this.groupMode = settings.getImgFilterUpscaleMode();

        this.fourthEnabled = settings.getImgFilterSharpYn();
        this.fourthValue = settings.getImgFilterSharpLevel();

        this.fifthEnabled = settings.getImgFilterInvertYn();

        this.sixthEnabled = settings.getImgFilterNightYn();
        this.sixthValue = settings.getImgFilterNightLevel();

        initViews(context, listener);
        setCancelable(true);
        Dialog dialog = create();
        // Clearing FLAG_DIM_BEHIND leaves the content behind the dialog undimmed, so filter
        // changes can be seen while the panel is open.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Attached after show(); closing by outside touch, back or any other means reaches
        // onDismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                listener.onDismissed();
                Log.d("debug DialogFilter", "---------onDismiss----------");
            }
        });
    }

    /**
     * These fields mirror the current state of each checkbox; first to sixth follow the order in
     * which the checkboxes are bound in initViews.
     */
    private boolean firstEnabled;


    private boolean secondEnabled;


    private boolean thirdEnabled;


    private boolean fourthEnabled;


    private boolean fifthEnabled;


    private boolean sixthEnabled;


    /**
     * Selected option of the third filter's radio group: 0, 1 or 2.
     */
    private int groupMode;


    /**
     * Last progress of the fourth filter's seek bar, sent together with its toggle.
     */
    private int fourthValue;


    /**
     * Last progress of the sixth filter's seek bar.
     */
    private int sixthValue;


    /**
     * Binds each widget, applies the stored state, then attaches the listeners. The initial
     * setChecked, check and setProgress calls run before any listener is set, so loading the
     * dialog sends no change callbacks.
     */
    private void initViews(Context context, final FilterListener listener) {
        View view = View.inflate(context, R.layout.dialog_img_filter, null);

        setView(view);

        final CheckBox firstCheck = view.findViewById(R.id.dialog_img_filter_gray);

        final CheckBox secondCheck = view.findViewById(R.id.dialog_img_filter_contrast);

        final CheckBox thirdCheck = view.findViewById(R.id.dialog_img_filter_ai);

        final LinearLayout thirdLayout = view.findViewById(R.id.dialog_img_filter_ai_layout);

        final RadioGroup groupRadio = view.findViewById(R.id.dialog_img_filter_ai_group);

        final RadioButton radio1 = view.findViewById(R.id.dialog_img_filter_ai_op1);

        final RadioButton radio2 = view.findViewById(R.id.dialog_img_filter_ai_op2);

        final RadioButton radio3 = view.findViewById(R.id.dialog_img_filter_ai_op3);

        final CheckBox fourthCheck = view.findViewById(R.id.dialog_img_filter_sharpen);

        final LinearLayout fourthLayout = view.findViewById(R.id.dialog_img_sharpen_layout);

        final SeekBar fourthBar = view.findViewById(R.id.dialog_img_sharpen_progress);

        final TextView fourthLabel = view.findViewById(R.id.dialog_img_sharpen_label);

        final CheckBox fifthCheck = view.findViewById(R.id.dialog_img_filter_invert);

        final CheckBox sixthCheck = view.findViewById(R.id.dialog_img_filter_night);

        final LinearLayout sixthLayout = view.findViewById(R.id.dialog_img_filter_night_layout);

        final SeekBar sixthBar = view.findViewById(R.id.dialog_img_filter_night_progress);

        final TextView sixthLabel = view.findViewById(R.id.dialog_img_filter_night_label);

        firstCheck.setChecked(this.firstEnabled);

        secondCheck.setChecked(this.secondEnabled);

        thirdCheck.setChecked(this.thirdEnabled);

        // Sub-layouts start hidden for filters that are off, and their checkbox listeners show or
        // hide them again later.
        if (!this.thirdEnabled) {
            thirdLayout.setVisibility(View.GONE);
        }

        // A stored mode outside 0 to 2 leaves no radio button checked, while groupMode keeps that
        // value and is still passed to onThirdChanged.
        if (this.groupMode == 0) {
            groupRadio.check(radio1.getId());
        } else if (this.groupMode == 1) {
            groupRadio.check(radio2.getId());
        } else if (this.groupMode == 2) {
            groupRadio.check(radio3.getId());
        }

        fourthCheck.setChecked(this.fourthEnabled);
        if (!this.fourthEnabled) {
            fourthLayout.setVisibility(View.GONE);
        }

        fourthBar.setProgress(this.fourthValue);

        // The label shows the bare progress number without a unit.
        fourthLabel.setText(String.valueOf(this.fourthValue));

        fifthCheck.setChecked(this.fifthEnabled);

        sixthCheck.setChecked(this.sixthEnabled);

        if (!this.sixthEnabled) {
            sixthLayout.setVisibility(View.GONE);
        }

        sixthBar.setProgress(this.sixthValue);

        sixthLabel.setText(String.valueOf(this.sixthValue));

        firstCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                firstEnabled = isChecked;
                listener.onFirstChanged(firstEnabled);
            }
        });

        secondCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                secondEnabled = isChecked;
                listener.onSecondChanged(secondEnabled);
            }
        });

        thirdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    thirdLayout.setVisibility(View.VISIBLE);
                } else {
                    thirdLayout.setVisibility(View.GONE);
                }
                thirdEnabled = isChecked;
                // Toggling the third filter resends the current radio choice, so the listener
                // always gets both values together.
                listener.onThirdChanged(thirdEnabled, groupMode);
            }
        });

        groupRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id matching no button, such as -1 after clearCheck, keeps the previous
                // groupMode but still notifies.
                if (checkedId == radio1.getId())
                    groupMode = 0;
                if (checkedId == radio2.getId())
                    groupMode = 1;
                if (checkedId == radio3.getId())
                    groupMode = 2;
                listener.onThirdChanged(thirdEnabled, groupMode);
            }
        });

        fourthCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    fourthLayout.setVisibility(View.VISIBLE);
                } else {
                    fourthLayout.setVisibility(View.GONE);
                }
                fourthEnabled = isChecked;
                // Turning sharpen on or off sends the last sharpen level, even while its bar is
                // hidden.
                listener.onFourthChanged(fourthEnabled, fourthValue);
            }
        });

        // Sharpen progress updates the field and label on every move but notifies the listener
        // only when the drag ends, so it receives one call per drag.
        fourthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fourthValue = progress;
                fourthLabel.setText(String.valueOf(fourthValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onFourthChanged(fourthEnabled, fourthValue);
            }
        });

        fifthCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                fifthEnabled = isChecked;
                listener.onFifthChanged(fifthEnabled);
            }
        });

        sixthCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sixthLayout.setVisibility(View.VISIBLE);
                } else {
                    sixthLayout.setVisibility(View.GONE);
                }
                sixthEnabled = isChecked;
                listener.onSixthChanged(sixthEnabled, sixthValue);
            }
        });

        // Night progress notifies the listener on every progress change, including changes not
        // made by the user.
        sixthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sixthValue = progress;
                sixthLabel.setText(String.valueOf(sixthValue));
                listener.onSixthChanged(sixthEnabled, sixthValue);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Callbacks receive the new toggle state and, where a filter has one, its current sub-setting;
     * the dialog never reads anything back from them.
     */
    public interface FilterListener {

        void onFirstChanged(boolean isChecked);

        void onSecondChanged(boolean isChecked);

        void onThirdChanged(boolean isChecked, int selectedOption);

        void onFourthChanged(boolean isChecked, int sharpenValue);

        void onFifthChanged(boolean isChecked);

        void onSixthChanged(boolean isChecked, int nightValue);

        void onDismissed();
    }
}

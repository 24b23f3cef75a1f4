/*
 * Shows a display settings panel whose controls preview changes on the activity at once and save
 * them when the dialog closes. The constructor copies the caller's values into fields, then builds
 * the view with listeners that update those fields and call OrientationUtils directly. It then
 * creates and shows the dialog without dimming the screen behind it. The fields are the shared
 * state: the checkbox and seek bar listeners write them, and so does ColorSelectCallback through
 * its reference to this builder. The dismiss listener reads them once to notify the caller and
 * write them to SettingsStore.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.veltazo.comicscreen.R;
import app.prefs.SettingsStore;
import app.archive.FileUtils;
import app.archive.ScreenUtils;

/**
 * 화면 설정 다이얼로그 입니다.
 */
public class DisplaySettingsDialog extends AlertDialog.Builder {

    /**
     * These fields hold the current choices. They start from the constructor arguments, and they
     * are what the dismiss listener reports and saves, not the control states.
     */
    boolean dimEnabled;// 연한 어둠 필터
    boolean highlightEnabled;// 화면 밝기
    /**
     * Brightness offset in percent. The seek bar shows it shifted by 50, so offset -50 is progress
     * 0 and offset 0 is progress 50.
     */
    int brightnessOffset;// 화면 밝기 퍼센트
    int backgroundColor;// 배경 색상
    /**
     * Holds the result of FileUtils.isLightTheme for the stored system theme setting. It is passed
     * to setHighlightBackground here and read again by ColorSelectCallback.
     */
    boolean darkMode; // 테마 판별 값

    /**
     * 화면 설정 다이얼로그 표시
     * @param activity 액티비티 화면
     * @param dimEnabled 어둡게 처리(야간 모드) 여부
     * @param highlightEnabled 밝게 처리(일광 모드) 여부
     * @param brightnessOffset 밝기 편차
     * @param backgroundColor 배경 색상
     * @param listener 변경된 값 처리 리스너 함수
     */
    public DisplaySettingsDialog(final Activity activity, boolean dimEnabled, boolean highlightEnabled, final int brightnessOffset, int backgroundColor, final OnSettingsChangedListener listener) {
        super(activity);

        // 멤버 초기화
        this.dimEnabled = dimEnabled;
        this.highlightEnabled = highlightEnabled;
        this.brightnessOffset = brightnessOffset;
        this.backgroundColor = backgroundColor;

        // 다이얼로그 설정
        SettingsStore settingsStore = new SettingsStore(activity);
        int sysTheme = settingsStore.getSystemTheme();
        this.darkMode = FileUtils.isLightTheme(activity, sysTheme);

        // 다이얼로그 내부 뷰 구성
        buildContent(activity, listener);

        // 대화상자 설정
        setCancelable(true);    // 뒤로 가기 키로 취소 가능하게 처리

        // 대화상자 생성
        final Dialog dialog = create();

        // 뒤쪽 화면 어둡게 처리 해제
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // 대화상자 외부 영역 클릭 시 사라지도록 처리
        dialog.setCanceledOnTouchOutside(true);

        // 대화상자 표시
        dialog.show();

        // 대화상자 해제 시 실행할 코드 구현
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs on every dismissal, whether by back key, outside touch or code, so the caller
            // is notified and the values are saved each time the panel closes.
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d("debug DialogLight", "---------onDismiss----------");

                // 화면 변경 처리 리스너 함수에 변수 값 변경 통보
                listener.onSettingsChanged(DisplaySettingsDialog.this.dimEnabled, DisplaySettingsDialog.this.highlightEnabled, DisplaySettingsDialog.this.brightnessOffset);

                // SharedPreferences 객체 획득
                SettingsStore settingsStore = new SettingsStore(activity);

                // 시스템 설정에 화면 설정값 저장
                int sysTheme = settingsStore.getSystemTheme();
                // The theme is read again at close, and setSystemLightAuto and setSystemLightValue
                // receive that theme flag together with each value.
                boolean lightTheme = FileUtils.isLightTheme(activity, sysTheme);
                settingsStore.setSystemLightKeep(DisplaySettingsDialog.this.dimEnabled);
                settingsStore.setSystemLightAuto(lightTheme, DisplaySettingsDialog.this.highlightEnabled);
                settingsStore.setSystemLightValue(lightTheme, DisplaySettingsDialog.this.brightnessOffset);
                // This is the colour last written by ColorSelectCallback, or the constructor
                // argument if no colour was picked.
                settingsStore.setImgPageColor(DisplaySettingsDialog.this.backgroundColor);
            }
        });
    }

    /**
     * 다이얼로그 내부의 컨텐트를 초기화합니다.
     * @param activity 액티비티 화면
     * @param listener 변경된 값 처리 리스너 함수
     */
    private void buildContent(final Activity activity, final OnSettingsChangedListener listener) {
        // Every control is seeded from the fields before its listener is attached, so the initial
        // setChecked and setProgress calls do not trigger the preview code.
        View view = View.inflate(activity, R.layout.display_settings_view, null);
        setView(view);

        // 체크박스 컨트롤
        final CheckBox dimCheck = view.findViewById(R.id.dimCheck);
        final CheckBox highlightCheck = view.findViewById(R.id.highlightCheck);

        // 밝기 진행 바 컨트롤
        final SeekBar seekBar = view.findViewById(R.id.brightnessBar);

        // 텍스트 뷰 컨트롤
        final TextView brightnessText = view.findViewById(R.id.brightnessText);
        TextView backgroundText = view.findViewById(R.id.backgroundText);
        LinearLayout backgroundToolbar = view.findViewById(R.id.backgroundToolbar);

        // 초기화
        dimCheck.setChecked(dimEnabled);
        highlightCheck.setChecked(highlightEnabled);
        // Offset to progress: for example, offset -20 gives progress 30, and the label shows
        // "-20%".
        seekBar.setProgress(brightnessOffset + 50);
        brightnessText.setText(String.valueOf(brightnessOffset) + "%");
        backgroundText.setBackgroundColor(backgroundColor);

        // 연한 어둠 필터 체크박스 이벤트 처리
        dimCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keep-screen-on is applied to the activity at once, while the flag itself is
                // saved only on dismissal.
                dimEnabled = isChecked;

                // 절전 모드 해제 및 화면 항상 켜짐
                ScreenUtils.updateKeepScreenOn(activity, isChecked);
            }
        });

        // 화면 밝기 체크박스 이벤트 처리
        highlightCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applies brightness and the dim overlay using the committed brightnessOffset, not
                // a value still being dragged.
                highlightEnabled = isChecked;

                // 화면 밝기 변경
                ScreenUtils.setScreenBrightness(activity, highlightEnabled, brightnessOffset);

                // 연한 어둠 필터 변경
                ScreenUtils.setDimOverlay(activity, highlightEnabled, brightnessOffset);
            }
        });

        // 화면 밝기 변경 이벤트 처리
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Called for each step while dragging and also for programmatic changes. The
            // brightnessOffset field is left unchanged until onStopTrackingTouch.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 화면 밝기 변경
                if (!highlightEnabled) {
                    // The preview runs only while highlight is off and progress is above 0, using
                    // progress minus 50. For example, progress 80 previews +30. With highlight on,
                    // only the label changes.
                    if (progress > 0) {
                        ScreenUtils.setScreenBrightness(activity, highlightEnabled, progress - 50);

                        // 연한 어둠 필터 변경
                        ScreenUtils.setDimOverlay(activity, highlightEnabled, progress - 50);
                    }
                }

                // 퍼센트 텍스트 갱신
                brightnessText.setText(String.valueOf(progress - 50) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits the offset when the drag ends; for example, releasing at 35 stores -15.
                // This is the value the highlight checkbox and the dismiss listener use.
                brightnessOffset = seekBar.getProgress() - 50;  // 밝기 편차를 반영
                brightnessText.setText(String.valueOf(brightnessOffset) + "%");
            }
        });

        // The click listener receives this builder, so the colour callback can write
        // backgroundColor and read darkMode directly.
        backgroundText.setOnClickListener(new ColorPickerClickListener(this, activity, backgroundText, listener, backgroundToolbar));

        // 바탕화면 하이라이트 처리
        FileUtils.setHighlightBackground(backgroundToolbar, darkMode, backgroundColor);
    }

    /**
     * 설정값의 변화가 있을 때 처리하는 리스너 정의
     */
    public interface OnSettingsChangedListener {
        /**
         * Called once on dismissal with the final choices, not while the controls are being
         * dragged.
         */
        void onSettingsChanged(boolean dimEnabled, boolean highlightEnabled, int brightnessOffset);
        /**
         * Called each time a colour is picked, while the dialog is still open; the colour is saved
         * only on dismissal.
         */
        void onColorChanged(int backgroundColor);
    }

}

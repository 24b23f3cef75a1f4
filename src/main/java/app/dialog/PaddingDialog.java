/*
 * Shows a panel for top and bottom image padding: a checkbox turns padding on, and a seek bar sets
 * its ratio. Every change is sent at once as a message to the caller's handler so the caller can
 * preview the result. The constructor stores the starting values and fills the controls before
 * attaching listeners, so no message fires during setup; it then creates the dialog. Each message
 * carries the current enabled flag and ratio in its data Bundle. Only the confirm button saves
 * both values to SettingsStore, after which it sends MSG_OFF.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.veltazo.comicscreen.R;
import app.prefs.SettingsStore;

/**
 * 사진 상하 여백 처리용 다이얼로그 클래스 입니다.
 */
public class PaddingDialog extends AlertDialog.Builder {

    /** 다이얼로그 객체 */
    AlertDialog dialog;

    /** 여백 처리 중지 메시지 */
    public static int MSG_OFF = 0;

    /** 여백 처리 시작 메시지 */
    public static int MSG_ON = 1;

    /** 여백 비율 변경 메시지 */
    public static int MSG_CHANGED = 2;

    /** 여백 처리 설정 값 (true:적용, false:미적용) */
    private boolean enabled;

    /** 상하 여백 비율 */
    private float ratio;

    /** 대화 상자의 컨트롤 - 여백 사용 체크 박스 */
    private CheckBox enableCheck;

    /** 대화 상자의 컨트롤 - 여백 비율 퍼센트 표시 텍스트 뷰 */
    private TextView valueText;

    /** 대화 상자의 컨트롤 - 여백 비율 설정 진행 바 */
    private SeekBar paddingBar;

    /**
     * 사진 상하 여백 처리용 다이얼로그 표시
     * @param context 문맥 정보
     * @param handler 실제 메시지 처리를 수행하는 핸들러 객체
     */
    public PaddingDialog(final Context context, boolean enabled, float ratio, final Handler handler) {
        // The dialog cannot be cancelled by the back key or an outside touch. Confirm is therefore
        // the only way to close it, so the values are always saved on close.
        super(context);

        // 멤버 변수 초기화
        this.enabled = enabled;
        this.ratio = ratio;

        // 대화 상자 뷰 초기화
        initView(context, enabled, ratio);

        // 대화 상자 이벤트 리스너 연결
        bindListeners(context, handler);

        // 대쟈상자 설정
        setCancelable(false);

        // 확인 버튼 추가
        setPositiveButton(R.string.act_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore settingsStore = new SettingsStore(context);

                // 설정값 저장
                settingsStore.setImgPaddingYn(PaddingDialog.this.enabled);
                // Saves the fields as last set by the listeners, then sends MSG_OFF carrying those
                // same values.
                settingsStore.setImgPaddingRatio(PaddingDialog.this.ratio);

                // 여백 처리 중지
                sendMessage(handler, MSG_OFF);
            }
        });

        // 대화상자 생성
        dialog = create();

        // 뒤쪽 화면 어둡게 처리 해제
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // 대화상자 외부 영역 클릭 시 사라지지 않도록 처리
        dialog.setCanceledOnTouchOutside(false);

        // MSG_ON is sent only when padding starts enabled, so the receiver applies the starting
        // ratio while the dialog is open.
        if (enabled) {
            // 여백 처리 시작
            sendMessage(handler, MSG_ON);
        }

        // 대화상자 표시
        dialog.show();
    }

    /**
     * 다이얼로그에서 발생한 입력 정보를 실제 핸들러로 전송합니다.
     * @param handler 실제 메시지 처리를 수행하는 핸들러 객체
     * @param what 메시지 종류
     */
    private void sendMessage(Handler handler, int what) {
        // The Bundle holds the current fields, so MSG_ON, MSG_OFF and MSG_CHANGED all carry both
        // values and differ only in their what code.
        Message message = handler.obtainMessage(what);

        // 데이터 구성
        Bundle datas = new Bundle();
        datas.putBoolean("set_img_padding_yn", enabled);
        datas.putFloat("set_img_padding_ratio", ratio);

        // 메시지에 포장
        message.setData(datas);

        // 메시지 전송 (handler서 get 가능)
        handler.sendMessage(message);
    }

    /**
     * 다이얼로그 내부 뷰를 초기화합니다.
     * 다이얼로그를 초기화 하기 전에 반드시 호출해야 합니다.
     *
     * @param context 문맥 정보
     */
    private void initView(Context context, boolean enable, float padding) {
        View view = View.inflate(context, R.layout.padding_dialog, null);

        // 컨트롤 초기화
        enableCheck = (CheckBox) view.findViewById(R.id.enableCheck);
        valueText = (TextView) view.findViewById(R.id.valueText);
        paddingBar = (SeekBar) view.findViewById(R.id.paddingBar);

        // 여백 처리 사용 여부 초기화
        enableCheck.setChecked(enable);

        // SeekBar 사용 가능 여부 초기화
        if (!enable) {
            // The seek bar starts disabled when padding is off; the checkbox listener enables it
            // later.
            paddingBar.setEnabled(false);
        }

        // 여백 처리 비율을 구함(진행바 표시용으로 1000을 곱함)
        int progress = (int) (padding * 1000);

        // 상하 여백 비율 값 표시(0:0%, 5:0.5%, 10:1%)
        if (progress == 0) { // 상하 여백 미처리 모드 표시
            // Zero shows "0 %". Any other value shows progress divided by 10 with a minus sign;
            // for example, ratio 0.25 gives progress 250 and "- 25.0 %".
            valueText.setText("0 %");
        } else { // 상하 여백 처리 모드 표시
            valueText.setText("- " + String.valueOf((float) (progress / 10f)) + " %");
        }

        // 상하 여백 진행바 비율 지정
        paddingBar.setProgress(progress);

        // The view must be set before create in the constructor for these controls to be part of
        // the dialog.
        setView(view);
    }

    /**
     * 다이얼로그에서 사용되는 컨트롤에 이벤트 리스너를 연결합니다.
     * @param context 문맥 정보
     * @param innerHandler 실제 메시지 처리를 수행하는 핸들러 객체
     */
    private void bindListeners(Context context, Handler innerHandler) {
        // 여백 처리 사용 여부 변경 이벤트 리스너 설정
        enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The field is updated before sendMessage, so the message carries the new flag.
                enabled = isChecked;

                // SeekBar 사용 여부 지정
                paddingBar.setEnabled(isChecked);

                if (isChecked) {
                    // 여백 처리 시작
                    sendMessage(innerHandler, MSG_ON);
                } else {
                    // 여백 처리 중지
                    sendMessage(innerHandler, MSG_OFF);
                }
            }
        });

        // 상하 여백 비율 변경 이벤트 리스너 설정(SEEK BAR)
        paddingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Runs for every step while dragging, and each step sends MSG_CHANGED. For example,
            // progress 15 shows "- 1.5 %" and sets ratio 0.015.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 상하 여백 텍스트 갱신(진행값을 10으로 나누어 퍼센트로 표시)
                if(progress == 0){ // 상하 여백 미처리 모드 표시
                    valueText.setText("0 %");
                }else{ // 상하 여백 처리 모드 표시
                    valueText.setText("- " + String.valueOf((float) (progress / 10f)) + " %");
                }

                // 다이어로그 내부에서 상하 여백 값을 바로 변경(진행값을 1000으로 나누어 비율로 변환)
                ratio = ((float) progress) / 1000;

                // 여백 비율 변경 통보
                sendMessage(innerHandler, MSG_CHANGED);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }
}

/*
 * Shows an about dialog with the installed version, the stored release name, and an update notice
 * in the saved language. It also has buttons that open the app's store page. The constructor runs
 * in a fixed order: it inflates the view and keeps its TextViews, fills the text fields from the
 * package manager and BaseDataPrefs, and copies those fields into the views. It then creates and
 * shows the dialog. Only after show are the button handlers attached in setupButtons, and the
 * version codes loaded earlier decide there whether the update button is enabled.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.veltazo.comicscreen.R;
import app.prefs.BaseDataPrefs;
import app.archive.ScreenUtils;

/**
 * 빌드 정보를 간략하게 보여주는 다이얼로그 입니다.
 */
public class VersionDialog extends AlertDialog.Builder {
    /** 다이얼로그 객체 */
    AlertDialog dialog;

    /** 애플리케이션의 이름과 현재 버전 정보를 출력하는 TextView */
    TextView versionView;  // 버전 정보

    /** 애플리케이션의 빌드 정보를 출력하는 TextView */
    TextView buildView;

    /** 애플리케이션의 갱신 정보를 출력하는 TextView */
    TextView noticeView;

    /** 애플리케이션의 이름과 버전 정보 */
    String versionText;

    /** 애플리케이션의 빌드 정보 */
    String buildText;

    /** 한국어 갱신 정보 */
    String koNotice;

    /** 영어 갱신 정보 */
    String enNotice;

    /** 현재 설치된 버전 */
    int currentVersionCode;

    /** 서버에 저장된 최신 버전 */
    int latestVersionCode;

    /**
     * 빌드 정보를 간략하게 보여주는 다이얼로그 표시
     * @param context 문맥 정보
     */
    public VersionDialog(final Context context) {
        // The buttons below are added with null Builder listeners. Their real handlers are
        // attached in setupButtons after show, which replaces the Builder's default handling that
        // would dismiss the dialog on each press.
        super(context);

        // 대화상자 설정
        setTitle(R.string.app_title);
        setIcon(R.drawable.v1_ic_comicscreen_round);

        // 대화상자 내부 뷰 초기화
        initViews(context);

        // 대화상자 설정
        setCancelable(true);    // 뒤로 가기 키로 취소 가능하게 처리

        // 버전 정보 텍스트 설정
        loadVersionInfo(context);

        // 빌드 정보 텍스트 설정
        loadUpdateInfo(context);

        // 뷰에 텍스트 정보 연결
        bindText(context);

        // 확인 버튼 추가
        setPositiveButton(R.string.act_ok, null);

        // 업데이트 버튼 추가
        setNeutralButton(R.string.act_update, null);

        // 취소 버튼 추가
        setNegativeButton(R.string.act_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling here has the same effect as the back key or an outside touch, both of
                // which are enabled for this dialog.
                dialog.cancel();
            }
        });

        // 대화상자 생성
        dialog = create();

        // 대화상자 외부 영역 클릭 시 사라지도록 처리
        dialog.setCanceledOnTouchOutside(true);

        // 대화상자 표시
        dialog.show();

        // 버튼 설정
        setupButtons(context);
    }

    /**
     * 애플리케이션의 버전 정보를 로딩합니다.
     *
     * @param context 문맥 정보
     */
    private void loadVersionInfo(Context context) {
        // Reads versionName and versionCode of the app's own package. If the lookup fails, only
        // the stack trace is printed. versionText then stays null and currentVersionCode stays 0,
        // so any stored release code above 0 enables the update button.
        PackageManager pm = context.getPackageManager();

        PackageInfo info;
        try {
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            String version = context.getResources().getString(R.string.version);
            String versionName = info.versionName;
            int versionCode = info.versionCode;

            // The text is the localized version label, a space, and the version name.
            versionText = version + " " + versionName;
            currentVersionCode = versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 애플리케이션의 갱신 정보를 로딩합니다.
     *
     * @param context 문맥 정보
     */
    private void loadUpdateInfo(Context context) {
        // The release code, release name and both notices are read through BaseDataPrefs getters;
        // this method itself makes no network call.
        BaseDataPrefs baseDataPrefs = new BaseDataPrefs(context);

        int serverVersion = baseDataPrefs.getRemoteInfoReleaseCode();
        String build = baseDataPrefs.getRemoteInfoReleaseName();
        String ko_notice = baseDataPrefs.getRemoteInfoReleaseLangKo();
        String en_notice = baseDataPrefs.getRemoteInfoReleaseLangEn();

        // setupButtons compares this with currentVersionCode to decide whether the update button
        // is enabled.
        latestVersionCode = serverVersion;

        String buildSummary = context.getResources().getString(R.string.build);
        // Same pattern as the version text: localized build label, a space, then the stored
        // release name.
        buildText = buildSummary + " " + build;
        koNotice = ko_notice;
        enNotice = en_notice;
    }

    /**
     * 다이얼로그 내부 뷰를 초기화합니다.
     * 다이얼로그를 초기화 하기 전에 반드시 호출해야 합니다.
     *
     * @param context 문맥 정보
     */
    private void initViews(Context context) {
        // The view is set on the builder, so this must run before create; a view set after create
        // would not be part of the dialog.
        View view = View.inflate(context, R.layout.version_dialog, null);
        setView(view);

        // 빌드 정보를 보여주는 TextView 객체 획득
        versionView = (TextView) view.findViewById(R.id.versionText);
        buildView = (TextView) view.findViewById(R.id.buildText);
        // The three TextViews are kept in fields so bindText can fill them once the text has been
        // loaded.
        noticeView = (TextView) view.findViewById(R.id.updateNotices);

    }

    /**
     * Must run after dialog.show, because getButton returns the button views only once the dialog
     * has been built. A View.OnClickListener attached here keeps the dialog open after a press.
     */
    private void setupButtons(final Context context) {
        View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Opens the app's store page through an ACTION_VIEW intent on a market URI, exactly as the
        // neutral button does.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 업데이트 실행
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.comicscreen"));
                context.startActivity(intent);
            }
        });

        View neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 스토어로 연결
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.veltazo.comicscreen"));
                context.startActivity(intent);
            }
        });

        // The positive button is hidden while the book count stored in BaseDataPrefs is below 45.
        // For example, 44 hides it and 45 keeps it.
        BaseDataPrefs baseDataPrefs = new BaseDataPrefs(context);
        int bookCount = baseDataPrefs.getBaseBookcnt();
        if (bookCount < 45) {
            positiveButton.setVisibility(View.GONE);
        }

        // The update button is enabled only when the stored release code is higher than the
        // installed one. For example, installed 120 with stored 121 enables it; equal or lower
        // codes disable it.
        if (currentVersionCode < latestVersionCode) {
            neutralButton.setEnabled(true);
        } else {
            neutralButton.setEnabled(false);
        }
    }

    /**
     * 다이얼로그 내부 뷰에 텍스트를 연결합니다.
     *
     * @param context 문맥 정보
     */
    private void bindText(Context context) {
        // If loading failed, these fields are null and the TextView shows empty text.
        versionView.setText(versionText);
        buildView.setText(buildText);

        String lang = ScreenUtils.getSavedLanguage(context);

        // Only a saved language of exactly "ko" selects the Korean notice; every other value falls
        // back to the English notice.
        if (lang.equals("ko")) {
            noticeView.setText(koNotice);
        } else {
            noticeView.setText(enNotice);
        }
    }
}

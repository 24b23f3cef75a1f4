package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Wraps the "basedata" preferences file. Each setter writes through the one shared editor, so it
 * also flushes any edits still pending on it. Setters that end in commit() write synchronously
 * before returning, and those that end in apply() write in the background.
 */
public class BaseDataPrefs {
	final SharedPreferences prefs;
	final SharedPreferences.Editor editor;

	public BaseDataPrefs(Context context) {
		prefs = context.getSharedPreferences("basedata", Context.MODE_PRIVATE);
		// The editor is created once and reused by every setter, so all edits made through this
		// class go through the same batch.
		editor = prefs.edit();
	}

	// 광고 클릭 히스토리 (40초, 10분 카운트, 3시간 지나면 제거) ================================
	/** 히스토리 비우기 */
	private void clearAdClickHistory() {
		editor.remove( "ad_click_history" );
		editor.commit();
	}
	/** 히스토리 저장하기 */
	private void saveAdClickHistory(TreeSet<Long> clickTimes) {
		// The click times are stored as a string set, the only collection type that
		// SharedPreferences can persist.
		Set<String> clickTimesString = new HashSet(clickTimes);
		editor.putStringSet("ad_click_history", clickTimesString );
		editor.commit();
	}
	/** 히스토리 불러오기  */
	private TreeSet<Long> loadAdClickHistory() {
		Set<String> clickTimesString = prefs.getStringSet("ad_click_history", new HashSet<>() );
		// The history is returned as a new sorted set, so callers can add to it and take time
		// ranges from it without touching the set held by SharedPreferences.
		return new TreeSet(clickTimesString);
	}
	/** 히스토리 정제 삭제하기 */
	public void expireOldAdClicks() {
		TreeSet<Long> clickTimes = loadAdClickHistory();
		// An empty history has no first element, so the check is skipped.
		if ( clickTimes.size() > 0 ) {
			Calendar calendar = Calendar.getInstance();
			// The cutoff is the current local time minus 3 hours.
			calendar.add( Calendar.HOUR, -3 );
			if ( clickTimes.first() < calendar.getTimeInMillis() ) {
				clearAdClickHistory();
			}
		}
	}
	/** 광고 클릭 추가하기 */
	public void addAdClick() {
		TreeSet<Long> clickTimes = loadAdClickHistory();
		// Two clicks in the same millisecond collapse into one entry, because the history is a
		// set.
		clickTimes.add( System.currentTimeMillis() );
		saveAdClickHistory(clickTimes);
	}
	/** 지난 10분 광고 클릭 카운트 */
	public int countAdClicksLast10Min() {
		TreeSet<Long> clickTimes = loadAdClickHistory();
		// 1000 * 60 * 10 = 600000 ms, which is 10 minutes. tailSet is inclusive, so a click
		// exactly at the cutoff is counted.
		Long tenMin = System.currentTimeMillis() - ( 1000 * 60 * 10 );
		Set<Long> filteredClickTimes = clickTimes.tailSet( tenMin );
		return filteredClickTimes.size();
	}
	/** 지난 40초 광고 클릭 카운트 */
	public int countAdClicksLast40Sec() {
		TreeSet<Long> clickTimes = loadAdClickHistory();
		// 1000 * 40 = 40000 ms, which is 40 seconds, counted inclusively from the cutoff.
		Long ftySec = System.currentTimeMillis() - ( 1000 * 40 );
		Set<Long> filteredClickTimes = clickTimes.tailSet( ftySec );
		return filteredClickTimes.size();
	}

	// 기타 init ==============================================
	/** 광고 적용 실패 횟수 가져오기 */
	public int getAdFailCountAdmob() {
		return prefs.getInt( "ad_fail_count_admob", 0 );
	}
	/** 광고 적용 실패 횟수 증가 */
	public int incrementAdFailCountAdmob() {
		// The stored count is read, incremented and written, and the new value is returned. The
		// first call returns 1.
		int adFailCountAdmob = prefs.getInt( "ad_fail_count_admob", 0 ); adFailCountAdmob++;
		editor.putInt("ad_fail_count_admob", adFailCountAdmob ); editor.apply();
		return adFailCountAdmob;
	}
	/** 광고 적용 실패 횟수 초기화 */
	public void clearAdFailCountAdmob() {
		editor.remove("ad_fail_count_admob");
		editor.apply();
	}
	/** Firebase 토큰 리스트 가져오기 */
	public Set<String> getFirebaseTokenList() {
		Set<String> tokenList = prefs.getStringSet("firebase_token_list", new HashSet<>());
		// A copy is returned because the set from getStringSet must not be modified. Callers may
		// change the returned set freely.
		return new HashSet<>( tokenList );
	}
	/** Firebase 토큰 리스트 저장하기 */
	public void saveFirebaseTokenList(Set<String> tokenList) {
		editor.putStringSet("firebase_token_list", tokenList ); editor.apply();
	}
	/** Firebase 토큰 추가하기 */
	public void addFirebaseToken(String token) {
		// A token already in the list is not added twice, because the list is a set.
		Set<String> tokenList = getFirebaseTokenList();
		tokenList.add(token);
		saveFirebaseTokenList(tokenList);
	}
	/** Firebase 토큰 메인 가져오기 */
	public String getFirebaseTokenMain() {
		// An empty string means no main token has been stored.
		return prefs.getString("firebase_token_main", "");
	}
	/** Firebase 토큰 메인 세팅하기 */
	public void setFirebaseTokenMain(String token) {
		editor.putString("firebase_token_main", token);
		editor.apply();
	}
	/** base_bookcnt 카운트 가져오기 */
	public int getBaseBookcnt() {
		return prefs.getInt( "base_bookcnt", 0 );
	}
	/** base_bookcnt 카운트 증가 */
	public int incrementBaseBookcnt() {
		int baseBookcnt = getBaseBookcnt(); baseBookcnt++;
		editor.putInt("base_bookcnt", baseBookcnt ); editor.apply();
		return baseBookcnt;
	}
	/** Process starts counted by the Application; read for the review prompt and the tutorial. */
	public int getLaunchCount() {
		return prefs.getInt( "base_launchcnt", 0 );
	}
	public void incrementLaunchCount() {
		editor.putInt("base_launchcnt", getLaunchCount() + 1 ); editor.apply();
	}
	/** App 버전 세팅 */
	public void setBaseAppVersion() {
		// A fixed version number is stored here rather than a value passed by the caller.
		editor.putInt("base_app_version", 2291 );
		editor.apply();
	}
	/** App 버전 가져오기 */
	public int getBaseAppVersion() {
		// -1 means the version has never been set.
		return prefs.getInt("base_app_version", -1);
	}

	// remote config =================================================
	/** 광고 크기 세팅 */
	public void setRemoteConfigAdSize(int maxAdSize) {
		editor.putInt("remote_config_ad_size", maxAdSize ); editor.apply();
	}
	/** 광고 크기 가져오기 */
	public int getRemoteConfigAdSize() {
		// When no remote value has been stored, the ad size defaults to 2.
		return prefs.getInt("remote_config_ad_size", 2);
	}
	/** 광고 클릭 무단클릭 사용여부 설정 */
	public void setRemoteConfigAdAbuse(boolean isAd) {
		editor.putBoolean("remote_config_ad_abuse", isAd ); editor.apply();
	}
	/** 광고 클릭 무단클릭 사용여부 가져오기 */
	public boolean isRemoteConfigAdAbuse() {
		return prefs.getBoolean("remote_config_ad_abuse", false );
	}
	/** 광고 프리즈 딜레이 가져오기 */
	public long getRemoteConfigAdFreezeDelay() {
		// When unset, the freeze delay defaults to 1200. The unit is whatever the caller passes to
		// the setter.
		return prefs.getLong("remote_config_ad_freeze_delay", 1200 );
	}
	/** 광고 프리즈 딜레이 설정 */
	public void setRemoteConfigAdFreezeDelay(long time) { editor.putLong("remote_config_ad_freeze_delay", time ); editor.apply(); }
	/** 광고 gdpr 설정 가져오기 */
	public boolean isRemoteConfigAdGdpr() { return prefs.getBoolean("remote_config_ad_gdpr", false ); }
	/** 광고 gdpr 설정 */
	public void setRemoteConfigAdGdpr(boolean isAd) { editor.putBoolean("remote_config_ad_gdpr", isAd ); editor.apply(); }
	/** Remote Config 타이머 가져오기 */
	public int getRemoteConfigTimerSec() { return prefs.getInt("remote_config_timer_sec", 100 ); }
	/** Remote Config 타이머 설정 */
	public void setRemoteConfigTimerSec(int timer) { editor.putInt("remote_config_timer_sec", timer ); editor.apply(); }
	/** Remote Config 소프트키 화면 비율 가져오기 */
	public int getRemoteConfigSoftkeyWallPercent() { return prefs.getInt("remote_config_softkey_wall_percent", 100 ); }
	/** Remote Config 소프트키 화면 비율 설정 */
	public void setRemoteConfigSoftkeyWallPercent(int percent) { editor.putInt("remote_config_softkey_wall_percent", percent ); editor.apply(); }
	/** Remote Config IAB 선택 목록 가져오기 */
	public Set<String> getRemoteConfigIabSel() { Set<String> iabSel = prefs.getStringSet("remote_config_iab_sel", new HashSet<>() ); return new HashSet<>(iabSel); }
	/** Remote Config IAB 선택 목록 설정 */
	public void setRemoteConfigIabSel(Set<String> iabSel) { editor.putStringSet("remote_config_iab_sel", iabSel); editor.commit(); }
	/** Remote Config IAB 전체 목록 가져오기 */
	public Set<String> getRemoteConfigIabAll() { Set<String> iabSel = prefs.getStringSet("remote_config_iab_all", new HashSet<>() ); return new HashSet<>(iabSel); }
	/** Remote Config IAB 전체 목록 설정 */
	public void setRemoteConfigIabAll(Set<String> iabSel) { editor.putStringSet("remote_config_iab_all", iabSel); editor.commit(); }
	/** Remote Config 현재 앱 정보 옵션 설정 */
	public void setRemoteInfoRelease(int code, String name, String langKo, String langEn ) {
		// The four release fields go in one apply(), so they are written together.
		editor.putInt("remote_info_release_code", code );
		editor.putString("remote_info_release_name", name );
		editor.putString("remote_info_release_lang_ko", langKo );
		editor.putString("remote_info_release_lang_en", langEn );
		editor.apply();
	}
	/** Remote Config 현재 앱 정보 옵션 가져오기 */
	public int getRemoteInfoReleaseCode() {
		return prefs.getInt("remote_info_release_code", 0 );
	}
	/** Remote Config 현재 앱 정보 옵션 가져오기 */
	public String getRemoteInfoReleaseName() {
		return prefs.getString("remote_info_release_name", "" );
	}
	/** Remote Config 현재 앱 정보 옵션 가져오기 */
	public String getRemoteInfoReleaseLangKo() {
		return prefs.getString("remote_info_release_lang_ko", "" );
	}
	/** Remote Config 현재 앱 정보 옵션 가져오기 */
	public String getRemoteInfoReleaseLangEn() {
		return prefs.getString("remote_info_release_lang_en", "" );
	}

	// remote check_chng =========================================
	/** Remote Check Chng 여부 가져오기 */
	public boolean isRemoteCheckChngYN() { return prefs.getBoolean("remote_check_chng_chngYN", false ); }
	/** Remote Check Chng Msg 가져오기 */
	public String getRemoteCheckChngMsg() { return prefs.getString("remote_check_chng_chngMsg", "" ); }
	/** Remote Check Chng Url 가져오기 */
	public String getRemoteCheckChngUrl() { return prefs.getString("remote_check_chng_chngUrl", "" ); }
	/** Remote Check Chng 설정 */
	public void setRemoteCheckChng(boolean chngYn, String chngMsg, String chngUrl ) {
		// The flag, message and URL are written as one batch. clearRemoteCheckChng removes all
		// three together.
		editor.putBoolean("remote_check_chng_chngYN", chngYn );
		editor.putString("remote_check_chng_chngMsg", chngMsg );
		editor.putString("remote_check_chng_chngUrl", chngUrl );
		editor.apply();
	}
	/** Remote Check Chng 지우기 */
	public void clearRemoteCheckChng() {
		editor.remove("remote_check_chng_chngYN");
		editor.remove("remote_check_chng_chngMsg");
		editor.remove("remote_check_chng_chngUrl");
		editor.apply();
	}

	// remote check_update =========================================
	/** Remote Check Update 만료 가져오기 */
	public int getRemoteCheckUpdateExpire() { return prefs.getInt("remote_check_update_expire", 0 ); }
	/** Remote Check Update 안정화 가져오기 */
	public int getRemoteCheckUpdateStable() { return prefs.getInt("remote_check_update_stable", 0 ); }
	/** Remote Check Update 사용중지 코드 가져오기 */
	public Set<String> getRemoteCheckUpdateDeprecated() { Set<String> deprecated = prefs.getStringSet("remote_check_update_deprecated", new HashSet<>() ); return new HashSet<>(deprecated); }
	/** Remote Check Update 실패 횟수 가져오기 */
	public int getRemoteCheckUpdateFailCount() { return prefs.getInt("remote_check_update_fail_count", 0 ); }
	/** Remote Check Update 실패 횟수 증가 */
	public void incrementRemoteCheckUpdateFailCount() {
		int updateFailCount = prefs.getInt("remote_check_update_fail_count", 0); updateFailCount++;
		editor.putInt("remote_check_update_fail_count", updateFailCount); editor.apply(); }
	/** Remote Check Update 실패 횟수 초기화 */
	public void resetRemoteCheckUpdateFailCount() { editor.remove("remote_check_update_fail_count"); editor.apply(); }
	/** Remote Check Update 거부 횟수 가져오기 */
	public int getRemoteCheckUpdateDenied() { return prefs.getInt("remote_check_update_denied", 0 ); }
	/** Remote Check Update 만료, 안정화, 사용중지 코드(쉼표 구분) 설정 */
	public void setRemoteCheckUpdate(int expire, int stable, String deprecated) {
		editor.putInt("remote_check_update_expire", expire );
		editor.putInt("remote_check_update_stable", stable );
		// The deprecated codes are split on commas with no trimming. "a,b,a" becomes {a, b}. An
		// empty input string gives a set holding one empty string. A null input throws.
		Set<String> deprecatedSet = new HashSet<>(Arrays.asList(deprecated.split(",")));
		editor.putStringSet("remote_check_update_deprecated", deprecatedSet );
		editor.apply();
	}
	/** Remote Check Update 거부 횟수 설정 */
	public void setRemoteCheckUpdateDenied(int denied) {
		editor.putInt("remote_check_update_denied", denied );
		editor.apply();
	}

	// 오리엔테이션 옵션 리버스 세팅하기 ==============================================
	public boolean hasOrientationDeviceReverseLandscape() {
		// contains() tells "never set" apart from a stored false, which the getter alone cannot
		// do.
		return prefs.contains( "orientation_device_reverse_landscape_v2" );
	}
	public boolean isOrientationDeviceReverseLandscape() {
		return prefs.getBoolean( "orientation_device_reverse_landscape_v2", false);
	}
	public void setOrientationDeviceReverseLandscape(boolean reverse) {
		editor.putBoolean( "orientation_device_reverse_landscape_v2", reverse );
		editor.commit();
	}
	public boolean hasOrientationDeviceReversePortrait() {
		return prefs.contains( "orientation_device_reverse_portrait_v2" );
	}
	public boolean isOrientationDeviceReversePortrait() {
		return prefs.getBoolean( "orientation_device_reverse_portrait_v2", false);
	}
	public void setOrientationDeviceReversePortrait(boolean reverse) {
		editor.putBoolean( "orientation_device_reverse_portrait_v2", reverse );
		editor.commit();
	}

	// 인앱 구매 ==============================================
	/** 인앱 구매한 사용자 설정 */
	public void setInappUser(boolean isInappUser) {
		if ( isInappUser ) {
			// The flag is stored as the device model plus the device name, not as true. The
			// purchase mark is therefore tied to this device.
			editor.putString( "is_inapp_user", Build.MODEL + Build.DEVICE );
		} else {
			editor.remove("is_inapp_user");
		}
		editor.commit();
	}
	/** 인앱 구매한 사용자 가져오기 */
	public boolean isInappUser() {
		// When the key is absent the result is false, without building the device string.
		if ( !prefs.contains( "is_inapp_user" ) ) {
			return false;
		} else {
			String inappUser = prefs.getString( "is_inapp_user", "" );
			// The result is true only if the stored value matches the current model and device
			// strings exactly.
			return inappUser.equals(Build.MODEL + Build.DEVICE );
		}
	}
	/** Menu Area 설정 */
	public void setInappMenuArea(boolean isMenuArea) {
		editor.putBoolean( "is_inapp_menu_area", isMenuArea );
		editor.commit();
	}
	/** Menu Area 지우기 */
	public void clearInappMenuArea() {
		editor.remove("is_inapp_menu_area");
		editor.commit();
	}
	/** Menu Area 가져오기 */
	public boolean isInappMenuArea() {
		return prefs.getBoolean( "is_inapp_menu_area", false );
	}
	/** Menu Button 설정 */
	public void setInappMenuRect(float[] redrawXYWH) {
		// redrawXYWH must hold at least 5 elements, or this throws before commit(). In that case
		// the earlier puts stay pending on the shared editor.
		editor.putFloat( "inapp_menu_rect_0", redrawXYWH[0] );
		editor.putFloat( "inapp_menu_rect_1", redrawXYWH[1] );
		editor.putFloat( "inapp_menu_rect_2", redrawXYWH[2] );
		editor.putFloat( "inapp_menu_rect_3", redrawXYWH[3] );
		editor.putFloat( "inapp_menu_rect_4", redrawXYWH[4] );
		editor.commit();
	}
	/** Menu Button 지우기 */
	public void clearInappMenuRect() {
		editor.remove("inapp_menu_rect_0");
		editor.remove("inapp_menu_rect_1");
		editor.remove("inapp_menu_rect_2");
		editor.remove("inapp_menu_rect_3");
		editor.remove("inapp_menu_rect_4");
		editor.commit();
	}
	/** Menu Button 가져오기 */
	public float[] getInappMenuRect() {
		// When a value has never been stored, the defaults are 0, 0, 0, 1, 1.
		float[] redrawXYWH = new float[5];
		redrawXYWH[0] = prefs.getFloat( "inapp_menu_rect_0", 0f );
		redrawXYWH[1] = prefs.getFloat( "inapp_menu_rect_1", 0f );
		redrawXYWH[2] = prefs.getFloat( "inapp_menu_rect_2", 0f );
		redrawXYWH[3] = prefs.getFloat( "inapp_menu_rect_3", 1f );
		redrawXYWH[4] = prefs.getFloat( "inapp_menu_rect_4", 1f );
		return redrawXYWH;
	}

	// 인앱버튼 숨김 ==============================================
	/** 터치버튼 숨김 설정 */
	public void setInappFrstHide(boolean isInappHide) {
		editor.putBoolean( "is_inapp_frst_hide", isInappHide );
		editor.commit();
	}
	/** 터치버튼 숨김 지우기 */
	public void clearInappFrstHide() {
		editor.remove("is_inapp_frst_hide");
		editor.commit();
	}
	/** 터치버튼 숨김 가져오기 */
	public boolean isInappFrstHide() {
		return prefs.getBoolean( "is_inapp_frst_hide", false );
	}


	/** 인앱버튼 next 숨김 설정 */
	public void setInappNextHide(boolean isInappHide) {
		editor.putBoolean( "is_inapp_next_hide", isInappHide );
		editor.commit();
	}
	/** 인앱버튼 next 숨김 지우기 */
	public void clearInappNextHide() {
		editor.remove("is_inapp_next_hide");
		editor.commit();
	}
	/** 인앱버튼 next 숨김 가져오기 */
	public boolean isInappNextHide(){
		// Unlike the other hide flags, next defaults to hidden when it has never been set.
		return prefs.getBoolean( "is_inapp_next_hide", true );
	}

	/** 인앱버튼 prev 숨김 설정 */
	public void setInappPrevHide(boolean isInappHide) {
		editor.putBoolean( "is_inapp_prev_hide", isInappHide );
		editor.commit();
	}
	/** 인앱버튼 prev 숨김 지우기 */
	public void clearInappPrevHide() {
		editor.remove("is_inapp_prev_hide");
		editor.commit();
	}
	/** 인앱버튼 prev 숨김 가져오기 */
	public boolean isInappPrevHide() {
		return prefs.getBoolean( "is_inapp_prev_hide", false );
	}

	/** page array 11 제거 여부 설정 */
	public void setRemovedPageArray11(boolean isRemovedPageArray11) {
		editor.putBoolean( "is_removed_page_array_11", isRemovedPageArray11 );
		editor.commit();
	}

	/** page array 11 제거 여부 가져오기 */
	public boolean isRemovedPageArray11() {
		return prefs.getBoolean( "is_removed_page_array_11", false );
	}

	public boolean isSortError() {
		// This only reads the flag. It is false until something stores "is_sort_error_v8".
		return prefs.getBoolean( "is_sort_error_v8", false );
	}

}

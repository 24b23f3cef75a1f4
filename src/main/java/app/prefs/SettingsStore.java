/*
 * Keeps the app's user settings in a private SharedPreferences file named "system". Each setting
 * has a typed getter that supplies a default when its key is absent and a setter that writes
 * through one shared Editor, and most settings also have a reapply method that reads the current
 * value and writes it back. Most setters flush with commit, which writes to disk before returning;
 * the recent path, charset removal, tutorial counters, image scale and image filter setters use
 * apply, which updates memory at once and writes to disk in the background. A few defaults are
 * derived rather than fixed: the locale comes from ScreenUtils.getSystemLanguage(), and the
 * charset and page-direction-right defaults follow that locale. resetAll empties the file and then
 * runs the reapply methods, so most defaults become explicitly stored values.
 */
package app.prefs;

import app.archive.ScreenUtils;

import android.content.Context;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

/**
 * Getters pass their default straight to SharedPreferences, so reading a missing key returns the
 * default without storing anything; only a setter, a reapply call or an increment persists a
 * value.
 */
public class SettingsStore {

  final Context context;
  /**
   * Backing store for every getter below; getters read its in-memory copy, which already reflects
   * values flushed with apply.
   */
  final android.content.SharedPreferences prefs;
  /**
   * A single Editor serves every setter, and pending puts stay on it until the next commit or
   * apply, so each setter stages one change and flushes it immediately.
   */
  final android.content.SharedPreferences.Editor editor;

  public SettingsStore(Context context) {
    this.context = context;
    // MODE_PRIVATE limits the file to this app, and the fixed name means every SettingsStore
    // instance shares the same data.
    this.prefs = context.getSharedPreferences("system", Context.MODE_PRIVATE);
    // The editor is obtained once here rather than per call, which is why the fields can be final.
    this.editor = prefs.edit();
  }

  public String getMenuRecentPath() {
    return prefs.getString("set_menu_recent_path", "");
  }

  /**
   * Uses apply, so a following getMenuRecentPath sees the new value at once while the disk write
   * finishes later.
   */
  public void setMenuRecentPath(String value) {
    editor.putString("set_menu_recent_path", value);
    editor.apply();
  }

  /**
   * Writes an empty string rather than removing the key; resetAll calls this in place of a reapply
   * for this setting.
   */
  public void clearMenuRecentPath() {
    setMenuRecentPath("");
  }

  public boolean getMenuRecentFile() {
    return prefs.getBoolean("set_menu_recent_file", true);
  }

  public void setMenuRecentFile(boolean value) {
    editor.putBoolean("set_menu_recent_file", value);
    editor.commit();
  }

  /**
   * Reads the stored value, or the default true when absent, and writes it back, which turns an
   * implicit default into a stored key; resetAll relies on this after clearing the file.
   */
  public void reapplyMenuRecentFile() {
    setMenuRecentFile(getMenuRecentFile());
  }

  public boolean getSystemLightKeep() {
    return prefs.getBoolean("set_system_light_keep", false);
  }

  public void setSystemLightKeep(boolean value) {
    editor.putBoolean("set_system_light_keep", value);
    editor.commit();
  }

  public void reapplySystemLightKeep() {
    setSystemLightKeep(getSystemLightKeep());
  }

  /**
   * The light flag picks one of two independent keys, both defaulting to true; for example
   * getSystemLightAuto(false) reads only the dark key.
   */
  public boolean getSystemLightAuto(boolean light) {
    return light
        ? prefs.getBoolean("set_system_light_auto_light", true)
        : prefs.getBoolean("set_system_light_auto_dark", true);
  }

  /**
   * Uses the same key choice as the getter, so a value set with light true is read back only
   * through getSystemLightAuto(true).
   */
  public void setSystemLightAuto(boolean light, boolean value) {
    if (light) {
      editor.putBoolean("set_system_light_auto_light", value);
    } else {
      editor.putBoolean("set_system_light_auto_dark", value);
    }

    editor.commit();
  }

  /**
   * Rewrites both variants, with one commit each.
   */
  public void reapplySystemLightAuto() {
    setSystemLightAuto(true, getSystemLightAuto(true));
    setSystemLightAuto(false, getSystemLightAuto(false));
  }

  /**
   * Two independent int values that each default to 50; no range is enforced when reading or
   * writing.
   */
  public int getSystemLightValue(boolean light) {
    return light
        ? prefs.getInt("set_system_light_value_light", 50)
        : prefs.getInt("set_system_light_value_dark", 50);
  }

  public void setSystemLightValue(boolean light, int value) {
    if (light) {
      editor.putInt("set_system_light_value_light", value);
    } else {
      editor.putInt("set_system_light_value_dark", value);
    }

    editor.commit();
  }

  public void reapplySystemLightValue() {
    setSystemLightValue(true, getSystemLightValue(true));
    setSystemLightValue(false, getSystemLightValue(false));
  }

  /**
   * With no stored locale, the result is whatever ScreenUtils.getSystemLanguage() returns at the
   * time of the call, so the effective locale can change with the device until a value is saved.
   */
  public String getMenuLocale() {
    return prefs.getString("set_menu_locale", ScreenUtils.getSystemLanguage());
  }

  public void setMenuLocale(String value) {
    editor.putString("set_menu_locale", value);
    editor.commit();
  }

  /**
   * After a clear, this stores the current system language, fixing it as the saved locale from
   * then on.
   */
  public void reapplyMenuLocale() {
    setMenuLocale(getMenuLocale());
  }

  public String getMenuLocaleName() {
    // The fallback display name is a fixed English string and does not follow the locale.
    return prefs.getString("set_menu_locale_name", "System Default");
  }

  public void setMenuLocaleName(String value) {
    editor.putString("set_menu_locale_name", value);
    editor.commit();
  }

  public void reapplyMenuLocaleName() {
    setMenuLocaleName(getMenuLocaleName());
  }

  /**
   * Maps the effective locale to a charset name: "ja" gives Shift_JIS, "ko" gives EUC-KR, and any
   * other value gives UTF-8. The preference is read again for each comparison.
   */
  public String getLocaleCharset() {
    if (getMenuLocale().equals("ja")) return "Shift_JIS";
    else if (getMenuLocale().equals("ko")) return "EUC-KR";
    else return "UTF-8";
  }

  /**
   * Uses exact string equality, so any locale string other than "ja" makes this true.
   */
  public boolean isLocaleNotJapanese() {
    return !this.getMenuLocale().equals("ja");
  }

  /**
   * With no stored charset, the result follows the locale through getLocaleCharset; for example,
   * locale "ko" with no charset key gives EUC-KR. Once setMenuCharset stores a value, locale
   * changes no longer affect it.
   */
  public String getMenuCharset() {
    return prefs.getString("set_menu_charset", getLocaleCharset());
  }

  public void setMenuCharset(String value) {
    editor.putString("set_menu_charset", value);
    editor.commit();
  }

  /**
   * Removing the key, rather than storing the current charset, lets getMenuCharset return to
   * deriving its value from the locale; this setter uses apply, unlike setMenuCharset.
   */
  public void removeMenuCharset() {
    editor.remove("set_menu_charset");
    editor.apply();
  }

  /**
   * Plain int with default 0; values are neither checked nor clamped here.
   */
  public int getSystemTheme() {
    return prefs.getInt("set_system_theme", 0);
  }

  public void setSystemTheme(int value) {
    editor.putInt("set_system_theme", value);
    editor.commit();
  }

  public void reapplySystemTheme() {
    setSystemTheme(getSystemTheme());
  }

  public boolean getMenuListStatusbar() {
    return prefs.getBoolean("set_menu_list_statusbar", true);
  }

  public void setMenuListStatusbar(boolean value) {
    editor.putBoolean("set_menu_list_statusbar", value);
    editor.commit();
  }

  public void reapplyMenuListStatusbar() {
    setMenuListStatusbar(getMenuListStatusbar());
  }

  public boolean getMenuListQuickfab() {
    return prefs.getBoolean("set_menu_list_quickfab", true);
  }

  public void setMenuListQuickfab(boolean value) {
    editor.putBoolean("set_menu_list_quickfab", value);
    editor.commit();
  }

  public void reapplyMenuListQuickfab() {
    setMenuListQuickfab(getMenuListQuickfab());
  }

  public boolean getMenuListPathview() {
    return prefs.getBoolean("set_menu_list_pathview", true);
  }

  public void setMenuListPathview(boolean value) {
    editor.putBoolean("set_menu_list_pathview", value);
    editor.commit();
  }

  public void reapplyMenuListPathview() {
    setMenuListPathview(getMenuListPathview());
  }

  public boolean getMenuListLeftscrollbar() {
    return prefs.getBoolean("set_menu_list_leftscrollbar", false);
  }

  public void setMenuListLeftscrollbar(boolean value) {
    editor.putBoolean("set_menu_list_leftscrollbar", value);
    editor.commit();
  }

  public void reapplyMenuListLeftscrollbar() {
    setMenuListLeftscrollbar(getMenuListLeftscrollbar());
  }

  public boolean getMenuCloudSync() {
    return prefs.getBoolean("set_menu_cloud_sync", false);
  }

  public void setMenuCloudSync(boolean value) {
    editor.putBoolean("set_menu_cloud_sync", value);
    editor.commit();
  }

  public void reapplyMenuCloudSync() {
    setMenuCloudSync(getMenuCloudSync());
  }

  public boolean getMenuImgFullscreen() {
    return prefs.getBoolean("set_menu_img_fullscreen", true);
  }

  public void setMenuImgFullscreen(boolean value) {
    editor.putBoolean("set_menu_img_fullscreen", value);
    editor.commit();
  }

  public void reapplyMenuImgFullscreen() {
    setMenuImgFullscreen(getMenuImgFullscreen());
  }

  public boolean getMenuImgVpageline() {
    return prefs.getBoolean("set_menu_img_vpageline", false);
  }

  public void setMenuImgVpageline(boolean value) {
    editor.putBoolean("set_menu_img_vpageline", value);
    editor.commit();
  }

  public void reapplyMenuImgVpageline() {
    setMenuImgVpageline(getMenuImgVpageline());
  }

  public int getMenuImgResumeType() {
    return prefs.getInt("set_menu_img_resume_type", 0);
  }

  public void setMenuImgResumeType(int value) {
    editor.putInt("set_menu_img_resume_type", value);
    editor.commit();
  }

  public void reapplyMenuImgResumeType() {
    setMenuImgResumeType(getMenuImgResumeType());
  }

  public boolean getMenuImg2PageLine() {
    return prefs.getBoolean("set_menu_img_2pageline", true);
  }

  public void setMenuImg2PageLine(boolean value) {
    editor.putBoolean("set_menu_img_2pageline", value);
    editor.commit();
  }

  public void reapplyMenuImg2PageLine() {
    setMenuImg2PageLine(getMenuImg2PageLine());
  }

  public boolean getMenuImgCutoutLand() {
    return prefs.getBoolean("set_menu_img_cutout_land", false);
  }

  public void setMenuImgCutoutLand(boolean value) {
    editor.putBoolean("set_menu_img_cutout_land", value);
    editor.commit();
  }

  public void reapplyMenuImgCutoutLand() {
    setMenuImgCutoutLand(getMenuImgCutoutLand());
  }

  public boolean getMenuImgCutoutPort() {
    return prefs.getBoolean("set_menu_img_cutout_port", false);
  }

  public void setMenuImgCutoutPort(boolean value) {
    editor.putBoolean("set_menu_img_cutout_port", value);
    editor.commit();
  }

  public void reapplyMenuImgCutoutPort() {
    setMenuImgCutoutPort(getMenuImgCutoutPort());
  }

  /**
   * Float with default 1.0, stored as written without clamping.
   */
  public float getMenuPagekeyAlpha() {
    return prefs.getFloat("set_menu_pagekey_alpha", 1.0f);
  }

  public void setMenuPagekeyAlpha(float value) {
    editor.putFloat("set_menu_pagekey_alpha", value);
    editor.commit();
  }

  public void reapplyMenuPagekeyAlpha() {
    setMenuPagekeyAlpha(getMenuPagekeyAlpha());
  }

  /**
   * Default is 0.10; like the alpha value, it is not range-checked.
   */
  public float getMenuPagekeyThick() {
    return prefs.getFloat("set_menu_pagekey_thick", 0.10f);
  }

  public void setMenuPagekeyThick(float value) {
    editor.putFloat("set_menu_pagekey_thick", value);
    editor.commit();
  }

  public void reapplyMenuPagekeyThick() {
    setMenuPagekeyThick(getMenuPagekeyThick());
  }

  public boolean getMenuPagekeySmooth() {
    return prefs.getBoolean("set_menu_pagekey_smooth", false);
  }

  public void setMenuPagekeySmooth(boolean value) {
    editor.putBoolean("set_menu_pagekey_smooth", value);
    editor.commit();
  }

  public void reapplyMenuPagekeySmooth() {
    setMenuPagekeySmooth(getMenuPagekeySmooth());
  }

  public boolean getMenuPagekeyUse() {
    return prefs.getBoolean("set_menu_pagekey_use", true);
  }

  public void setMenuPagekeyUse(boolean value) {
    editor.putBoolean("set_menu_pagekey_use", value);
    editor.commit();
  }

  public void reapplyMenuPagekeyUse() {
    setMenuPagekeyUse(getMenuPagekeyUse());
  }

  public boolean getMenuPagekeyReserve() {
    return prefs.getBoolean("set_menu_pagekey_reserve", false);
  }

  /**
   * Writes the same key that getMenuPagekeyReserve reads.
   */
  public void setMenuPagekeyReserve(boolean reverse) {
    editor.putBoolean("set_menu_pagekey_reserve", reverse);
    editor.commit();
  }

  public void reapplyMenuPagekeyReserve() {
    setMenuPagekeyReserve(getMenuPagekeyReserve());
  }

  public boolean getMenuPagekeyFix() {
    return prefs.getBoolean("set_menu_pagekey_fix", false);
  }

  public void setMenuPagekeyFix(boolean fix) {
    editor.putBoolean("set_menu_pagekey_fix", fix);
    editor.commit();
  }

  public void reapplyMenuPagekeyFix() {
    setMenuPagekeyFix(getMenuPagekeyFix());
  }

  public boolean getMenuPagekeyLeft() {
    return prefs.getBoolean("set_menu_pagekey_left", true);
  }

  public void setMenuPagekeyLeft(boolean left) {
    editor.putBoolean("set_menu_pagekey_left", left);
    editor.commit();
  }

  public void reapplyMenuPagekeyLeft() {
    setMenuPagekeyLeft(getMenuPagekeyLeft());
  }

  public boolean getMenuPagekeyBottom() {
    return prefs.getBoolean("set_menu_pagekey_bottom", true);
  }

  public void setMenuPagekeyBottom(boolean bottom) {
    editor.putBoolean("set_menu_pagekey_bottom", bottom);
    editor.commit();
  }

  public void reapplyMenuPagekeyBottom() {
    setMenuPagekeyBottom(getMenuPagekeyBottom());
  }

  public boolean getMenuPagekeyPlpl() {
    return prefs.getBoolean("set_menu_pagekey_plpl", false);
  }

  public void setMenuPagekeyPlpl(boolean plpl) {
    editor.putBoolean("set_menu_pagekey_plpl", plpl);
    editor.commit();
  }

  public void reapplyMenuPagekeyPlpl() {
    setMenuPagekeyPlpl(getMenuPagekeyPlpl());
  }

  public int getMenuPagekeyType() {
    return prefs.getInt("set_menu_pagekey_type", 0);
  }

  public void setMenuPagekeyType(int value) {
    editor.putInt("set_menu_pagekey_type", value);
    editor.commit();
  }

  public void reapplyMenuPagekeyType() {
    setMenuPagekeyType(getMenuPagekeyType());
  }

  /**
   * Default is 23, stored as a plain int with no bounds check.
   */
  public int getMenuPagekeyOffset() {
    return prefs.getInt("set_menu_pagekey_offset", 23);
  }

  public void setMenuPagekeyOffset(int value) {
    editor.putInt("set_menu_pagekey_offset", value);
    editor.commit();
  }

  public void reapplyMenuPagekeyOffset() {
    setMenuPagekeyOffset(getMenuPagekeyOffset());
  }

  /**
   * Default is 1, while most int settings here default to 0.
   */
  public int getMenuListMode() {
    return prefs.getInt("set_menu_list_mode", 1);
  }

  public void setMenuListMode(int value) {
    editor.putInt("set_menu_list_mode", value);
    editor.commit();
  }

  public void reapplyMenuListMode() {
    setMenuListMode(getMenuListMode());
  }

  public int getMenuListResumeType() {
    return prefs.getInt("set_menu_list_resume_type", 0);
  }

  public void setMenuListResumeType(int value) {
    editor.putInt("set_menu_list_resume_type", value);
    editor.commit();
  }

  public void reapplyMenuListResumeType() {
    setMenuListResumeType(getMenuListResumeType());
  }

  /**
   * These three reapply methods use getters and setters that are declared further down with the
   * other grid settings.
   */
  public void reapplyMenuGridSquareCell() {
    setMenuGridSquareCell(getMenuGridSquareCell());
  }

  public void reapplyMenuGridTextVisible() {
    setMenuGridTextVisible(getMenuGridTextVisible());
  }

  public void reapplyMenuGridBackground() {
    setMenuGridBackground(getMenuGridBackground());
  }

  public int getMenuListSort() {
    return prefs.getInt("set_menu_list_sort", 0);
  }

  public void setMenuListSort(int value) {
    editor.putInt("set_menu_list_sort", value);
    editor.commit();
  }

  public void reapplyMenuListSort() {
    setMenuListSort(getMenuListSort());
  }

  /**
   * Both cache settings default to 3 and are stored as plain ints.
   */
  public int getMenuCacheBookPeriod() {
    return prefs.getInt("set_menu_cache_book_period", 3);
  }

  public void setMenuCacheBookPeriod(int value) {
    editor.putInt("set_menu_cache_book_period", value);
    editor.commit();
  }

  public void reapplyMenuCacheBookPeriod() {
    setMenuCacheBookPeriod(getMenuCacheBookPeriod());
  }

  public int getMenuCacheThumbSize() {
    return prefs.getInt("set_menu_cache_thumb_size", 3);
  }

  public void setMenuCacheThumbSize(int value) {
    editor.putInt("set_menu_cache_thumb_size", value);
    editor.commit();
  }

  public void reapplyMenuCacheThumbSize() {
    setMenuCacheThumbSize(getMenuCacheThumbSize());
  }

  /**
   * Copies the stored set into a new HashSet so the caller can change the result;
   * SharedPreferences does not allow changes to the set it returns. A missing key yields a new
   * empty set.
   */
  public Set getHardbtnNext() {
    return new HashSet<>(
        prefs.getStringSet("set_hardbtn_next", new HashSet<String>())
    );
  }

  /**
   * The same copy-on-read and write-through pattern repeats for the prev, frwd, back and nvol
   * button sets and for the history set below.
   */
  public void setHardbtnNext(Set value) {
    editor.putStringSet("set_hardbtn_next", value);
    editor.commit();
  }

  public void reapplyHardbtnNext() {
    setHardbtnNext(getHardbtnNext());
  }

  public Set getHardbtnPrev() {
    return new HashSet<>(
        prefs.getStringSet("set_hardbtn_prev", new HashSet<String>())
    );
  }

  public void setHardbtnPrev(Set value) {
    editor.putStringSet("set_hardbtn_prev", value);
    editor.commit();
  }

  public void reapplyHardbtnPrev() {
    setHardbtnPrev(getHardbtnPrev());
  }

  public Set getHardbtnFrwd() {
    return new HashSet<>(
        prefs.getStringSet("set_hardbtn_frwd", new HashSet<String>())
    );
  }

  public void setHardbtnFrwd(Set value) {
    editor.putStringSet("set_hardbtn_frwd", value);
    editor.commit();
  }

  public void reapplyHardbtnFrwd() {
    setHardbtnFrwd(getHardbtnFrwd());
  }

  public Set getHardbtnBack() {
    return new HashSet<>(
        prefs.getStringSet("set_hardbtn_back", new HashSet<String>())
    );
  }

  public void setHardbtnBack(Set value) {
    editor.putStringSet("set_hardbtn_back", value);
    editor.commit();
  }

  public void reapplyHardbtnBack() {
    setHardbtnBack(getHardbtnBack());
  }

  public Set getHardbtnNvol() {
    return new HashSet<>(
        prefs.getStringSet("set_hardbtn_nvol", new HashSet<String>())
    );
  }

  public void setHardbtnNvol(Set value) {
    editor.putStringSet("set_hardbtn_nvol", value);
    editor.commit();
  }

  public void reapplyHardbtnNvol() {
    setHardbtnNvol(getHardbtnNvol());
  }

  /**
   * Follows the same copy semantics as the hardware-button sets, defaulting to an empty set.
   */
  public Set getHistSingle() {
    return new HashSet<>(
        prefs.getStringSet("set_hist_single", new HashSet<String>())
    );
  }

  public void setHistSingle(Set value) {
    editor.putStringSet("set_hist_single", value);
    editor.commit();
  }

  public void reapplyHistSingle() {
    setHistSingle(getHistSingle());
  }

  /**
   * Reads, adds one and writes in one call. Because apply updates memory at once, two calls in a
   * row starting from 0 leave the count at 2 even before disk writes finish.
   */
  public void incrementTutorialMenuPagerCount() {
    int count = getTutorialMenuPagerCount() + 1;
    editor.putInt("set_tutorial_menupager_cnt", count);
    editor.apply();
  }

  public int getTutorialMsgCount() {
    return prefs.getInt("set_tutorial_msg_cnt", 0);
  }

  public void incrementTutorialMsgCount() {
    int count = getTutorialMsgCount() + 1;
    editor.putInt("set_tutorial_msg_cnt", count);
    editor.apply();
  }

  public boolean getTutorialComplete() {
    return prefs.getBoolean("set_tutorial_complete", false);
  }

  public void setTutorialComplete(boolean value) {
    editor.putBoolean("set_tutorial_complete", value);
    editor.commit();
  }

  /**
   * Private and called only from resetAll, where the cleared flag is stored as false.
   */
  private void reapplyTutorialComplete() {
    setTutorialComplete(getTutorialComplete());
  }

  /**
   * Private; outside callers only see whether the tutorial is active, through
   * isMenuPagerTutorialActive.
   */
  private int getTutorialMenuPagerCount() {
    return prefs.getInt("set_tutorial_menupager_cnt", 0);
  }

  /**
   * True while the count is at most 2: a fresh count of 0 is active, and after three increments
   * the count is 3 and this returns false until the key is cleared.
   */
  public boolean isMenuPagerTutorialActive() {
    return (getTutorialMenuPagerCount() <= 2);
  }

  /**
   * Same threshold as the menu pager tutorial, applied to the message counter.
   */
  public boolean isMsgTutorialActive() {
    return (getTutorialMsgCount() <= 2);
  }

  /**
   * Int with default 0; the setter stores any value unchanged.
   */
  public int getImgFitscreen() {
    return prefs.getInt("set_img_fitscreen", 0);
  }

  public void setImgFitscreen(int value) {
    editor.putInt("set_img_fitscreen", value);
    editor.commit();
  }

  public void reapplyImgFitscreen() {
    setImgFitscreen(getImgFitscreen());
  }

  public boolean getImgPageDirectionPager() {
    return prefs.getBoolean("set_img_page_direction_pager", true);
  }

  public void setImgPageDirectionPager(boolean value) {
    editor.putBoolean("set_img_page_direction_pager", value);
    editor.commit();
  }

  public void reapplyImgPageDirectionPager() {
    setImgPageDirectionPager(getImgPageDirectionPager());
  }

  /**
   * The default depends on the locale: false when the effective locale is "ja" and true otherwise.
   * A stored value overrides this and no longer follows locale changes.
   */
  public boolean getImgPageDirectionRight() {
    return prefs.getBoolean("set_img_page_direction_right", isLocaleNotJapanese());
  }

  public void setImgPageDirectionRight(boolean value) {
    editor.putBoolean("set_img_page_direction_right", value);
    editor.commit();
  }

  /**
   * In resetAll this runs after reapplyMenuLocale, so the default it stores comes from the locale
   * just written.
   */
  public void reapplyImgPageDirectionRight() {
    setImgPageDirectionRight(getImgPageDirectionRight());
  }

  public boolean getImgPageDirectionVertical() {
    return prefs.getBoolean("set_img_page_direction_vertical", false);
  }

  public void setImgPageDirectionVertical(boolean value) {
    editor.putBoolean("set_img_page_direction_vertical", value);
    editor.commit();
  }

  public void reapplyImgPageDirectionVertical() {
    setImgPageDirectionVertical(getImgPageDirectionVertical());
  }

  /**
   * Defaults to false, like the sensor lock setting below.
   */
  public boolean getImgOrientSensorYn() {
    return prefs.getBoolean("set_img_orient_sensor_yn", false);
  }

  public void setImgOrientSensorYn(boolean value) {
    editor.putBoolean("set_img_orient_sensor_yn", value);
    editor.commit();
  }

  public void reapplyImgOrientSensorYn() {
    setImgOrientSensorYn(getImgOrientSensorYn());
  }

  public boolean getImgOrientSensorLock() {
    return prefs.getBoolean("set_img_orient_sensor_lock", false);
  }

  public void setImgOrientSensorLock(boolean value) {
    editor.putBoolean("set_img_orient_sensor_lock", value);
    editor.commit();
  }

  public void reapplyImgOrientSensorLock() {
    setImgOrientSensorLock(getImgOrientSensorLock());
  }

  public boolean getImgScaleKeep() {
    return prefs.getBoolean("set_img_scale_keep", false);
  }

  public void setImgScaleKeep(boolean value) {
    editor.putBoolean("set_img_scale_keep", value);
    editor.commit();
  }

  public void reapplyImgScaleKeep() {
    setImgScaleKeep(getImgScaleKeep());
  }

  /**
   * Default scale is 1.0.
   */
  public float getImgScaleValue() {
    return prefs.getFloat("set_img_scale_value", 1.0f);
  }

  /**
   * Uses apply, so the call returns without waiting for the disk write, unlike setImgScaleKeep.
   */
  public void setImgScaleValue(float value) {
    editor.putFloat("set_img_scale_value", value);
    editor.apply();
  }

  public void reapplyImgScaleValue() {
    setImgScaleValue(getImgScaleValue());
  }

  /**
   * With no stored value, the hex string is parsed on every call into an int with alpha 0xFF.
   */
  public int getImgPageColor() {
    return prefs.getInt("set_img_page_color", Color.parseColor("#333333"));
  }

  public void setImgPageColor(int value) {
    editor.putInt("set_img_page_color", value);
    editor.commit();
  }

  public void reapplyImgPageColor() {
    setImgPageColor(getImgPageColor());
  }

  public boolean getImgCropAuto() {
    return prefs.getBoolean("set_img_crop_auto", false);
  }

  public void setImgCropAuto(boolean value) {
    editor.putBoolean("set_img_crop_auto", value);
    editor.commit();
  }

  public void reapplyImgCropAuto() {
    setImgCropAuto(getImgCropAuto());
  }

  public boolean getImgCropDual() {
    return prefs.getBoolean("set_img_crop_dual", false);
  }

  public void setImgCropDual(boolean value) {
    editor.putBoolean("set_img_crop_dual", value);
    editor.commit();
  }

  public void reapplyImgCropDual() {
    setImgCropDual(getImgCropDual());
  }

  public boolean getImgCropYn() {
    return prefs.getBoolean("set_img_crop_yn", false);
  }

  public void setImgCropYn(boolean value) {
    editor.putBoolean("set_img_crop_yn", value);
    editor.commit();
  }

  public void reapplyImgCropYn() {
    setImgCropYn(getImgCropYn());
  }

  /**
   * Builds a new five-element array on each call, so changes to it are not saved until it is
   * passed to setImgCropRatio. Indices 0 to 2 default to 0 and indices 3 and 4 default to 1.
   */
  public float[] getImgCropRatio() {
    float[] result = new float[5];

    result[0] = prefs.getFloat("set_img_crop_ratio_0", 0.0f);
    result[1] = prefs.getFloat("set_img_crop_ratio_1", 0.0f);
    result[2] = prefs.getFloat("set_img_crop_ratio_2", 0.0f);
    result[3] = prefs.getFloat("set_img_crop_ratio_3", 1.0f);
    result[4] = prefs.getFloat("set_img_crop_ratio_4", 1.0f);

    return result;
  }

  /**
   * Reads indices 0 through 4, so the array must hold at least five floats, or an
   * ArrayIndexOutOfBoundsException is thrown with the earlier puts still staged on the shared
   * editor. All five values go out in one commit.
   */
  public void setImgCropRatio(float[] value) {
    editor.putFloat("set_img_crop_ratio_0", value[0]);
    editor.putFloat("set_img_crop_ratio_1", value[1]);
    editor.putFloat("set_img_crop_ratio_2", value[2]);
    editor.putFloat("set_img_crop_ratio_3", value[3]);
    editor.putFloat("set_img_crop_ratio_4", value[4]);
    editor.commit();
  }

  public void reapplyImgCropRatio() {
    setImgCropRatio(getImgCropRatio());
  }

  /**
   * Vertical and horizontal pad values both default to 0 and are stored as given.
   */
  public int getImgCropAutoPadV() {
    return prefs.getInt("set_img_crop_auto_pad_v", 0);
  }

  public void setImgCropAutoPadV(int value) {
    editor.putInt("set_img_crop_auto_pad_v", value);
    editor.commit();
  }

  public void reapplyImgCropAutoPadV() {
    setImgCropAutoPadV(getImgCropAutoPadV());
  }

  public int getImgCropAutoPadH() {
    return prefs.getInt("set_img_crop_auto_pad_h", 0);
  }

  public void setImgCropAutoPadH(int value) {
    editor.putInt("set_img_crop_auto_pad_h", value);
    editor.commit();
  }

  public void reapplyImgCropAutoPadH() {
    setImgCropAutoPadH(getImgCropAutoPadH());
  }

  /**
   * This and the following filter setters, up to the night level, flush with apply rather than
   * commit.
   */
  public boolean getImgFilterGrayYn() {
    return prefs.getBoolean("set_img_filter_gray_yn", false);
  }

  public void setImgFilterGrayYn(boolean value) {
    editor.putBoolean("set_img_filter_gray_yn", value);
    editor.apply();
  }

  public void reapplyImgFilterGrayYn() {
    setImgFilterGrayYn(getImgFilterGrayYn());
  }

  public boolean getImgFilterContrastYn() {
    return prefs.getBoolean("set_img_filter_contrast_yn", false);
  }

  public void setImgFilterContrastYn(boolean value) {
    editor.putBoolean("set_img_filter_contrast_yn", value);
    editor.apply();
  }

  public void reapplyImgFilterContrastYn() {
    setImgFilterContrastYn(getImgFilterContrastYn());
  }

  public boolean getImgFilterUpscaleYn() {
    return prefs.getBoolean("set_img_filter_upscale_yn", false);
  }

  public void setImgFilterUpscaleYn(boolean value) {
    editor.putBoolean("set_img_filter_upscale_yn", value);
    editor.apply();
  }

  public void reapplyImgFilterUpscaleYn() {
    setImgFilterUpscaleYn(getImgFilterUpscaleYn());
  }

  /**
   * The fallback comes from getDefaultImgFilterUpscaleMode, so both methods report the same
   * default.
   */
  public int getImgFilterUpscaleMode() {
    return prefs.getInt("set_img_filter_upscale_mode", getDefaultImgFilterUpscaleMode());
  }

  /**
   * Exposes the fixed value 2 that getImgFilterUpscaleMode falls back to when nothing is stored.
   */
  public int getDefaultImgFilterUpscaleMode() {
    return 2;
  }

  public void setImgFilterUpscaleMode(int value) {
    editor.putInt("set_img_filter_upscale_mode", value);
    editor.apply();
  }

  public void reapplyImgFilterUpscaleMode() {
    setImgFilterUpscaleMode(getImgFilterUpscaleMode());
  }

  public boolean getImgFilterSharpYn() {
    return prefs.getBoolean("set_img_filter_sharp_yn", false);
  }

  public void setImgFilterSharpYn(boolean value) {
    editor.putBoolean("set_img_filter_sharp_yn", value);
    editor.apply();
  }

  public void reapplyImgFilterSharpYn() {
    setImgFilterSharpYn(getImgFilterSharpYn());
  }

  /**
   * Default 0; the level is not range-checked.
   */
  public int getImgFilterSharpLevel() {
    return prefs.getInt("set_img_filter_sharp_level", 0);
  }

  public void setImgFilterSharpLevel(int value) {
    editor.putInt("set_img_filter_sharp_level", value);
    editor.apply();
  }

  public void reapplyImgFilterSharpLevel() {
    setImgFilterSharpLevel(getImgFilterSharpLevel());
  }

  public boolean getImgFilterInvertYn() {
    return prefs.getBoolean("set_img_filter_invert_yn", false);
  }

  public void setImgFilterInvertYn(boolean value) {
    editor.putBoolean("set_img_filter_invert_yn", value);
    editor.apply();
  }

  public void reapplyImgFilterInvertYn() {
    setImgFilterInvertYn(getImgFilterInvertYn());
  }

  public boolean getImgFilterNightYn() {
    return prefs.getBoolean("set_img_filter_night_yn", false);
  }

  public void setImgFilterNightYn(boolean value) {
    editor.putBoolean("set_img_filter_night_yn", value);
    editor.apply();
  }

  public void reapplyImgFilterNightYn() {
    setImgFilterNightYn(getImgFilterNightYn());
  }

  /**
   * Default 50, stored as a plain int.
   */
  public int getImgFilterNightLevel() {
    return prefs.getInt("set_img_filter_night_level", 50);
  }

  public void setImgFilterNightLevel(int value) {
    editor.putInt("set_img_filter_night_level", value);
    editor.apply();
  }

  public void reapplyImgFilterNightLevel() {
    setImgFilterNightLevel(getImgFilterNightLevel());
  }

  public boolean getImgPaddingYn() {
    return prefs.getBoolean("set_img_padding_yn", false);
  }

  public void setImgPaddingYn(boolean value) {
    editor.putBoolean("set_img_padding_yn", value);
    editor.commit();
  }

  public void reapplyImgPaddingYn() {
    setImgPaddingYn(getImgPaddingYn());
  }

  /**
   * Float with default 0.0; it is not validated against getImgPaddingYn.
   */
  public float getImgPaddingRatio() {
    return prefs.getFloat("set_img_padding_ratio", 0.0f);
  }

  public void setImgPaddingRatio(float value) {
    editor.putFloat("set_img_padding_ratio", value);
    editor.commit();
  }

  public void reapplyImgPaddingRatio() {
    setImgPaddingRatio(getImgPaddingRatio());
  }

  public int getImgDoubleTapMode() {
    return prefs.getInt("set_img_doubleTap_mode", 0);
  }

  public void setImgDoubleTapMode(int value) {
    editor.putInt("set_img_doubleTap_mode", value);
    editor.commit();
  }

  public void reapplyImgDoubleTapMode() {
    setImgDoubleTapMode(getImgDoubleTapMode());
  }

  /**
   * Default 180, stored as a plain int; the key name uses camel case, unlike most keys in this
   * file.
   */
  public int getImgDoubleTapScale() {
    return prefs.getInt("set_img_doubleTap_scale", 180);
  }

  public void setImgDoubleTapScale(int value) {
    editor.putInt("set_img_doubleTap_scale", value);
    editor.commit();
  }

  public void reapplyImgDoubleTapScale() {
    setImgDoubleTapScale(getImgDoubleTapScale());
  }

  /**
   * Int with default 0.
   */
  public int getImgPagemodeDefault() {
    return prefs.getInt("set_img_pagemode_default", 0);
  }

  public void setImgPagemodeDefault(int value) {
    editor.putInt("set_img_pagemode_default", value);
    editor.commit();
  }

  public void reapplyImgPagemodeDefault() {
    setImgPagemodeDefault(getImgPagemodeDefault());
  }

  public boolean getImgSlideChapter() {
    return prefs.getBoolean("set_img_slide_chapter", false);
  }

  public void setImgSlideChapter(boolean value) {
    editor.putBoolean("set_img_slide_chapter", value);
    editor.commit();
  }

  public void reapplyImgSlideChapter() {
    setImgSlideChapter(getImgSlideChapter());
  }

  /**
   * The grid getters and setters here are used by the reapply methods defined earlier in the
   * class.
   */
  public boolean getMenuGridSquareCell() {
    return prefs.getBoolean("set_menu_grid_square_cell", false);
  }

  public void setMenuGridSquareCell(boolean value) {
    editor.putBoolean("set_menu_grid_square_cell", value);
    editor.commit();
  }

  public boolean getMenuGridTextVisible() {
    return prefs.getBoolean("set_menu_grid_text_visible", true);
  }

  public void setMenuGridTextVisible(boolean value) {
    editor.putBoolean("set_menu_grid_text_visible", value);
    editor.commit();
  }

  /**
   * With no stored value, the default is parsed from a hex string into an int with full alpha, in
   * the same way as the page color.
   */
  public int getMenuGridBackground() {
    return prefs.getInt("set_menu_grid_background", Color.parseColor("#303030"));
  }

  public void setMenuGridBackground(int value) {
    editor.putInt("set_menu_grid_background", value);
    editor.commit();
  }

  /**
   * Defaults to 4; no lower or upper limit is enforced.
   */
  public int getMenuGridColumn() {
    return prefs.getInt("set_menu_grid_column", 4);
  }

  public void setMenuGridColumn(int value) {
    editor.putInt("set_menu_grid_column", value);
    editor.commit();
  }

  public void reapplyMenuGridColumn() {
    setMenuGridColumn(getMenuGridColumn());
  }

  // Clears every setting, then writes each one back with its default value.
  public void resetAll() {
    // Staging a clear on the shared editor removes every key when it is flushed.
    editor.clear();
    // Committing the clear on its own empties the file first, so each getter called below returns
    // its default.
    editor.commit();

    // The recent path is stored explicitly as an empty string.
    clearMenuRecentPath();
    reapplyMenuRecentFile();
    reapplySystemLightKeep();
    reapplySystemLightAuto();
    reapplySystemLightValue();
    // Stores the current system language; this runs before reapplyImgPageDirectionRight, whose
    // default reads the locale.
    reapplyMenuLocale();
    reapplyMenuLocaleName();
    // The charset key is left absent, so after a reset getMenuCharset keeps deriving its value
    // from the locale.
    removeMenuCharset();
    // Each reapply call below flushes on its own, so a reset makes one write per setting instead
    // of one combined write.
    reapplySystemTheme();
    reapplyMenuListStatusbar();
    reapplyMenuListQuickfab();
    reapplyMenuListPathview();
    reapplyMenuListLeftscrollbar();
    reapplyMenuCloudSync();
    reapplyMenuImgFullscreen();
    reapplyMenuImg2PageLine();
    reapplyMenuImgVpageline();
    reapplyMenuImgCutoutPort();
    reapplyMenuImgCutoutLand();
    // The hardware-button sets are each stored as empty sets.
    reapplyHardbtnNext();
    reapplyHardbtnPrev();
    reapplyHardbtnFrwd();
    reapplyHardbtnBack();
    reapplyHardbtnNvol();
    reapplyMenuListSort();
    reapplyMenuListMode();
    reapplyMenuGridColumn();
    reapplyMenuGridTextVisible();
    reapplyMenuGridSquareCell();
    reapplyMenuGridBackground();
    reapplyMenuCacheThumbSize();
    reapplyMenuCacheBookPeriod();
    reapplyImgFitscreen();
    reapplyImgPageDirectionPager();
    reapplyImgPageDirectionRight();
    reapplyImgPageDirectionVertical();
    reapplyImgOrientSensorYn();
    reapplyImgOrientSensorLock();
    reapplyImgPagemodeDefault();
    reapplyImgCropYn();
    reapplyImgCropAuto();
    reapplyImgCropDual();
    // Stores all five crop ratio defaults in a single commit.
    reapplyImgCropRatio();
    reapplyImgCropAutoPadV();
    reapplyImgCropAutoPadH();
    reapplyImgPageColor();
    reapplyImgScaleKeep();
    // This and the filter reapply calls up to the night level flush with apply, so their writes
    // may still be pending when resetAll returns.
    reapplyImgScaleValue();
    reapplyImgFilterGrayYn();
    reapplyImgFilterContrastYn();
    reapplyImgFilterUpscaleYn();
    reapplyImgFilterUpscaleMode();
    reapplyImgFilterSharpYn();
    reapplyImgFilterSharpLevel();
    reapplyImgFilterInvertYn();
    reapplyImgFilterNightYn();
    reapplyImgFilterNightLevel();
    reapplyImgPaddingYn();
    reapplyImgPaddingRatio();
    reapplyImgDoubleTapMode();
    reapplyImgDoubleTapScale();
    reapplyImgSlideChapter();
    reapplyMenuPagekeyUse();
    reapplyMenuPagekeyPlpl();
    reapplyMenuPagekeyReserve();
    reapplyMenuPagekeyFix();
    reapplyMenuPagekeyType();
    reapplyMenuPagekeyBottom();
    reapplyMenuPagekeyLeft();
    reapplyMenuPagekeyAlpha();
    reapplyMenuPagekeyThick();
    reapplyMenuPagekeySmooth();
    reapplyMenuPagekeyOffset();
    reapplyMenuListResumeType();
    reapplyMenuImgResumeType();
    // The history set is stored as an empty set.
    reapplyHistSingle();
    // Stores the completion flag as false. The two tutorial counters are not rewritten and stay
    // absent, so both tutorials read as active again after a reset.
    reapplyTutorialComplete();
  }

}

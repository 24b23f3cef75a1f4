package com.veltazo.comicscreen;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashSet;
import java.util.Set;

import ads.MobileAds;
import app.dialog.ImageLoaderSetup;
import app.prefs.BaseDataPrefs;
import app.reader.AppContextHolder;
import config.ConfigSettings;
import tasks.ConfigResult;
import tasks.SuccessListener;

/**
 * Sets up once per process what the activities, the push service and the readers expect, before
 * any of them runs (Android may start any of them first after the process died).
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // First, so that every later step and every class without a Context of its own finds it.
        AppContextHolder.setContext(this);
        final BaseDataPrefs prefs = new BaseDataPrefs(this);
        prefs.incrementLaunchCount();
        // Once per process: the list, the reader, the crop screen and the capture dialog load
        // through it.
        ImageLoaderSetup.initImageLoader(this);
        // The banners of the list and the reader are shown only to users who have not bought.
        // The consent form (ConsentHelper.requestConsentInfo) needs an Activity: ListActivity
        // asks for it.
        if (!prefs.isInappUser()) {
            MobileAds.initialize(this);
        }
        fetchRemoteConfig(prefs);
    }

    /**
     * The purchase screens, the version dialog and the ads read the remote values from basedata;
     * this copies them there once the fetch has completed.
     */
    private void fetchRemoteConfig(final BaseDataPrefs prefs) {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new ConfigSettings.Builder()
                .setMinimumFetchInterval(18000L)
                .build());
        remoteConfig.fetchAndActivate().addOnCompleteListener(new SuccessListener() {
            @Override
            public void onComplete(ConfigResult result) {
                copyRemoteValues(remoteConfig, prefs);
            }
        });
    }

    /**
     * A key without a value (never set on the server, or not fetched yet) reads as an empty
     * string; it leaves the value in basedata as it is, so the getters keep their defaults.
     */
    private static void copyRemoteValues(FirebaseRemoteConfig remoteConfig, BaseDataPrefs prefs) {
        Integer adSize = toInt(remoteConfig.getString("remote_config_ad_size"));
        if (adSize != null) prefs.setRemoteConfigAdSize(adSize);
        Boolean adAbuse = toBoolean(remoteConfig.getString("remote_config_ad_abuse"));
        if (adAbuse != null) prefs.setRemoteConfigAdAbuse(adAbuse);
        Integer freezeDelay = toInt(remoteConfig.getString("remote_config_ad_freeze_delay"));
        if (freezeDelay != null) prefs.setRemoteConfigAdFreezeDelay(freezeDelay);
        Boolean gdpr = toBoolean(remoteConfig.getString("remote_config_ad_gdpr"));
        if (gdpr != null) prefs.setRemoteConfigAdGdpr(gdpr);
        Integer timer = toInt(remoteConfig.getString("remote_config_timer_sec"));
        if (timer != null) prefs.setRemoteConfigTimerSec(timer);
        Integer softkey = toInt(remoteConfig.getString("remote_config_softkey_wall_percent"));
        if (softkey != null) prefs.setRemoteConfigSoftkeyWallPercent(softkey);
        Set<String> iabSel = toSet(remoteConfig.getString("remote_config_iab_sel"));
        if (iabSel != null) prefs.setRemoteConfigIabSel(iabSel);
        Set<String> iabAll = toSet(remoteConfig.getString("remote_config_iab_all"));
        if (iabAll != null) prefs.setRemoteConfigIabAll(iabAll);
        Integer releaseCode = toInt(remoteConfig.getString("remote_info_release_code"));
        if (releaseCode != null) {
            prefs.setRemoteInfoRelease(releaseCode,
                    remoteConfig.getString("remote_info_release_name"),
                    remoteConfig.getString("remote_info_release_lang_ko"),
                    remoteConfig.getString("remote_info_release_lang_en"));
        }
        Boolean chng = toBoolean(remoteConfig.getString("remote_check_chng_chngYN"));
        if (chng != null) {
            prefs.setRemoteCheckChng(chng,
                    remoteConfig.getString("remote_check_chng_chngMsg"),
                    remoteConfig.getString("remote_check_chng_chngUrl"));
        }
        Integer expire = toInt(remoteConfig.getString("remote_check_update_expire"));
        Integer stable = toInt(remoteConfig.getString("remote_check_update_stable"));
        if (expire != null && stable != null) {
            prefs.setRemoteCheckUpdate(expire, stable,
                    remoteConfig.getString("remote_check_update_deprecated"));
        }
    }

    private static Integer toInt(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The words Remote Config's getBoolean takes; anything else is no value. */
    private static Boolean toBoolean(String value) {
        String v = value.trim().toLowerCase();
        if (v.matches("1|true|t|yes|y|on")) return Boolean.TRUE;
        if (v.matches("0|false|f|no|n|off")) return Boolean.FALSE;
        return null;
    }

    /** A comma-separated list of product ids. */
    private static Set<String> toSet(String value) {
        Set<String> set = new HashSet<>();
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) set.add(id.trim());
        }
        return set.isEmpty() ? null : set;
    }
}

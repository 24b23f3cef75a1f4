/*
 * Stands in for Firebase Remote Config. There is no Firebase project here: a fetch completes at
 * once, and every value is its default. The app sets no defaults, so each value is empty.
 */
package com.google.firebase.remoteconfig;

import config.ConfigSettings;
import tasks.ConfigResult;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private ConfigSettings settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public static FirebaseRemoteConfig k() {
        return getInstance();
    }

    public String getString(String key) {
        return "";
    }

    public String o(String key) {
        return getString(key);
    }

    public ConfigResult setConfigSettingsAsync(ConfigSettings settings) {
        this.settings = settings;
        return new ConfigResult();
    }

    public ConfigResult r(ConfigSettings settings) {
        return setConfigSettingsAsync(settings);
    }

    public ConfigResult fetchAndActivate() {
        return new ConfigResult();
    }

    /** fetchAndActivate */
    public ConfigResult i() {
        return fetchAndActivate();
    }

    /** Activates what was fetched. */
    public ConfigResult g() {
        return new ConfigResult();
    }
}

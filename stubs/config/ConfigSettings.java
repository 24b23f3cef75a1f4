/*
 * Stands in for Firebase Remote Config's FirebaseRemoteConfigSettings, under the name the code
 * calls it.
 */
package config;

public class ConfigSettings {

    private final long minimumFetchInterval;

    private ConfigSettings(long minimumFetchInterval) {
        this.minimumFetchInterval = minimumFetchInterval;
    }

    public static class Builder {
        private long minimumFetchInterval = 43200L;

        public Builder setMinimumFetchInterval(long seconds) {
            this.minimumFetchInterval = seconds;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(minimumFetchInterval);
        }
    }

    public static class ConfigSettingsBuilder extends Builder {
    }
}

/*
 * Stands in for Google Mobile Ads' MobileAds (com.google.android.gms.ads). There is no ad service
 * here: starting the SDK does nothing, and every banner fails to load on its own.
 */
package ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}

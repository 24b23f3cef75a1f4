/*
 * Stands in for Play services' AuthorizationResult, under the name the code calls it: either a
 * granted authorization with its access token, or one that needs a resolution (the consent
 * screen's pending intent) first.
 */
package N1;

import android.app.PendingIntent;

public class b_2 {

    private final String accessToken;
    private final PendingIntent resolution;

    b_2(String accessToken, PendingIntent resolution) {
        this.accessToken = accessToken;
        this.resolution = resolution;
    }

    /** hasResolution */
    public boolean A() {
        return resolution != null;
    }

    /** getAccessToken */
    public String q() {
        return accessToken;
    }

    /** getPendingIntent */
    public PendingIntent v() {
        return resolution;
    }
}

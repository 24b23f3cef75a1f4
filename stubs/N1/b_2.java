/*
 * Stands in for Play services' AuthorizationResult, under the name the code calls it: a granted
 * authorization with its access token, which needs no resolution.
 */
package N1;

import android.app.PendingIntent;

public class b_2 {

    private final String accessToken;

    b_2(String accessToken) {
        this.accessToken = accessToken;
    }

    /** hasResolution */
    public boolean A() {
        return false;
    }

    /** getAccessToken */
    public String q() {
        return accessToken;
    }

    /** getPendingIntent: none, as nothing needs resolving */
    public PendingIntent v() {
        return null;
    }
}

/*
 * Stands in for Play services' GoogleApiAvailability, under the name the code calls it. The
 * stand-ins of stubs/ take the place of Play services, so they count as available (status 0,
 * ConnectionResult.SUCCESS).
 */
package status;

import android.content.Context;

public class StatusProvider {

    private static final StatusProvider instance = new StatusProvider();

    public static StatusProvider getInstance() {
        return instance;
    }

    /** isGooglePlayServicesAvailable */
    public int getStatus(Context context) {
        return 0;
    }
}

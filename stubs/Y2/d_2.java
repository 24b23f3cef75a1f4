/*
 * Stands in for Play In-App Review's ReviewManagerFactory, under the name the code calls it.
 */
package Y2;

import android.app.Activity;

public class d_2 {

    public static c_2 a(Activity activity) {
        return new c_2();
    }
}

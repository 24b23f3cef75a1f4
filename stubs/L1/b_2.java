/*
 * Stands in for Play services' GoogleAuthUtil, under the name the code calls it. The stand-in's
 * tokens are made up and held nowhere, so clearing one does nothing.
 */
package L1;

import android.content.Context;

public class b_2 {

    /** clearToken */
    public static void a(Context context, String token) {
    }
}

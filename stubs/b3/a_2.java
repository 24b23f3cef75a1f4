/*
 * Stands in for Google UMP's ConsentDebugSettings, under the name the code calls it.
 */
package b3;

import android.app.Activity;

public class a_2 {

    private a_2() {
    }

    /** ConsentDebugSettings.Builder */
    public static class a_3 {
        public a_3(Activity activity) {
        }

        /** build */
        public a_2 a() {
            return new a_2();
        }
    }
}

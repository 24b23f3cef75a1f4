/*
 * Stands in for Play In-App Review's ReviewManager, under the name the code calls it. There is no
 * store to rate the app in: the review flow is handed out and launching it shows nothing, as the
 * real one may too.
 */
package Y2;

import android.app.Activity;

import t2.l_2;

public class c_2 {

    /** requestReviewFlow */
    public l_2 b() {
        return new l_2(new b_2(), null);
    }

    /** launchReviewFlow */
    public l_2 a(Activity activity, b_2 reviewInfo) {
        return new l_2(null, null);
    }
}

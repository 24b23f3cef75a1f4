/*
 * Stands in for Google UMP's ConsentInformation, under the name the code calls it. There is no
 * consent service here: asking it for an update fails.
 */
package b3;

import android.app.Activity;

public class c_2 {

    /** OnConsentInfoUpdateFailureListener */
    public interface a_2 {
        void a(e_2 error);
    }

    /** OnConsentInfoUpdateSuccessListener */
    public interface b_2 {
        void a();
    }

    c_2() {
    }

    /** requestConsentInfoUpdate */
    public void a(Activity activity, d_2 params, b_2 success, a_2 failure) {
        failure.a(e_2.unavailable());
    }
}

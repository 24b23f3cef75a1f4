/*
 * Stands in for Google UMP's UserMessagingPlatform, under the name the code calls it. There is no
 * consent service here: no form can be loaded, and each call reports that.
 */
package b3;

import android.app.Activity;

public class f_2 {

    /** OnConsentFormLoadFailureListener */
    public interface a_2 {
        void a(e_2 error);
    }

    /** OnConsentFormLoadSuccessListener */
    public interface b_2 {
        void b(b3.b_2 form);
    }

    /** getConsentInformation */
    public static c_2 a(Activity activity) {
        return new c_2();
    }

    /** loadAndShowConsentFormIfRequired */
    public static void b(Activity activity, b3.b_2.a_2 listener) {
        listener.a(e_2.unavailable());
    }

    /** loadConsentForm */
    public static void c(Activity activity, b_2 success, a_2 failure) {
        failure.a(e_2.unavailable());
    }
}

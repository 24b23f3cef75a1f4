/*
 * Stands in for Google UMP's ConsentForm, under the name the code calls it. The stand-in never
 * loads a form, so none is ever shown.
 */
package b3;

import android.app.Activity;

public interface b_2 {

    /** OnConsentFormDismissedListener: error is null when the form was closed normally. */
    interface a_2 {
        void a(e_2 error);
    }

    /** show */
    void a(Activity activity, a_2 listener);
}

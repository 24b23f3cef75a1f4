/*
 * Stands in for Play services' AuthorizationClient, under the name the code calls it. There is no
 * Google account here. Until the user has consented, a request answers as the service does then:
 * with a resolution, whose result comes back to the app's launcher; reading that result records
 * the consent (kept in the app's own storage), and later requests are granted at once, with an
 * access token the stand-in makes up.
 */
package N1;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;

import java.util.UUID;

import t2.l_2;

public class a_2 {

    private static final String TOKEN = "standin-" + UUID.randomUUID();

    private final Context context;

    a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    private android.content.SharedPreferences grants() {
        return context.getSharedPreferences("authorization_standin", Context.MODE_PRIVATE);
    }

    /** authorize */
    public l_2 b(AuthorizationRequest request) {
        if (grants().getBoolean("consented", false)) {
            return new l_2(new b_2(TOKEN, null), null);
        }
        Intent consent = new Intent("com.google.android.gms.auth.api.identity.AUTHORIZE")
                .setPackage("com.google.android.gms");
        return new l_2(new b_2(null, PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE)), null);
    }

    /** getAuthorizationResultFromIntent: the consent screen came back with its result */
    public b_2 e(Intent data) throws U1.b_2 {
        if (data == null) {
            throw new U1.b_2("no authorization result");
        }
        grants().edit().putBoolean("consented", true).commit();
        return new b_2(TOKEN, null);
    }
}

/*
 * Stands in for Play services' AuthorizationClient, under the name the code calls it. There is no
 * Google account here: every request is granted at once, with an access token the stand-in makes
 * up, and needs no resolution.
 */
package N1;

import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;

import java.util.UUID;

import t2.l_2;

public class a_2 {

    private static final String TOKEN = "standin-" + UUID.randomUUID();

    /** authorize */
    public l_2 b(AuthorizationRequest request) {
        return new l_2(new b_2(TOKEN), null);
    }

    /** getAuthorizationResultFromIntent */
    public b_2 e(Intent data) throws U1.b_2 {
        if (data == null) {
            throw new U1.b_2("no authorization result");
        }
        return new b_2(TOKEN);
    }
}

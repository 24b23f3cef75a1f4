/*
 * Stands in for Play services' Identity, under the name the code calls it: the authorization
 * client and the sign-in client.
 */
package N1;

import android.content.Context;

public class c_2 {

    /** getAuthorizationClient */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** getSignInClient */
    public static SignInClient b(Context context) {
        return new SignInClient();
    }
}

/*
 * Stands in for Play services' SignInClient, which the code reaches only through N1.c_2.b.
 */
package N1;

import t2.l_2;

public class SignInClient {

    /** signOut */
    public l_2 f() {
        return new l_2(null, null);
    }
}

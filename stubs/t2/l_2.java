/*
 * Stands in for the Play services Task (com.google.android.gms.tasks.Task), under the name the code
 * calls it. The stand-ins' tasks are done when they are made: a listener hears the result, or the
 * failure, at once.
 */
package t2;

public class l_2 {

    private final Object result;
    private final Exception failure;

    public l_2(Object result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** addOnSuccessListener */
    public l_2 g(h_2 listener) {
        if (failure == null) {
            listener.a(result);
        }
        return this;
    }

    /** addOnFailureListener */
    public l_2 e(g_2 listener) {
        if (failure != null) {
            listener.d(failure);
        }
        return this;
    }
}

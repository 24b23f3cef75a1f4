/*
 * Stands in for Google UMP's FormError, under the name the code calls it.
 */
package b3;

public class e_2 {

    /** The code UMP gives when it can't reach its service. */
    static final int INTERNET_ERROR = 2;

    private final int code;
    private final String message;

    private e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static e_2 unavailable() {
        return new e_2(INTERNET_ERROR, "No consent service");
    }

    /** getErrorCode */
    public int a() {
        return code;
    }

    /** getMessage */
    public String b() {
        return message;
    }
}

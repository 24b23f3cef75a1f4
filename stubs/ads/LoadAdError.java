/*
 * Stands in for Google Mobile Ads' LoadAdError, under the names the code calls it.
 */
package ads;

public final class LoadAdError {

    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The message. */
    public String a() {
        return message;
    }

    /** The code. */
    public int c() {
        return code;
    }
}

/*
 * Stands in for Google Mobile Ads' AdRequest, under the names the code calls it.
 */
package ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

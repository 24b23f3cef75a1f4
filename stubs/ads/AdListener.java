/*
 * Stands in for Google Mobile Ads' AdListener, under the names the code calls it. The stand-in
 * AdView only ever fails to load, so onAdFailedToLoad is the one it calls.
 */
package ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** An ad was loaded. */
    public void f() {
    }

    /** An ad was loaded, as the list's banners call it. */
    public void h() {
    }

    /** An ad was clicked. */
    public void j() {
    }
}

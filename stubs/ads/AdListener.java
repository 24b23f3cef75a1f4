/*
 * Stands in for Google Mobile Ads' AdListener. The stand-in AdView only ever fails to load, so
 * onAdFailedToLoad is the one it calls.
 */
package ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}

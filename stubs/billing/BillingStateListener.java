/*
 * Stands in for Play Billing's BillingClientStateListener, under the name the code calls it.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

/*
 * Stands in for Play Billing's AcknowledgePurchaseResponseListener, under the name the code calls
 * it.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeListener {
    void onConsumeResponse(BillingResult billingResult);
}

/*
 * Stands in for Play Billing's PurchasesUpdatedListener, under the name the code calls it.
 */
package billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesUpdated(BillingResult billingResult, List purchases);
}

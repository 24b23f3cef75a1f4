/*
 * Stands in for Play Billing's ProductDetailsResponseListener, under the name the code calls it.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

public interface ProductDetailsListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}

/*
 * Stands in for Play Billing's BillingClient (com.android.billingclient.api). There is no store
 * here: it connects, lists the products it is asked about, and answers unpaid. No purchase is
 * ever returned, unless a test puts one into owned from among the tests.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.BillingStateListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchasesListener;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    /** Purchases the store holds for this user: empty, and filled only by tests. */
    static final List<Purchase> owned = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder b(PendingPurchasesParams params) {
            return enablePendingPurchases(params);
        }

        /**
         * The listener is dropped and never called, so no purchase update ever arrives; Play
         * Billing delivers purchase updates to it.
         */
        public Builder setListener(PurchasesListener listener) {
            return this;
        }

        public Builder c(PurchasesListener listener) {
            return setListener(listener);
        }

        public BillingClient build() {
            return new BillingClient();
        }

        public BillingClient a() {
            return build();
        }
    }

    public void startConnection(BillingStateListener listener) {
        // The client is ready at once, before the posted setup callback runs; Play Billing is
        // ready only after its service connection is made.
        ready = true;
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public boolean d() {
        return isReady();
    }

    public void endConnection() {
        ready = false;
    }

    public void c() {
        endConnection();
    }

    /** Every product asked about is listed, with its id as its name and no price. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsListener listener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            list.add(new ProductDetails(product.productId, product.productType));
        }
        handler.post(() -> listener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(list)));
    }

    /** Nothing can be bought here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /**
     * The product type is ignored, so every purchase in owned comes back; Play Billing returns
     * only purchases of the asked type.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        List<Purchase> list = new ArrayList<>(owned);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
    }

    public void acknowledgePurchase(ConsumeParams params, ConsumeListener listener) {
        int code = BillingResponseCode.SERVICE_UNAVAILABLE;
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        handler.post(() -> listener.onConsumeResponse(result));
    }

    public void a(ConsumeParams params, ConsumeListener listener) {
        acknowledgePurchase(params, listener);
    }
}

/*
 * Stands in for Play Billing's PendingPurchasesParams; the stand-in has no pending purchases.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Builder c() {
        return newBuilder();
    }

    public static final class Builder {
        /**
         * Sets nothing here, unlike Play Billing, where it turns on pending one-time purchases.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public Builder b() {
            return enableOneTimeProducts();
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }

        public PendingPurchasesParams a() {
            return build();
        }
    }
}

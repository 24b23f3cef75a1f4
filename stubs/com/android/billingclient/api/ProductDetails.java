/*
 * Stands in for Play Billing's ProductDetails. The stand-in store knows no names or prices, so a
 * product is shown under its id and its price reads "-".
 */
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public static final class OneTimePurchaseOfferDetails {
        public String a() {
            return "-";
        }
    }

    /** The name. */
    public String a() {
        return productId;
    }

    /** The title. */
    public String g() {
        return productId;
    }

    public OneTimePurchaseOfferDetails b() {
        return new OneTimePurchaseOfferDetails();
    }

    public String d() {
        return productId;
    }
}

package com.android.billingclient.api;

/*
 * The tests' switch to paid: puts a purchase into the billing stand-in's store, or empties it.
 */
public final class TestStore {

    private TestStore() {
    }

    public static void own(Purchase purchase) {
        BillingClient.owned.add(purchase);
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}

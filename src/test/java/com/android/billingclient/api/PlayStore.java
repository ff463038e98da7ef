package com.android.billingclient.api;

/** Test code alone may put an owned purchase into the billing stand-in's store. */
public final class PlayStore {
    private PlayStore() {
    }

    public static Purchase own(String productId) {
        // The token is derived from the product id, so each product's purchase token is
        // predictable.
        Purchase purchase = new Purchase(productId, "token-" + productId, Purchase.PurchaseState.PURCHASED);
        synchronized (BillingClient.OWNED) {
            BillingClient.OWNED.add(purchase);
        }
        return purchase;
    }

    public static void clear() {
        synchronized (BillingClient.OWNED) {
            BillingClient.OWNED.clear();
        }
    }

    public static BillingResult ok() {
        return new BillingResult(BillingClient.BillingResponseCode.OK);
    }
}

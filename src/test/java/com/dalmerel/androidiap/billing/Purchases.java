package com.dalmerel.androidiap.billing;

/** Test-only: marks a product as paid in the billing stand-in, and clears it again. */
public final class Purchases {
    private Purchases() {
    }

    public static void markPaid(String productId) {
        BillingProcessor.OWNED.add(productId);
    }

    public static void clear() {
        BillingProcessor.OWNED.clear();
    }
}

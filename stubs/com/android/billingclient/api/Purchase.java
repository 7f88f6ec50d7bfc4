// Stand-in for Play Billing's Purchase (not served here): a data holder with only the members
// WebEngageUtil reads. Billing is never paid in this build.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {

    private final String originalJson;
    private final String orderId;
    private final int quantity;
    private final ArrayList<String> skus;
    private final long purchaseTime;

    public Purchase(String originalJson, String orderId, int quantity, ArrayList<String> skus, long purchaseTime) {
        this.originalJson = originalJson;
        this.orderId = orderId;
        this.quantity = quantity;
        this.skus = skus;
        this.purchaseTime = purchaseTime;
    }

    /** The purchase as a JSON object string. */
    public String getOriginalJson() {
        return originalJson;
    }

    /** May be null. */
    public String getOrderId() {
        return orderId;
    }

    public int getQuantity() {
        return quantity;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}

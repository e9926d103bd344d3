/*
 * Stand-in for the Google Play Billing library (com.android.billingclient.api), which no reachable
 * registry serves: a store where nothing has been bought. Only the members this app calls.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}

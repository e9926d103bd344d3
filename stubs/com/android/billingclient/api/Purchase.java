/*
 * Stand-in for the Google Play Billing library (com.android.billingclient.api), which no reachable
 * registry serves: a store where nothing has been bought. Only the members this app calls.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String purchaseToken;

    /**
     * The library takes purchase JSON and a signature instead.
     */
    public Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

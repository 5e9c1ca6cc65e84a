// Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult result;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            this.result = result;
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final String token;
    private final int state;
    private final long time;

    Purchase(String sku, String token, int state, long time) {
        this.sku = sku;
        this.token = token;
        this.state = state;
        this.time = time;
    }

    public int getPurchaseState() {
        return state;
    }

    /**
     * Always false in this stub, whereas in Play Billing it reports whether the purchase has been
     * acknowledged.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return token;
    }

    public long getPurchaseTime() {
        return time;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getSku() {
        return sku;
    }
}

// Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java).
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails details;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return details;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails details) {
            params.details = details;
            return this;
        }

        /**
         * Accepts missing SkuDetails; Play Billing's build() throws IllegalArgumentException
         * instead.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}

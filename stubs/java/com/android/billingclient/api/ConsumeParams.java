// Stand-in for Google Play Billing, which no registry here serves (see BillingClient.java).
package com.android.billingclient.api;

public class ConsumeParams {
    private String token;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return token;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            params.token = token;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}

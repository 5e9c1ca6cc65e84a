// Stand-in for Google Play Billing's client, which no registry here serves. It answers as a store
// where nothing is paid: setup reports OK, details come back for each id asked for, a launched
// flow buys nothing (the buyer cancels), and purchase queries return the purchases that the store
// holds: none, unless a test's own code placed one there. Consuming a held purchase's token
// succeeds; any other token fails. Results reach their listeners on the main thread, as the real
// client's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> held = new ArrayList<>();

    private static synchronized List<Purchase> heldPurchases() {
        return new ArrayList<>(held);
    }

    private static synchronized boolean consume(String token) {
        return held.removeIf(p -> p.getPurchaseToken().equals(token));
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList())
            details.add(new SkuDetails(sku, params.getSkuType()));
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.getSkuDetails() == null)
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be provided.");
        main.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Nothing was paid"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = heldPurchases();
        main.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), heldPurchases());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        main.post(() -> consumeListener.onConsumeResponse(consume(token)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), token));
    }
}

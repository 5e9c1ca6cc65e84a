/*
 * Wraps Google Play Billing for a fixed set of in-app products and passes the results to native
 * code. The constructor records the product IDs, and initialize() builds the client and connects.
 * Once setup succeeds, the ready flag is set, product details are fetched asynchronously into a
 * map, and already-owned purchases are replayed. launchBilling starts a purchase from the cached
 * details, and results arrive in the purchases listener, which hands each one to handlePurchase.
 * That method stores the latest completed purchase and reports its ID and token to native code,
 * and purchaseConsume later consumes that stored token.
 */
package com.BraveLia;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppShop {
    private Activity m_activity = null;

    /**
     * Set only when setup finishes with OK and cleared on disconnect; launchBilling refuses to
     * start a purchase while it is false.
     */
    private boolean m_ready = false;

    private List<String> m_skuList = new ArrayList<>();

    /**
     * Filled asynchronously by querySkuDetails and keyed by product ID, so it stays empty until
     * that callback has run.
     */
    private Map<String, SkuDetails> m_skuDetailsMap = new HashMap<>();

    /**
     * Holds only the most recent purchase in PURCHASED state; each new one overwrites it, and
     * purchaseConsume reads its token.
     */
    private Purchase m_purchase = null;

    private PurchasesUpdatedListener m_purchasesUpdatedListener =  new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // A non-OK code, or OK with a null list, produces a single failure report carrying the
            // billing response code and its debug message.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
            else {
                purchaseFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }
        }
    };

    private long m_nativePointer;

    private BillingClient m_billingClient = null;

    public InAppShop(Activity activity, long nativePointer) {
        m_activity = activity;
        m_nativePointer = nativePointer;

        // These IDs are the only products whose details are requested, so only they can be found
        // by launchBilling.
        m_skuList.add("android.demlabs.bravelia_1");
        m_skuList.add("android.demlabs.bravelia_6");
        m_skuList.add("android.demlabs.bravelia_12");
    }

    public void initialize() {

        m_billingClient = BillingClient.newBuilder(m_activity)
            .setListener(m_purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();


        // The connection completes asynchronously, so initialize returns and logs before the ready
        // flag is set.
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    m_ready = true;
                    // Both queries run only after a successful setup, because they need a
                    // connected client.
                    querySkuDetails();
                    queryPurchases();
                    Log.i("INAPPSHOP", "Billing setup finished");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                m_ready = false;
                purchaseFailed(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
            }
        });

        Log.i("INAPPSHOP", "Initialised");
    }

    private void querySkuDetails() {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(m_skuList).setType(BillingClient.SkuType.INAPP);
        m_billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails skuDetails : skuDetailsList) {

                            m_skuDetailsMap.put(skuDetails.getSku(), skuDetails);

                            Log.i("INAPPSHOP", "Sku details: " + skuDetails.toString());
                        }
                    }
                    else
                    {
                        purchaseFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        Log.i("INAPPSHOP", "Query Sku details failed");
                    }
                }
            });
    }

    private void queryPurchases() {
        // Synchronous query of owned in-app purchases; replaying each through handlePurchase lets
        // native code learn about items bought before this session that are still unconsumed.
        Purchase.PurchasesResult purchasesResult = m_billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchasesList = purchasesResult.getPurchasesList();
        for (int i = 0; i < purchasesList.size(); i++)
        {
            handlePurchase(purchasesList.get(i));
        }
    }

    public int launchBilling(String sku)
    {
        // Returns a response code instead of launching, so the caller uses the same code space
        // whether or not the client is connected.
        if (!m_ready)
            return BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;

        Log.i("INAPPSHOP", "Purchase " + sku);

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(m_skuDetailsMap.get(sku))
            .build();

        // This is only the result of opening the purchase screen; the purchase outcome arrives
        // later in the purchases listener.
        return m_billingClient.launchBillingFlow(m_activity, billingFlowParams).getResponseCode();
    }

    public void handlePurchase(Purchase purchase) {
        // Purchase retrieved from BillingClient#queryPurchases or the PurchasesUpdatedListener.
        if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED)
        {
            m_purchase = purchase;
            purchaseSucceeded(purchase.getSku(), purchase.getPurchaseToken());
        }

        Log.i("INAPPSHOP", "Purchase " + purchase.getSku());

    }

    private void purchaseFailed(int responseCode, String errorString) {
        String msg = "purchaseFailed with code: " + responseCode + ": " +  errorString;
        Log.i("INAPPSHOP", msg);
        // Both real billing failures and service disconnects reach native code through this single
        // error message.
        reportError(msg);
    }

    private void purchaseSucceeded(String sku, String purchaseToken) {
        Log.i("INAPPSHOP", "Purchase succeeded: " + sku);
        // Guards the native call so it never receives a null ID or token.
        if (sku != null && purchaseToken != null) {
            reportPurchase(sku, purchaseToken);
        }
    }

    public void purchaseConsume(String sku)
    {
        // The sku argument is used only in this log; the token consumed always comes from
        // m_purchase, so a purchase must have been handled first.
        Log.i("INAPPSHOP", "cunsume purchase " + sku);
        ConsumeParams consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(m_purchase.getPurchaseToken())
                .build();

        // Only success is logged; a failed consume is not reported to native code, so the purchase
        // stays owned.
        ConsumeResponseListener listener =
            new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        Log.i("INAPPSHOP", "cunsume success");
                    }
                }
            };

        m_billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Implemented in native code via JNI; static, so these calls carry no per-instance context.
     */
    private static native void reportError(String error);
    private static native void reportPurchase(String sku, String token);
}

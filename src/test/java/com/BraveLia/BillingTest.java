/*
 * Tests for Play billing in MainActivity and InAppShop, run against a BillingClient whose held
 * purchases live in a static list that tests fill through placePurchase. MainActivity must be
 * connected and its looper idled before it can launch; resuming it is when it looks at held
 * purchases, consumes them and passes them on as sendPayload. InAppShop reports held purchases
 * through reportPurchase on initialize, and failures through reportError. Every outcome is read
 * from the calls NativeSide records, which start empty along with a product list of two ids.
 */
package com.BraveLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.BraveLia.stubs.NativeSide;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 7 and 8: Play billing in MainActivity and InAppShop, on a store where nothing is paid. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void reset() {
        NativeSide.reset();
        // The product list NativeSide gives decides which ids launchBilling treats as loaded.
        NativeSide.setProductList(Arrays.asList("bravelia_1", "bravelia_6"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Test code alone places a purchase: the store now holds it for the user. */
    private static void placePurchase(String sku, String token, int purchaseState) {
        // Built by reflection from sku, token, purchase state and time, then added to
        // BillingClient's static held list while holding the BillingClient class monitor.
        Purchase purchase = ReflectionHelpers.callConstructor(Purchase.class,
                ClassParameter.from(String.class, sku), ClassParameter.from(String.class, token),
                ClassParameter.from(int.class, purchaseState),
                ClassParameter.from(long.class, System.currentTimeMillis()));
        synchronized (BillingClient.class) {
            ReflectionHelpers.<List<Purchase>>getStaticField(BillingClient.class, "held").add(purchase);
        }
    }

    /**
     * Connecting is asynchronous; the idle lets the connection callback run before the test
     * launches or resumes.
     */
    private static ActivityController<MainActivity> connectedActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().connectToGooglePlayBilling();
        idle();
        return controller;
    }

    @Test
    public void loadedProductLaunchesAndAHeldPurchaseIsConsumedThenSent() {
        ActivityController<MainActivity> controller = connectedActivity();
        // A loaded id launches with OK and an id outside the product list gives DEVELOPER_ERROR;
        // launching alone sends no payload.
        assertEquals(BillingClient.BillingResponseCode.OK, controller.get().launchBilling("bravelia_6"));
        assertEquals(BillingClient.BillingResponseCode.DEVELOPER_ERROR, controller.get().launchBilling("unknown"));
        idle();
        assertTrue(NativeSide.calls("sendPayload").isEmpty());

        placePurchase("bravelia_6", "token-6", Purchase.PurchaseState.PURCHASED);
        // Pause then resume makes the activity look at held purchases; the payload carries the
        // token at index 0 and the sku at index 2.
        controller.pause().resume();
        idle();
        List<List<Object>> payloads = NativeSide.calls("sendPayload");
        assertEquals(1, payloads.size());
        assertEquals("token-6", payloads.get(0).get(0));
        assertEquals("bravelia_6", payloads.get(0).get(2));
    }

    @Test
    public void unpaidPendingOrAlreadyConsumedPurchasesSendNothing() {
        ActivityController<MainActivity> unpaid = connectedActivity();
        // With nothing held, a resume sends nothing.
        unpaid.pause().resume();
        idle();
        assertTrue(NativeSide.calls("sendPayload").isEmpty());

        placePurchase("bravelia_1", "token-pending", Purchase.PurchaseState.PENDING);
        // A pending purchase is held but not yet paid, so nothing is sent for it.
        ActivityController<MainActivity> pending = connectedActivity();
        pending.pause().resume();
        idle();
        assertTrue(NativeSide.calls("sendPayload").isEmpty());

        // Two activities find the same purchase: the second consume fails and sends nothing.
        placePurchase("bravelia_1", "token-1", Purchase.PurchaseState.PURCHASED);
        ActivityController<MainActivity> first = connectedActivity();
        ActivityController<MainActivity> second = connectedActivity();
        first.pause().resume();
        second.pause().resume();
        idle();
        // Exactly one payload, for token-1, even though two activities saw it and the pending
        // purchase is still held.
        assertEquals(1, NativeSide.calls("sendPayload").size());
    }

    @Test
    public void inAppShopReportsHeldPurchaseConsumesItAndReportsFailures() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        InAppShop shop = new InAppShop(activity, 77L);
        // Before initialize, the shop has no billing connection and answers BILLING_UNAVAILABLE.
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, shop.launchBilling("android.demlabs.bravelia_1"));

        placePurchase("android.demlabs.bravelia_12", "token-12", Purchase.PurchaseState.PURCHASED);
        // Initializing finds the held purchase and reports its sku and token.
        shop.initialize();
        idle();
        assertEquals(Collections.singletonList(Arrays.asList("android.demlabs.bravelia_12", "token-12")),
                NativeSide.calls("reportPurchase"));

        shop.purchaseConsume("android.demlabs.bravelia_12");
        idle();
        // A separate client whose listener does nothing, used only to ask the store what it still
        // holds.
        BillingClient store = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        assertTrue(store.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());

        // After initialize the launch itself returns OK; the store never pays, so the failure
        // arrives later as one reportError with the response code and message.
        assertEquals(BillingClient.BillingResponseCode.OK, shop.launchBilling("android.demlabs.bravelia_1"));
        idle();
        assertEquals(Collections.singletonList(Collections.singletonList("purchaseFailed with code: 1: Nothing was paid")),
                NativeSide.calls("reportError"));
    }
}

// Stand-in for the Qt native side of InAppShop (see NativeSide).
package com.BraveLia.stubs;

import com.BraveLia.InAppShop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppShop.class)
public class ShadowInAppShop {
    @Implementation
    protected static void reportError(String error) {
        NativeSide.record("reportError", error);
    }

    @Implementation
    protected static void reportPurchase(String sku, String token) {
        NativeSide.record("reportPurchase", sku, token);
    }
}

// Stand-in for the Qt native side of MainActivity (see NativeSide).
package com.BraveLia.stubs;

import com.BraveLia.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    public void imagePermissionDenied(String dummy) {
        NativeSide.record("imagePermissionDenied", dummy);
    }

    @Implementation
    public void updateLoadProgress(String downloaded, String total) {
        NativeSide.record("updateLoadProgress", downloaded, total);
    }

    @Implementation
    public void downloadError(String error) {
        NativeSide.record("downloadError", error);
    }

    @Implementation
    public void sendPackageList(String packageList) {
        NativeSide.record("sendPackageList", packageList);
    }

    @Implementation
    public void sendPackageListSize(String current, String total) {
        NativeSide.record("sendPackageListSize", current, total);
    }

    @Implementation
    public void sendPayload(String purchaseToken, long purchaseTime, String sku) {
        NativeSide.record("sendPayload", purchaseToken, purchaseTime, sku);
    }

    @Implementation
    public void sendImagePath(String path) {
        NativeSide.record("sendImagePath", path);
    }

    @Implementation
    public List<String> getProductList() {
        NativeSide.record("getProductList");
        return NativeSide.productList();
    }
}

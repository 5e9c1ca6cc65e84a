// Stand-in for the native daemon behind CfVpnDaemonBridge (see NativeSide): no library is loaded,
// and each native call is recorded.
package com.BraveLia.stubs;

import net.syvelia.vpn.daemon.CfVpnDaemonBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CfVpnDaemonBridge.class)
public class ShadowCfVpnDaemonBridge {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static void nativeStart(String brand) {
        NativeSide.record("nativeStart", brand);
    }

    @Implementation
    public static void nativeStop() {
        NativeSide.record("nativeStop");
    }

    @Implementation
    public static void nativeSetTunFd(int fd) {
        NativeSide.record("nativeSetTunFd", fd);
    }
}

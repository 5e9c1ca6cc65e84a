// Stand-in for the Qt native side and the native daemon, which are C++ and not built here. Each
// `native` method of MainActivity, BraveLiaService, InAppShop and CfVpnDaemonBridge that the Java
// code calls lands in the shadows of this folder, which record each call here with its arguments,
// in order.
package com.BraveLia.stubs;

import net.syvelia.vpn.daemon.CfVpnDaemonBridge;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeSide {
    /** One call into the native side. */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return name + args;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static List<String> productList = new ArrayList<>();

    private NativeSide() {}

    static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    /** Every call so far, in order. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The arguments of each call of that name, in order. */
    public static synchronized List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                found.add(call.args);
        return found;
    }

    /** The product ids that the Qt side answers getProductList with. */
    public static synchronized void setProductList(List<String> ids) {
        productList = new ArrayList<>(ids);
    }

    static synchronized List<String> productList() {
        return new ArrayList<>(productList);
    }

    /** The callback that the daemon pushes parameter changes to, as registered with the bridge. */
    public static CfVpnDaemonBridge.PlatformCallback daemonCallback() {
        return ReflectionHelpers.getStaticField(CfVpnDaemonBridge.class, "sPlatformCallback");
    }

    /** Forgets every call and the product ids, and unregisters the daemon's callback. */
    public static synchronized void reset() {
        calls.clear();
        productList = new ArrayList<>();
        CfVpnDaemonBridge.setPlatformCallback(null);
    }
}

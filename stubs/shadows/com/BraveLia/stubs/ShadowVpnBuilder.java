// Stand-in for the TUN device behind VpnService.Builder, which Robolectric can't build (addAddress
// throws NoSuchMethodError there). The builder records what it is given; establish() returns a real
// open descriptor, or null while VPN consent is missing, as on a device.
package com.BraveLia.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static ShadowVpnBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public int mtu;
    public String session;

    /** The builder of the last tunnel established, or null. */
    public static ShadowVpnBuilder lastEstablished() {
        return lastEstablished;
    }

    private VpnService service() {
        return ReflectionHelpers.getField(realBuilder, "this$0");
    }

    /**
     * Unlike Android, a bad address or prefix length is not rejected here.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    /**
     * Ignores the flag, while Android sets the descriptor's blocking mode.
     */
    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        return realBuilder;
    }

    /**
     * Unlike Android, mixing allowed and disallowed apps throws no UnsupportedOperationException
     * here.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getPackageInfo(packageName, 0);
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getPackageInfo(packageName, 0);
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (VpnService.prepare(service()) != null)
            return null;
        lastEstablished = this;
        // This descriptor is /dev/null, not a TUN interface, so it carries no packets.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}

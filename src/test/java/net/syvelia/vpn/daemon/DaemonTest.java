/*
 * Robolectric tests of the VPN daemon's Android side. CfVpnDaemonService passes the brand to
 * native code once and stops it on destroy. CfVpnTunnelService builds the tunnel from its start
 * extras, hands the fd to native code, and rebuilds when the daemon pushes changes through the
 * registered PlatformCallback. WalletFdResolver lists and opens the files served by the wallet
 * provider. Native calls are recorded in NativeSide and built tunnels in ShadowVpnBuilder.
 */
package net.syvelia.vpn.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.BraveLia.stubs.NativeSide;
import com.BraveLia.stubs.ShadowVpnBuilder;
import com.BraveLia.stubs.WalletProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 2, 14 and 15: the daemon's service, its tunnel service and the wallet reader. */
@RunWith(RobolectricTestRunner.class)
public class DaemonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // NativeSide keeps the recorded calls and the bridge's callback in static fields, so
        // without this reset, counts such as the six nativeSetTunFd calls below would include
        // earlier tests' calls.
        NativeSide.reset();
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void daemonServiceHandsTheBrandOnceAndStopsTheDaemon() {
        CfVpnDaemonService.start(app, "BraveLia");
        Intent start = Shadows.shadowOf(app).getNextStartedService();
        ServiceController<CfVpnDaemonService> daemon = Robolectric.buildService(CfVpnDaemonService.class, start).create();
        // The service gets two start commands, yet the expected call list holds one nativeStart,
        // so the brand is handed over only once.
        daemon.startCommand(0, 1).startCommand(0, 2);
        CfVpnDaemonService.stop(app);
        assertEquals(CfVpnDaemonService.class.getName(), Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
        daemon.destroy();
        // Each Call prints as its name followed by its argument list: nativeStart with "BraveLia"
        // reads as nativeStart[BraveLia], and a call with no arguments as nativeStop[].
        assertEquals(Arrays.asList("nativeStart[BraveLia]", "nativeStop[]"), NativeSide.calls().stream().map(Object::toString).toList());
    }

    @Test
    public void tunnelServiceBuildsOnceHandsFdAndRebuildsOnDaemonPushes() throws Exception {
        PackageInfo app1 = new PackageInfo();
        app1.packageName = "com.example.one";
        Shadows.shadowOf(app.getPackageManager()).installPackage(app1);
        Intent start = new Intent(app, CfVpnTunnelService.class).putExtra("server", "vpn.example.org")
                .putExtra("port", 443).putExtra("vpnAddr", "10.9.0.2").putExtra("prefixLen", 16)
                .putExtra("dns1", "1.1.1.1").putExtra("dns2", "").putExtra("mtu", 1400);
        ServiceController<CfVpnTunnelService> tunnel = Robolectric.buildService(CfVpnTunnelService.class, start).create();
        tunnel.startCommand(0, 1);
        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
        assertEquals(Collections.singletonList("10.9.0.2/16"), tun.addresses);
        assertEquals(Arrays.asList("1.1.1.1", "8.8.4.4"), tun.dnsServers);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);
        assertEquals(1400, tun.mtu);
        int fd = (Integer) NativeSide.calls("nativeSetTunFd").get(0).get(0);
        assertTrue(CfVpnTunnelService.getInstance().protectFd(fd));
        assertFalse(CfVpnTunnelService.getInstance().protectFd(-1));

        // A second start command while a tunnel is up must not build another one, so the same
        // builder stays last.
        tunnel.startCommand(0, 2);
        assertSame(tun, ShadowVpnBuilder.lastEstablished());

        CfVpnDaemonBridge.PlatformCallback daemon = NativeSide.daemonCallback();
        daemon.onUpdateDns(new String[]{"", null});
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), ShadowVpnBuilder.lastEstablished().dnsServers);
        daemon.onUpdateRoutes(new String[]{"10.0.0.0", "192.168.1.7"}, new int[]{8});
        assertEquals(Arrays.asList("10.0.0.0/8", "192.168.1.7/32"), ShadowVpnBuilder.lastEstablished().routes);
        // Mode 0 builds an allowed list; the uninstalled package and the empty name are dropped,
        // leaving com.example.one.
        daemon.onUpdatePerApp(new String[]{"com.example.one", "com.example.missing", ""}, 0);
        assertEquals(Collections.singletonList("com.example.one"), ShadowVpnBuilder.lastEstablished().allowedApps);
        daemon.onUpdatePerApp(new String[]{"com.example.one"}, 1);
        assertEquals(Collections.singletonList("com.example.one"), ShadowVpnBuilder.lastEstablished().disallowedApps);
        // The rebuild replaces the address and DNS; its null second DNS adds no fallback here, and
        // the MTU keeps 1400 from the start extras.
        daemon.onRebuildTunnel("10.9.0.5", 24, "9.9.9.9", null, 0, true, false, "", 0);
        assertEquals(Collections.singletonList("10.9.0.5/24"), ShadowVpnBuilder.lastEstablished().addresses);
        assertEquals(Collections.singletonList("9.9.9.9"), ShadowVpnBuilder.lastEstablished().dnsServers);
        assertEquals(1400, ShadowVpnBuilder.lastEstablished().mtu);
        tun = ShadowVpnBuilder.lastEstablished();
        daemon.onSetKillSwitch(true, false);
        assertSame(tun, ShadowVpnBuilder.lastEstablished());
        // Six fds: one from the first start, then one for each of the five pushes (DNS, routes,
        // two per-app lists, rebuild); the second start and the kill switch added none.
        assertEquals(6, NativeSide.calls("nativeSetTunFd").size());

        // After a revoke, the next start command builds the tunnel again, which yields the seventh
        // fd.
        tunnel.get().onRevoke();
        tunnel.startCommand(0, 3);
        assertEquals(7, NativeSide.calls("nativeSetTunFd").size());
        tunnel.destroy();
        assertNull(NativeSide.daemonCallback());
        assertNull(CfVpnTunnelService.getInstance());
    }

    @Test
    public void tunnelWithoutConsentHandsNoFd() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Robolectric.buildService(CfVpnTunnelService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(NativeSide.calls("nativeSetTunFd").isEmpty());
    }

    @Test
    public void walletReaderListsAndOpensWalletsOfTheWalletApp() throws Exception {
        assertNull(WalletFdResolver.getWalletNames(app));

        WalletProvider wallets = Robolectric.setupContentProvider(WalletProvider.class, WalletProvider.AUTHORITY);
        wallets.folder().mkdirs();
        Files.write(new File(wallets.folder(), "alpha").toPath(), "alpha-keys".getBytes());
        Files.write(new File(wallets.folder(), "beta").toPath(), "beta-keys".getBytes());
        List<String> names = WalletFdResolver.getWalletNames(app);
        Collections.sort(names);
        assertEquals(Arrays.asList("alpha", "beta"), names);

        int fd = WalletFdResolver.openWalletFd(app, "beta");
        // Reading /proc/self/fd/<fd>, a Linux-only path, shows that the descriptor points at
        // beta's contents.
        assertArrayEquals("beta-keys".getBytes(), Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)));
        assertEquals(-1, WalletFdResolver.openWalletFd(app, "missing"));
    }
}

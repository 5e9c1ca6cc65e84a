/*
 * Builds an Android VPN TUN interface and hands its raw file descriptor to the native daemon
 * through CfVpnDaemonBridge. onCreate stores a static instance and registers the service as the
 * bridge's platform callback. onStartCommand copies intent extras into fields and calls
 * buildAndEstablish. The callback methods change the same fields (address, prefix, MTU, DNS,
 * routes, per-app list) and, while a tunnel exists, call rebuildTunnel, which closes the current
 * descriptor holder and builds again. mParcelFd being non-null is the shared "tunnel is up" marker
 * for all of these paths.
 */
package net.syvelia.vpn.daemon;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Android VpnService implementation.
 *
 * Builds the TUN device with VpnService.Builder from the start extras or from
 * parameters pushed through CfVpnDaemonBridge.PlatformCallback, and passes the
 * TUN fd to the native daemon via CfVpnDaemonBridge.nativeSetTunFd().
 */
public class CfVpnTunnelService extends VpnService implements CfVpnDaemonBridge.PlatformCallback {

    private static final String TAG = "CfVpnTunnelService";

    /** Startup extras for tunnel parameters */
    public static final String EXTRA_SERVER   = "server";
    public static final String EXTRA_PORT     = "port";
    public static final String EXTRA_VPN_ADDR = "vpnAddr";
    public static final String EXTRA_PREFIX_LEN = "prefixLen";
    public static final String EXTRA_DNS1     = "dns1";
    public static final String EXTRA_DNS2     = "dns2";
    public static final String EXTRA_MTU      = "mtu";

    // Defaults
    private static final String DEFAULT_VPN_ADDR  = "10.8.0.2";
    /**
     * Fallbacks used when a start extra is missing, empty or out of range.
     */
    private static final int    DEFAULT_PREFIX_LEN = 24;
    private static final int    DEFAULT_MTU        = 1500;
    private static final String DEFAULT_DNS1       = "8.8.8.8";
    private static final String DEFAULT_DNS2       = "8.8.4.4";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no service is
     * alive.
     */
    private static CfVpnTunnelService sInstance;

    /**
     * Stays non-null after detachFd, so it marks an established tunnel: onStartCommand ignores new
     * starts while it is set, and most callbacks rebuild only when it is set.
     */
    private ParcelFileDescriptor mParcelFd;
    private String mServerAddr;  // VPN server address

    private String mVpnAddr      = DEFAULT_VPN_ADDR;
    private int    mPrefixLen    = DEFAULT_PREFIX_LEN;
    private int    mMtu          = DEFAULT_MTU;
    /**
     * Stays 0 if the start intent has no port; onRebuildTunnel overwrites it only with a positive
     * value.
     */
    private int    mServerPort;
    private boolean mKillSwitchEnabled = false;
    private boolean mAllowLan = false;
    /**
     * Seeded with the two defaults in onCreate; every writer except onRebuildTunnel with both
     * arguments null refills it, falling back to the defaults when nothing usable is given.
     */
    private final List<String> mDnsServers = new ArrayList<>();
    /**
     * Read only when mFullTunnel is false; onUpdateRoutes fills it and clears mFullTunnel
     * together.
     */
    private final List<RouteEntry> mRoutes = new ArrayList<>();
    private boolean mFullTunnel = true;
    private final List<String> mPerAppList = new ArrayList<>();
    /** 0 = allow-list (only listed apps use VPN), other non-negative = deny-list (listed apps bypass VPN), -1 = disabled */
    private int mPerAppMode = -1;

    private static class RouteEntry {
        final String destination;
        final int prefixLen;
        RouteEntry(String destination, int prefixLen) {
            this.destination = destination;
            this.prefixLen = prefixLen;
        }
    }

    public static CfVpnTunnelService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        CfVpnDaemonBridge.setPlatformCallback(this);
        // Gives a rebuild requested by the daemon before any start a usable DNS list.
        mDnsServers.add(DEFAULT_DNS1);
        mDnsServers.add(DEFAULT_DNS2);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no tunnel parameters, so the service stops instead of building
        // one.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // A second start while the tunnel is up keeps the current fd and settings.
        if (mParcelFd != null) {
            Log.w(TAG, "Tunnel already established, ignoring");
            return START_STICKY;
        }

        mServerAddr = intent.getStringExtra(EXTRA_SERVER);
        mServerPort = intent.getIntExtra(EXTRA_PORT, 0);
        String vpnAddr = intent.getStringExtra(EXTRA_VPN_ADDR);
        if (vpnAddr != null && !vpnAddr.isEmpty()) mVpnAddr = vpnAddr;
        int plen = intent.getIntExtra(EXTRA_PREFIX_LEN, DEFAULT_PREFIX_LEN);
        // Values outside 1..32 keep the previous prefix; for example 0 or 33 leaves 24 in place.
        if (plen > 0 && plen <= 32) mPrefixLen = plen;
        int mtu = intent.getIntExtra(EXTRA_MTU, DEFAULT_MTU);
        if (mtu > 0) mMtu = mtu;
        String dns1 = intent.getStringExtra(EXTRA_DNS1);
        String dns2 = intent.getStringExtra(EXTRA_DNS2);
        // Each start replaces the list with exactly two entries, substituting a default for each
        // missing or empty extra.
        mDnsServers.clear();
        mDnsServers.add(dns1 != null && !dns1.isEmpty() ? dns1 : DEFAULT_DNS1);
        mDnsServers.add(dns2 != null && !dns2.isEmpty() ? dns2 : DEFAULT_DNS2);

        return buildAndEstablish(startId);
    }

    /**
     * startId is the start's id, or 0 when called from rebuildTunnel; the return value is the
     * onStartCommand result.
     */
    private int buildAndEstablish(int startId) {
        VpnService.Builder builder = new VpnService.Builder()
                .setSession("Syvelia dVPN")
                .setMtu(mMtu)
                .addAddress(mVpnAddr, mPrefixLen)
                .setBlocking(false);

        // Route: either full tunnel or specific CIDRs
        if (mFullTunnel || mRoutes.isEmpty()) {
            builder.addRoute("0.0.0.0", 0);
        } else {
            // Split tunnel: only route specified CIDRs through the tunnel
            for (RouteEntry entry : mRoutes) {
                // A rejected route is logged and skipped so the remaining routes still apply.
                try {
                    builder.addRoute(entry.destination, entry.prefixLen);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to add route " + entry.destination + "/" + entry.prefixLen, e);
                }
            }
        }

        for (String dns : mDnsServers) {
            if (dns != null && !dns.isEmpty()) {
                // A rejected DNS address is logged and skipped rather than aborting the build.
                try {
                    builder.addDnsServer(dns);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to add DNS " + dns, e);
                }
            }
        }

        if (mKillSwitchEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        // Per-app tunneling via addAllowedApplication / addDisallowedApplication
        if (mPerAppMode >= 0 && !mPerAppList.isEmpty()) {
            PackageManager pm = getPackageManager();
            for (String pkg : mPerAppList) {
                try {
                    // Throws NameNotFoundException for a package that is not installed, so that
                    // package is logged and skipped and the rest of the list still applies.
                    pm.getPackageInfo(pkg, 0);
                    // Mode 0 adds each package as allowed; any other non-negative mode adds it as
                    // disallowed.
                    if (mPerAppMode == 0) {
                        builder.addAllowedApplication(pkg);
                    } else {
                        builder.addDisallowedApplication(pkg);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Package not found: " + pkg);
                }
            }
        }

        // API 29+: mark the VPN network as unmetered
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        // establish returns null when the VPN has not been prepared for this app or the permission
        // was revoked.
        mParcelFd = builder.establish();
        if (mParcelFd == null) {
            Log.e(TAG, "VpnService.Builder.establish() failed");
            // A rebuild passes 0, which matches no start, so it stops the service outright.
            if (startId > 0) stopSelf(startId); else stopSelf();
            return START_NOT_STICKY;
        }

        // The int is now the daemon's to close; mParcelFd is kept only as the tunnel-up marker.
        int tunFd = mParcelFd.detachFd(); // daemon now owns the fd

        Log.i(TAG, "Tunnel established, fd=" + tunFd
                  + " killSwitch=" + mKillSwitchEnabled
                  + " routes=" + (mFullTunnel ? "full" : mRoutes.size())
                  + " dns=" + mDnsServers.size()
                  + " perApp=" + (mPerAppMode >= 0 ? mPerAppList.size() : "none"));

        // Pass fd to the shared daemon (shifts ownership of the fd to the C library)
        CfVpnDaemonBridge.nativeSetTunFd(tunFd);

        // Asks the system to restart the service after it is killed; that restart arrives with a
        // null intent, which stops it again.
        return START_STICKY;
    }

    /**
     * Rebuild the TUN device with updated parameters (DNS, MTU, kill switch).
     * Called when the daemon requests a parameter change that requires a new fd.
     */
    public void rebuildTunnel() {
        Log.i(TAG, "Rebuilding tunnel");
        // Closing first resets mParcelFd, so buildAndEstablish can store the new descriptor; the
        // build result is not checked here.
        closeTunnel();
        buildAndEstablish(0);
    }

    @Override
    public void onRevoke() {
        Log.i(TAG, "VPN permission revoked");
        // The tunnel is closed before the framework handles the revoke.
        closeTunnel();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        closeTunnel();
        // Unregistering before the instance is cleared keeps daemon callbacks from reaching a
        // destroyed service.
        CfVpnDaemonBridge.setPlatformCallback(null);
        sInstance = null;
        super.onDestroy();
    }

    /**
     * Protects the daemon's own socket from being routed through the TUN
     * (prevents routing loop).
     */
    public boolean protectFd(int fd) {
        // Returns false if the socket could not be excluded from the VPN.
        return protect(fd);
    }

    /**
     * Safe to call repeatedly; a null holder is a no-op.
     */
    private void closeTunnel() {
        if (mParcelFd != null) {
            try {
                mParcelFd.close();
            } catch (Exception e) {
                Log.e(TAG, "Error closing TUN fd", e);
            }
            // Reset outside the try, so the marker clears even when close throws.
            mParcelFd = null;
        }
    }

    // ------------------------------------------------------------------
    // PlatformCallback implementation
    // ------------------------------------------------------------------

    @Override
    public void onRebuildTunnel(String vpnAddr, int prefixLen,
                                String dns1, String dns2, int mtu,
                                boolean killSwitchEnabled, boolean allowLan,
                                String serverAddr, int serverPort) {
        // Null, empty or out-of-range arguments keep the current values, while both kill-switch
        // flags are always overwritten.
        if (vpnAddr != null && !vpnAddr.isEmpty()) mVpnAddr = vpnAddr;
        if (prefixLen > 0 && prefixLen <= 32) mPrefixLen = prefixLen;
        if (mtu > 0) mMtu = mtu;
        if (serverAddr != null && !serverAddr.isEmpty()) mServerAddr = serverAddr;
        if (serverPort > 0) mServerPort = serverPort;
        mKillSwitchEnabled = killSwitchEnabled;
        mAllowLan = allowLan;

        if (dns1 != null || dns2 != null) {
            mDnsServers.clear();
            if (dns1 != null && !dns1.isEmpty()) mDnsServers.add(dns1);
            if (dns2 != null && !dns2.isEmpty()) mDnsServers.add(dns2);
            if (mDnsServers.isEmpty()) {
                mDnsServers.add(DEFAULT_DNS1);
                mDnsServers.add(DEFAULT_DNS2);
            }
        }

        // Unlike the other callbacks this rebuilds even when no tunnel is up, so it can establish
        // one.
        rebuildTunnel();
    }

    @Override
    public void onSetKillSwitch(boolean killSwitchEnabled, boolean allowLan) {
        // Unchanged flags return early, which avoids tearing down a working tunnel.
        if (mKillSwitchEnabled == killSwitchEnabled && mAllowLan == allowLan) return;
        mKillSwitchEnabled = killSwitchEnabled;
        mAllowLan = allowLan;
        Log.i(TAG, "Kill switch updated: enabled=" + killSwitchEnabled + " allowLan=" + allowLan);
        // With no tunnel the new flags are just stored for the next build.
        if (mParcelFd != null) {
            rebuildTunnel();
        }
    }

    @Override
    public void onUpdateRoutes(String[] destinations, int[] prefixLens) {
        mRoutes.clear();
        if (destinations == null || destinations.length == 0) {
            // Full tunnel
            mFullTunnel = true;
            Log.i(TAG, "Routes updated: full tunnel");
        } else {
            mFullTunnel = false;
            for (int i = 0; i < destinations.length; i++) {
                int pLen = (prefixLens != null && i < prefixLens.length) ? prefixLens[i] : 32;
                mRoutes.add(new RouteEntry(destinations[i], pLen));
            }
            Log.i(TAG, "Routes updated: " + mRoutes.size() + " split tunnel entries");
        }
        if (mParcelFd != null) {
            rebuildTunnel();
        }
    }

    @Override
    public void onUpdatePerApp(String[] packageNames, int mode) {
        mPerAppList.clear();
        if (packageNames == null || packageNames.length == 0) {
            mPerAppMode = -1;
            Log.i(TAG, "Per-app cleared");
        } else {
            // The mode is stored even if every name is filtered out; with an empty list
            // buildAndEstablish applies no per-app rule.
            mPerAppMode = mode;
            for (String pkg : packageNames) {
                if (pkg != null && !pkg.isEmpty()) mPerAppList.add(pkg);
            }
            Log.i(TAG, "Per-app updated: " + mPerAppList.size() + " apps, mode=" + mode);
        }
        if (mParcelFd != null) {
            rebuildTunnel();
        }
    }

    @Override
    public void onUpdateDns(String[] servers) {
        mDnsServers.clear();
        if (servers != null) {
            for (String s : servers) {
                if (s != null && !s.isEmpty()) mDnsServers.add(s);
            }
        }
        // A null array or one with only empty entries falls back to the two default servers.
        if (mDnsServers.isEmpty()) {
            mDnsServers.add(DEFAULT_DNS1);
            mDnsServers.add(DEFAULT_DNS2);
        }
        Log.i(TAG, "DNS updated: " + mDnsServers.size() + " servers");
        if (mParcelFd != null) {
            rebuildTunnel();
        }
    }
}

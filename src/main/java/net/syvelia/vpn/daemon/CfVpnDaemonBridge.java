package net.syvelia.vpn.daemon;

/**
 * JNI bridge to the native VPN daemon (library CfVpnDaemonBridge). The daemon pushes parameter
 * changes to the registered PlatformCallback, which it reads from this class.
 */
public final class CfVpnDaemonBridge {

    static {
        System.loadLibrary("CfVpnDaemonBridge");
    }

    /** What the daemon asks of the Android side that holds the TUN device. */
    public interface PlatformCallback {
        void onRebuildTunnel(String vpnAddr, int prefixLen, String dns1, String dns2, int mtu,
                             boolean killSwitchEnabled, boolean allowLan,
                             String serverAddr, int serverPort);

        void onSetKillSwitch(boolean killSwitchEnabled, boolean allowLan);

        void onUpdateRoutes(String[] destinations, int[] prefixLens);

        void onUpdatePerApp(String[] packageNames, int mode);

        void onUpdateDns(String[] servers);
    }

    private static volatile PlatformCallback sPlatformCallback;

    private CfVpnDaemonBridge() {}

    /** null unregisters: the daemon then has no tunnel to push changes to. */
    public static void setPlatformCallback(PlatformCallback callback) {
        sPlatformCallback = callback;
    }

    /** Starts the daemon for the given brand. */
    public static native void nativeStart(String brand);

    /** Stops the daemon. */
    public static native void nativeStop();

    /** Hands the TUN fd to the daemon, which owns it from then on. */
    public static native void nativeSetTunFd(int fd);
}

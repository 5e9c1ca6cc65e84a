/*
 * Tests connecting a VPN through MainActivity.prepareVpn, BraveLiaService and
 * BraveLiaServiceNative. Consent is controlled through ShadowVpnService's prepare result, started
 * and stopped services are read from the application shadow, and each established tunnel from
 * ShadowVpnBuilder. A start hands the upstream socket, address, gateway and brand to
 * BraveLiaServiceNative as intent extras. The native service then builds the tunnel, reports its
 * fd through startTunWorker and into the activity's m_socketTun, and sets it back to 0 when
 * destroyed. NativeSide is reset before every test.
 */
package com.BraveLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.BraveLia.stubs.NativeSide;
import com.BraveLia.stubs.ShadowVpnBuilder;

import net.syvelia.vpn.daemon.CfVpnDaemonService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 3 to 6: connect, BraveLiaService, per-app routing and the tunnel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held in a field so the descriptor stays open while only its int fd is passed on.
     */
    private ParcelFileDescriptor upstream;

    @Before
    public void consentGiven() {
        NativeSide.reset();
        // A null prepare result is how VpnService.prepare signals that consent was already given;
        // tests that need the ask set an Intent instead.
        ShadowVpnService.setPrepareResult(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An open descriptor that stands for the upstream socket. */
    private int upstreamFd() throws Exception {
        // A temporary file opened read-write gives a real, open fd.
        upstream = ParcelFileDescriptor.open(File.createTempFile("upstream", null), ParcelFileDescriptor.MODE_READ_WRITE);
        return upstream.getFd();
    }

    private ServiceController<BraveLiaServiceNative> startNextNativeService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BraveLiaServiceNative.class.getName(), intent.getComponent().getClassName());
        // Built with the intent that was actually started, so the extras reach onStartCommand; the
        // idle lets posted work finish.
        ServiceController<BraveLiaServiceNative> service = Robolectric.buildService(BraveLiaServiceNative.class, intent).create();
        service.startCommand(0, 1);
        idle();
        return service;
    }

    @Test
    public void prepareVpnWithConsentStartsNativeServiceWithFourExtras() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        activity.prepareVpn("10.1.0.2", "10.1.0.1", "Brand", 42);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BraveLiaServiceNative.class.getName(), started.getComponent().getClassName());
        assertEquals(42, started.getIntExtra(BraveLiaServiceNative.EXTRA_SOCKET, 0));
        assertEquals("10.1.0.2", started.getStringExtra(BraveLiaServiceNative.EXTRA_ADDR));
        assertEquals("10.1.0.1", started.getStringExtra(BraveLiaServiceNative.EXTRA_GW));
        assertEquals("Brand", started.getStringExtra(BraveLiaServiceNative.EXTRA_BRAND));
    }

    @Test
    public void prepareVpnWithoutConsentAsksAndStartsOnlyOnceGranted() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any ask made while the activity was set up, so the next one seen comes from
        // prepareVpn.
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(app).clearStartedServices();

        activity.prepareVpn("10.1.0.2", "10.1.0.1", "Brand", 42);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(123, ask.requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        // A cancelled consent starts nothing; only RESULT_OK under code 123 starts the native
        // service with the saved arguments.
        activity.onActivityResult(123, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        activity.onActivityResult(123, Activity.RESULT_OK, null);
        assertEquals("10.1.0.2", shadowOf(app).getNextStartedService().getStringExtra(BraveLiaServiceNative.EXTRA_ADDR));
    }

    @Test
    public void stopVpnServiceStopsBothAndTheActivityStillCloses() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().stopVPNService();
        // The native service is stopped before the daemon service, and destroying the activity
        // afterwards must not fail.
        assertEquals(BraveLiaServiceNative.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(CfVpnDaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void serviceNotifiesAndStartsNativeServiceOrReportsDeniedConsent() {
        BraveLiaService service = Robolectric.buildService(BraveLiaService.class).create().get();
        // Creating the service puts it in the foreground with a notification on the "kelchannel"
        // channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("kelchannel", notification.getChannelId());
        assertEquals(R.drawable.icon_bar, notification.getSmallIcon().getResId());

        ShadowVpnService.setPrepareResult(new Intent("consent"));
        assertFalse(service.checkPermissions());
        // Without consent, startTunWorker gets -1 and no service starts.
        service.startBraveLiaServiceNative("10.2.0.2", "10.2.0.1", "Brand", 9);
        assertEquals(Collections.singletonList(Collections.singletonList(-1)), NativeSide.calls("startTunWorker"));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowVpnService.setPrepareResult(null);
        assertTrue(service.checkPermissions());
        service.startBraveLiaServiceNative("10.2.0.2", "10.2.0.1", "Brand", 9);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(9, started.getIntExtra(BraveLiaServiceNative.EXTRA_SOCKET, 0));
        assertEquals("10.2.0.1", started.getStringExtra(BraveLiaServiceNative.EXTRA_GW));
        // With consent the extras pass through, and with no per-app list sent there is no
        // PACKAGE_LIST extra.
        assertFalse(started.hasExtra(BraveLiaServiceNative.PACKAGE_LIST));

        assertFalse(service.isServiceRunning());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BraveLiaServiceNative.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // isServiceRunning goes by the running services the ActivityManager reports, so it turns
        // true only once the shadow lists BraveLiaServiceNative.
        assertTrue(service.isServiceRunning());
    }

    @Test
    public void inclusionAndExceptionListsBecomeAllowedAndDisallowedApps() throws Exception {
        for (String name : Arrays.asList("com.example.one", "com.example.two")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BraveLiaService service = Robolectric.buildService(BraveLiaService.class).create().get();
        shadowOf(app).clearStartedServices();

        // com.example.missing is not installed, so only the two installed packages end up as
        // allowed apps.
        activity.sendPackageRoutingInclusionList("com.example.one|com.example.two|com.example.missing");
        idle();
        service.startBraveLiaServiceNative("10.3.0.2", "10.3.0.1", "Brand", upstreamFd());
        startNextNativeService();
        assertEquals(Arrays.asList("com.example.one", "com.example.two"), ShadowVpnBuilder.lastEstablished().allowedApps);
        assertTrue(ShadowVpnBuilder.lastEstablished().disallowedApps.isEmpty());

        // A later exceptions list replaces the inclusion list: the next tunnel disallows
        // com.example.two and allows no app by name.
        activity.sendPackageRoutingExceptionsList("com.example.two");
        idle();
        // Each start gets a new upstream fd, since the previous tunnel has taken its own.
        service.startBraveLiaServiceNative("10.3.0.2", "10.3.0.1", "Brand", upstreamFd());
        startNextNativeService();
        assertEquals(Collections.singletonList("com.example.two"), ShadowVpnBuilder.lastEstablished().disallowedApps);
        assertTrue(ShadowVpnBuilder.lastEstablished().allowedApps.isEmpty());
    }

    @Test
    public void nativeServiceBuildsTunnelReportsFdRebuildsAndReportsZeroOnDestroy() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BraveLiaService service = Robolectric.buildService(BraveLiaService.class).create().get();
        shadowOf(app).clearStartedServices();
        service.startBraveLiaServiceNative("10.4.0.2", "10.4.0.1", "Brand", upstreamFd());
        ServiceController<BraveLiaServiceNative> nativeService = startNextNativeService();

        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
        assertEquals(Collections.singletonList("10.4.0.2/32"), tun.addresses);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);
        assertEquals(Collections.singletonList("10.4.0.1"), tun.dnsServers);
        assertEquals(1500, tun.mtu);
        assertEquals("Brand", tun.session);
        int fd = (Integer) NativeSide.calls("startTunWorker").get(0).get(0);
        // The fd reported to startTunWorker is the one stored in the activity and the one the
        // service will protect.
        assertEquals(fd, activity.m_socketTun);
        assertTrue(BraveLiaServiceNative.protectSocketFd(fd));

        // A rebuild returns a new fd, which becomes the one protectSocketFd accepts, and applies
        // the new address and DNS.
        int rebuilt = BraveLiaServiceNative.reconfigureTun("10.4.0.9", "10.4.0.8");
        assertTrue(BraveLiaServiceNative.protectSocketFd(rebuilt));
        assertEquals(Collections.singletonList("10.4.0.9/32"), ShadowVpnBuilder.lastEstablished().addresses);
        assertEquals(Collections.singletonList("10.4.0.8"), ShadowVpnBuilder.lastEstablished().dnsServers);

        nativeService.destroy();
        idle();
        // After destroy, m_socketTun drops to 0, the old fd is no longer protected and a rebuild
        // gives -1.
        assertEquals(0, activity.m_socketTun);
        assertFalse(BraveLiaServiceNative.protectSocketFd(rebuilt));
        assertEquals(-1, BraveLiaServiceNative.reconfigureTun("10.4.0.9", "10.4.0.8"));
    }

    @Test
    public void unprotectableUpstreamOrAStickyRestartWithoutIntentStartsNoTunnel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BraveLiaService service = Robolectric.buildService(BraveLiaService.class).create().get();
        shadowOf(app).clearStartedServices();
        service.startBraveLiaServiceNative("10.5.0.2", "10.5.0.1", "Brand", -1);
        startNextNativeService();
        // An upstream fd of -1 cannot be protected, so no tunnel worker starts and m_socketTun
        // stays 0.
        assertTrue(NativeSide.calls("startTunWorker").isEmpty());
        assertEquals(0, activity.m_socketTun);
        BraveLiaServiceNative restarted = Robolectric.buildService(BraveLiaServiceNative.class).create().get();
        // A restart with a null intent, as the system gives a sticky service, starts no tunnel and
        // asks not to be restarted again.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2));
    }
}

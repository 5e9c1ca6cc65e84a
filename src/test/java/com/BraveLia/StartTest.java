/*
 * Robolectric tests of how MainActivity and BraveLiaApplication start. When VPN consent is still
 * missing, setting up the activity starts CfVpnDaemonService with a brand extra and asks for
 * consent, and destroying the activity then stops the daemon. After a tunnel-socket broadcast has
 * been delivered, destroying the activity leaves the daemon running. In a process whose name ends
 * in ":daemon", the application logs that it skips Qt.
 */
package com.BraveLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.syvelia.vpn.daemon.CfVpnDaemonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startAsksForDaemonAndConsentAndStopsDaemonWithoutTunnel() {
        // A non-null prepare result means VpnService.prepare hands back a consent intent, so the
        // activity has to ask the user for consent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BraveLiaApplication);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent daemon = shadowOf(app).getNextStartedService();
        assertEquals(CfVpnDaemonService.class.getName(), daemon.getComponent().getClassName());
        assertEquals("BraveLia", daemon.getStringExtra("brand"));
        ShadowActivity.IntentForResult consent = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(124, consent.requestCode);
        assertEquals(35, controller.get().getTargetSDK());

        // No tunnel socket was reported in this test, so tearing the activity down must stop the
        // daemon service it started.
        controller.pause().stop().destroy();
        assertEquals(CfVpnDaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reportedTunnelKeepsDaemonAfterDestroy() {
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        controller.get().sendBroadcast(new Intent("com.BraveLia.BraveLiaServiceNative.tunSocket").putExtra("value", 7));
        // Broadcasts are delivered through the main looper, so idling it runs the receivers now,
        // before the activity is destroyed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        controller.pause().stop().destroy();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void daemonProcessSkipsQt() {
        ShadowApplication.setProcessName("com.BraveLia:daemon");
        // The application is built by hand, so only its onCreate runs, and its log lines are
        // captured by ShadowLog.
        new BraveLiaApplication().onCreate();
        assertTrue(ShadowLog.getLogsForTag("BraveLiaApplication").stream()
                .anyMatch(item -> item.msg.contains("skipping Qt")));
    }
}

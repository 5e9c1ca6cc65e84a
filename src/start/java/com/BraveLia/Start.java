package com.BraveLia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.BraveLia.stubs.NativeSide;
import com.BraveLia.stubs.WalletProvider;

import net.syvelia.vpn.daemon.CfVpnDaemonService;
import net.syvelia.vpn.daemon.WalletFdResolver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric here) creates BraveLiaApplication and MainActivity from the
 * manifest, MainActivity asks for the daemon, which starts in its own service, and the app's log,
 * its calls into the native side and the wallets it finds are printed.
 */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            // The wallet app, as if installed beside this one.
            Robolectric.setupContentProvider(WalletProvider.class, WalletProvider.AUTHORITY);
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            Intent daemon = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (daemon != null)
                Robolectric.buildService(CfVpnDaemonService.class, daemon).create().startCommand(0, 1);
            activity.pause().stop().destroy();
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                System.out.println(item.tag + ": " + item.msg);
            System.out.println("Calls into the native side: " + NativeSide.calls());
            System.out.println("Wallets: " + WalletFdResolver.getWalletNames(RuntimeEnvironment.getApplication()));
        }
    }
}

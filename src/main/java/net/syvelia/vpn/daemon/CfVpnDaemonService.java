package net.syvelia.vpn.daemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs the native daemon in the ":daemon" process: a start hands it the brand, and destroying the
 * service stops it.
 */
public class CfVpnDaemonService extends Service {

    private static final String TAG = "CfVpnDaemonService";
    private static final String EXTRA_BRAND = "brand";

    private boolean mRunning;

    public static void start(Context context, String brand) {
        context.startService(new Intent(context, CfVpnDaemonService.class).putExtra(EXTRA_BRAND, brand));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, CfVpnDaemonService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start, as from a recreated activity, leaves the running daemon alone.
        if (!mRunning && intent != null) {
            String brand = intent.getStringExtra(EXTRA_BRAND);
            Log.i(TAG, "Starting daemon, brand=" + brand);
            CfVpnDaemonBridge.nativeStart(brand);
            mRunning = true;
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (mRunning) {
            Log.i(TAG, "Stopping daemon");
            CfVpnDaemonBridge.nativeStop();
            mRunning = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.BraveLia;

import android.app.Application;
import android.util.Log;

import org.qtproject.qt.android.bindings.QtApplication;

public class BraveLiaApplication extends QtApplication {
    private static final String TAG = "BraveLiaApplication";

    @Override
    public void onCreate() {
        // Detect if we're running in the :daemon process and skip Qt initialization.
        String processName = Application.getProcessName();
        Log.i(TAG, "onCreate, process=" + processName + " pid=" + android.os.Process.myPid());

        // Only a process name ending in ":daemon" skips Qt startup. A null name counts as the main
        // process and runs super.onCreate().
        if (processName != null && processName.endsWith(":daemon")) {
            // We're in the daemon process — do NOT initialize Qt here.
            Log.i(TAG, "Daemon process — skipping Qt initialization");
            return;
        }

        // Main process — initialize Qt normally
        super.onCreate();
    }
}

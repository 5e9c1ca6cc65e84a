// Stand-in for Qt for Android's QtServiceBase, which no registry serves: a plain Service with no
// binding. The real one starts the Qt native side inside the service.
package org.qtproject.qt.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QtServiceBase extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

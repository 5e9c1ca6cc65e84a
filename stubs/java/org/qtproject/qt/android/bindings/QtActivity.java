// Stand-in for Qt for Android's QtActivity, which no registry serves: a plain Activity. The real
// one loads the Qt libraries and runs the native UI; here the native side is a Robolectric shadow.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}

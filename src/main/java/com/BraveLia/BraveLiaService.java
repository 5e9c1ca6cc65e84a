/*
 * Keeps a Qt-backed foreground service alive and uses it to start or stop BraveLiaServiceNative.
 * onCreate initializes Qt and stops the service if that fails. It then posts an ongoing
 * notification, registers a private receiver that records the routing mode and package list, and
 * publishes the instance through a static weak reference. startBraveLiaServiceNative stores the
 * connection values and checks VPN consent. It then either reports socket -1 to the native tun
 * worker or sends those values, plus the last routing settings received, to BraveLiaServiceNative
 * in an intent.
 */
package com.BraveLia;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import org.qtproject.qt.android.QtServiceBase;

public class BraveLiaService extends QtServiceBase {
   private static final String LOG_TAG = "BraveLiaService";
   /**
    * Set only at the end of a successful onCreate, so getInstance reads it only after that. Being
    * weak, it does not keep the service alive.
    */
   public static WeakReference<BraveLiaService> weakService;
   public static NotificationChannel channel;

   /**
    * Native methods. startTunWorker is called with -1 when VPN consent is missing.
    */
   public native void startWorker(int socketUpstream);
   public native void startTunWorker(int socketTun);

   /**
    * Written by packageListReceiver and read by startBraveLiaServiceNative. Until a broadcast
    * arrives, isInclusion is false and the list is null, so the native service gets exclusion mode
    * and no package_list extra.
    */
   String m_packageList;
   boolean isInclusion;

   /**
    * Copied from the latest startBraveLiaServiceNative call before the permission check, so they
    * are kept even when consent is denied.
    */
   String m_addr;
   String m_brand;
   String m_gw;
   int m_socketUpstream;

   private BroadcastReceiver packageListReceiver = null;

   @Override
   public void onCreate() {
      Log.i( LOG_TAG, "=== BraveLiaService.onCreate() START ===" );
      Log.i( LOG_TAG, "Process: " + android.os.Process.myPid()
            + ", Thread: " + Thread.currentThread().getName() );
      // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. Both paths
      // return early, which skips the notification, the receiver and weakService.
      try {
         Log.i( LOG_TAG, "Starting Qt initialization (super.onCreate)..." );
         super.onCreate();
         Log.i( LOG_TAG, "QtServiceBase.onCreate() completed successfully" );
      } catch (Exception e) {
         // Qt initialization failed: stop the service instead of crashing.
         Log.e( LOG_TAG, "QtServiceBase.onCreate() FAILED: " + e.getMessage(), e );
         stopSelf();
         return;
      } catch (UnsatisfiedLinkError e) {
         // Native libraries could not be loaded.
         Log.e( LOG_TAG, "Native library loading FAILED: " + e.getMessage(), e );
         stopSelf();
         return;
      }

      // The channel id must match the id given to NotificationCompat.Builder below, or the
      // foreground notification has no channel.
      channel = new NotificationChannel("kelchannel", "Kelvin Notifier", NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(channel);

      Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
      PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
            notificationIntent, PendingIntent.FLAG_IMMUTABLE );

      // Persistent foreground notification that keeps the service running
      startForeground(8, new NotificationCompat.Builder(this, "kelchannel")
               .setContentTitle("")
               .setContentText( "BraveLia is running" )
               .setAutoCancel(true)
               .setOngoing(true)
               .setSmallIcon(R.drawable.icon_bar)
               .setContentIntent(intent).build());
      Log.i( LOG_TAG, "startForeground() called - service is now a persistent daemon" );

      // The null check keeps onCreate from registering a second receiver while one is still held.
      if(packageListReceiver == null) {
         packageListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // Only this action updates isInclusion and m_packageList. startBraveLiaServiceNative
               // later copies both into the native service intent.
               if (intent.getAction().equals("com.BraveLia.BraveLiaServiceNative.accessToRouting")) {
                  isInclusion = intent.getExtras().getBoolean("is_inclusions");
                  Log.i(LOG_TAG, "isInclusion: " + isInclusion);
                  // getString returns null when the chosen extra is absent, so the list can still
                  // end up null. The check below logs that case.
                  m_packageList = "";
                  if (isInclusion) {
                     m_packageList = intent.getExtras().getString("package_name_list_inclusion");
                     Log.i(LOG_TAG, "package_name_list_inclusion - Package list : " + m_packageList);
                  } else {
                     m_packageList = intent.getExtras().getString("package_name_list_exceptions");
                     Log.i(LOG_TAG, "package_name_list_exceptions - Package list : " + m_packageList);
                  }
                  if (m_packageList == null) {
                     Log.i(LOG_TAG, "packageListReceiver - m_packageList is null");
                  }
               }
            }
         };
         // From API 33 the platform call accepts the export flag. On older releases ContextCompat
         // applies the same not-exported rule.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(packageListReceiver,
                  new IntentFilter( "com.BraveLia.BraveLiaServiceNative.accessToRouting" ),
                  Context.RECEIVER_NOT_EXPORTED);
         } else {
            ContextCompat.registerReceiver(this, packageListReceiver,
                  new IntentFilter( "com.BraveLia.BraveLiaServiceNative.accessToRouting" ),
                  ContextCompat.RECEIVER_NOT_EXPORTED);
         }
      }

      // Published last, so a reference exists only once the channel, foreground state and receiver
      // are set up.
      weakService = new WeakReference<>( this );
   }

   /**
    * START_STICKY can bring the service back with a null intent. That is harmless here because the
    * intent is never read.
    */
   @Override
   public int onStartCommand( Intent intent, int flags, int startId ) {
      // Foreground is registered in onCreate()
      Log.i( LOG_TAG, "onStartCommand() received (startId=" + startId + ")" );
      // Ask the system to restart the service if it gets killed
      return START_STICKY;
   }

   @Override
   public void onDestroy() {
      Log.i(LOG_TAG, "=== BraveLiaService.onDestroy() ===");
      if (packageListReceiver != null) {
         try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so that case is only logged.
            unregisterReceiver(packageListReceiver);
         } catch (IllegalArgumentException e) {
            Log.w(LOG_TAG, "Receiver already unregistered: " + e.getMessage());
         }
         packageListReceiver = null;
      }
      // A failure in the Qt teardown is logged so that onDestroy returns normally.
      try {
         super.onDestroy();
      } catch (Exception e) {
         Log.e(LOG_TAG, "super.onDestroy() error: " + e.getMessage(), e);
      }
   }

   public static BraveLiaService getInstance() {
      return weakService.get();
   }

   /**
    * Broadcasts BraveLiaServiceNative's current static tun socket under the extra "value", which
    * is -1 after a denied start.
    */
   public void sendSocketBroadcast() {
       Intent intent = new Intent("com.BraveLia.BraveLiaServiceNative.tunSocket");
       intent.putExtra("value", BraveLiaServiceNative.m_socketTun);
       sendBroadcast(intent);
    }

    public boolean checkPermissions() {
        // VpnService.prepare returns an Intent when user consent is still needed, and null when
        // the app is already prepared.
        Intent vpnIntent = VpnService.prepare( this );
        if ( vpnIntent != null ) {
            Log.e(LOG_TAG, "Access denied");
            return false;
        }
        Log.i(LOG_TAG, "Access granted");
        return true;
    }


   public void startBraveLiaServiceNative( String addr, String gw, String brand, int socket_upstream ) {
      Log.i( LOG_TAG, "Start VPN native service" );
      m_addr = addr;
      m_gw = gw;
      m_brand = brand;
      m_socketUpstream = socket_upstream;
      // When consent is missing, the native side is told -1 through both the static field and
      // startTunWorker, and no intent is sent.
      if ( VpnService.prepare( getApplicationContext() ) != null ) {
         Log.e( LOG_TAG, "Access denied, cannot run VPN native service" );
         BraveLiaServiceNative.m_socketTun = -1;
         startTunWorker(-1);
      } else {
         Log.i( LOG_TAG, "Permissions granted, starting VPN native service" );
         Intent intent = new Intent( getApplicationContext(), BraveLiaServiceNative.class );
         intent.putExtra( "com.bravelia.kelvpnservicenative.extra_socket", m_socketUpstream );
         intent.putExtra( "com.bravelia.kelvpnservicenative.extra_addr", m_addr );
         intent.putExtra( "com.bravelia.kelvpnservicenative.extra_brand", m_brand );
         intent.putExtra( "com.bravelia.kelvpnservicenative.extra_gw", m_gw );
         Log.i( LOG_TAG, "addr: " + m_addr + "socket: " + m_socketUpstream + "brand: " + m_brand + "gw: " + m_gw );
         intent.putExtra( "com.bravelia.kelvpnservicenative.is_inclusions", isInclusion );
         // The package_list extra is left out when no list has been received, while is_inclusions
         // is always sent.
         if(m_packageList != null) {
            intent.putExtra( "com.bravelia.kelvpnservicenative.package_list", m_packageList );
         }
         getApplicationContext().startService( intent );
      }
   }

   public void stopBraveLiaServiceNative() {
      Log.i( LOG_TAG, "Stop VPN native service" );
      Intent intent = new Intent( getApplicationContext(), BraveLiaServiceNative.class );
      getApplicationContext().stopService( intent );
   }

   /**
    * From API 26, getRunningServices lists only the caller's own services, which is enough to
    * match BraveLiaServiceNative by class name.
    */
   public boolean isServiceRunning() {
      Log.i(LOG_TAG,"isServiceRunning");
      ActivityManager activityManager = (ActivityManager) getSystemService( Context.ACTIVITY_SERVICE );
      for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices( Integer.MAX_VALUE ) ) {
         if ( BraveLiaServiceNative.class.getName().equals( service.service.getClassName() ) ) {
            Log.i(LOG_TAG,"Service " + BraveLiaServiceNative.class.getName() + " is running");
            return true;
         }
      }
      return false;
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Returning null refuses binding, so this service can only be started.
      return null;
   }
}

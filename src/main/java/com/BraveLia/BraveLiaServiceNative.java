/*
 * Runs an Android VPN service that builds a TUN interface from intent extras: a /32 address, the
 * gateway as DNS server, a default IPv4 route, a session name and an optional per-app allow or
 * deny list. It protects the upstream socket so that socket's traffic bypasses the tunnel. It then
 * detaches the TUN fd into the static m_socketTun and passes it to BraveLiaService. The static
 * s_instance, set in onCreate and cleared in onDestroy, lets the static protectSocketFd and
 * reconfigureTun reach the running service. reconfigureTun reuses the brand and package settings
 * stored by the last onStartCommand.
 */
package com.BraveLia;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.ServerSocket;
import java.net.Socket;

public class BraveLiaServiceNative extends VpnService {  
  public static final String LOG_TAG = "BraveLiaNative";
  public static final String BROADCAST_ACTION = "com.bravelia.kelvpnservicenative.BROADCAST";
  public static final String EXTRA_SOCKET = "com.bravelia.kelvpnservicenative.extra_socket";
  public static final String EXTRA_FINISH = "com.bravelia.kelvpnservicenative.extra_finish";
  public static final String EXTRA_ADDR = "com.bravelia.kelvpnservicenative.extra_addr";
  public static final String EXTRA_GW = "com.bravelia.kelvpnservicenative.extra_gw";
  public static final String EXTRA_BRAND = "com.bravelia.kelvpnservicenative.extra_brand";
  public static final String PACKAGE_LIST = "com.bravelia.kelvpnservicenative.package_list";
  public static final String IS_INCLUSIONS= "com.bravelia.kelvpnservicenative.is_inclusions";
  ServerSocket socketTun = null;

  /**
   * Fd number taken from EXTRA_SOCKET; it is passed to protect() so the upstream connection is not
   * routed back into the tunnel.
   */
  int m_socketUpstream;
  /**
   * Detached TUN fd shared statically; 0 means no tunnel, and onDestroy resets it to 0.
   */
  public static int m_socketTun = 0;
  Socket socketServiceCore;


  String m_tunAddress;
  String m_tunGW;
  String m_brand;
  /**
   * Pipe-separated package names, for example "org.a|org.b"; m_isInclusions picks whether they
   * form an allow-list or a deny-list.
   */
  public String m_packageList;
  boolean m_isInclusions;

  Thread thCore = null;  

  VpnService.Builder builder;
  IBinder mBinder;     
   private NotificationManager mNM;  
  boolean mAllowRebind;

  /**
   * Null outside the onCreate–onDestroy window, which makes the static helpers return their
   * failure values then.
   */
  private static BraveLiaServiceNative s_instance = null;
  /**
   * Once detachFd() has run, closing this object no longer closes the fd held in m_socketTun, so
   * that fd belongs to whoever received it.
   */
  private ParcelFileDescriptor mInterface;

 /**
  * Lets code outside the service exclude a socket from the VPN; returns false when no service is
  * running or protect() fails.
  */
 public static boolean protectSocketFd(int fd) {
    if (s_instance == null) {
      Log.e(LOG_TAG, "protectSocketFd: VPN service instance not available");
      return false;
    }

    boolean ok = s_instance.protect(fd);
    Log.i(LOG_TAG, "protectSocketFd(" + fd + ") = " + ok);
    return ok;
  }

  /**
   * Returns -1 when no service instance exists, otherwise the result of doReconfigureTun.
   */
  public static int reconfigureTun(String newAddress, String newGateway) {
    if (s_instance == null) {
      Log.e(LOG_TAG, "reconfigureTun: VPN service instance not available");
      return -1;
    }
    return s_instance.doReconfigureTun(newAddress, newGateway);
  }

  // Rebuilds the TUN interface with the new address and gateway; returns the detached fd or -1.
  private int doReconfigureTun(String newAddress, String newGateway) {
    Log.i(LOG_TAG, "reconfigureTun: new addr=" + newAddress + " gw=" + newGateway
        + " (old addr=" + m_tunAddress + ")");

    // The old interface is closed before the new one is established; a close error is only logged.
    if (mInterface != null) {
      try {
        mInterface.close();
      } catch (Exception e) {
        Log.w(LOG_TAG, "reconfigureTun: error closing old interface: " + e.getMessage());
      }
      mInterface = null;
    }

    VpnService.Builder newBuilder = new VpnService.Builder();
    newBuilder.setMtu(1500);
    newBuilder.addAddress(newAddress, 32);
    newBuilder.addDnsServer(newGateway);
    newBuilder.addRoute("0.0.0.0", 0);
    // Falls back to "BraveLia" when no brand was supplied.
    String brand = (m_brand != null) ? m_brand : "BraveLia";
    newBuilder.setSession(brand);

    // Applies the package filters from the last start; an unknown package is logged and skipped
    // while the rest are still applied.
    if (m_packageList != null) {
      String[] list = m_packageList.split("\\|");
      for (String name : list) {
        try {
          if (m_isInclusions) {
            newBuilder.addAllowedApplication(name);
          } else {
            newBuilder.addDisallowedApplication(name);
          }
        } catch (PackageManager.NameNotFoundException e) {
          Log.e(LOG_TAG, "reconfigureTun: package not found: " + name);
        }
      }
    }

    mInterface = newBuilder.establish();
    if (mInterface == null) {
      Log.e(LOG_TAG, "reconfigureTun: establish() failed");
      return -1;
    }

    // Address and gateway are stored only after establish() succeeds; on failure they keep their
    // previous values.
    m_tunAddress = newAddress;
    m_tunGW = newGateway;
    // Overwrites the shared fd, so callers of m_socketTun see the new tunnel from here on.
    m_socketTun = mInterface.detachFd();
    Log.i(LOG_TAG, "reconfigureTun: success, new fd=" + m_socketTun);
    return m_socketTun;
  }

  /**
   * Close errors are swallowed so that stopSelf() is still reached.
   */
  public void stopVPN() {
    try {
      if (mInterface != null) {
        mInterface.close();
        mInterface = null;
      }
    } catch (Exception e) {
    }
    stopSelf();
  }
           
  @Override
  public void onCreate() {  
      Log.i(LOG_TAG,"BRAVELIA SERVIVE NATIVE CREATED");      
      // Published before super.onCreate() so the static helpers work as soon as the service
      // exists.
      s_instance = this;
      super.onCreate();
  }  
  @Override
  public void onRevoke() {  
      super.onRevoke();  
      Log.i(LOG_TAG,"BRAVELIA SERVIVE NATIVE REVOCED");      
      if(thCore!=null) {
        thCore.interrupt();  
        thCore = null;
      }
  }    
  @Override
  public void onDestroy() {   
     // Cleared first so protectSocketFd and reconfigureTun fail during teardown; the broadcast
     // below is sent after m_socketTun is reset to 0.
     s_instance = null;
     m_socketTun = 0;


     BraveLiaService.getInstance().sendSocketBroadcast(); 
     Log.i(LOG_TAG,"BRAVELIA SERVIVE NATIVE DESTROY");
     if(thCore!=null) {
              thCore.interrupt();
              thCore = null;
      }

     stopVPN();                
     super.onDestroy();
  }
  @Override    
  public int onStartCommand(Intent intent, int flags, int startId) {    
      Log.i(LOG_TAG,"Native VPN service started");      
      // A fresh builder per start, so settings from an earlier start do not carry over.
      builder = new VpnService.Builder();
      socketServiceCore = new Socket(); 

      // A system restart of a sticky service can deliver a null intent; no tunnel is built then.
      if(intent==null) {
        Log.e(LOG_TAG,"Null intent is not expected here");
        return START_NOT_STICKY;
      } else {
          if(intent.getExtras()==null) {
            Log.e(LOG_TAG,"NULL extras are not expected here");
            return START_NOT_STICKY;
          }
          m_socketUpstream = intent.getExtras().getInt(EXTRA_SOCKET);
          m_tunAddress = intent.getExtras().getString(EXTRA_ADDR);
          m_tunGW = intent.getExtras().getString(EXTRA_GW);
          m_brand = intent.getExtras().getString(EXTRA_BRAND);

          Log.d(LOG_TAG,"Bind to address "+m_tunAddress+" gateway "+m_tunGW);
       }

       builder.setMtu(1500);
       builder.addAddress(m_tunAddress,32);

       builder.addDnsServer(m_tunGW);
       builder.addRoute("0.0.0.0",0);
       builder.setSession(m_brand);

       m_packageList = intent.getExtras().getString(PACKAGE_LIST);
       m_isInclusions = intent.getExtras().getBoolean(IS_INCLUSIONS);
       Log.e(LOG_TAG,"PLIST" + m_packageList);

  // The pipe is escaped because split() takes a regex: "org.a|org.b" gives ["org.a", "org.b"].
  if(m_packageList!=null) {
            String[] packages = m_packageList.split("\\|");
            for(String pack: packages) {
                try {
                  if(m_isInclusions) {
                      Log.e(LOG_TAG,"Set allowed "+pack);
                      builder.addAllowedApplication(pack);
                  } else {
                    Log.e(LOG_TAG,"Set disallowed "+pack);
                    builder.addDisallowedApplication(pack);
                  }

                } catch (PackageManager.NameNotFoundException e) {                   
                   Log.e(LOG_TAG,"Not found package");
                }
            }
         }  
          // establish() returns null if the app has not been prepared for VPN use; then no fd is
          // published.
          mInterface = builder.establish();
          if(mInterface==null) {
            Log.w(LOG_TAG,"VPN starting failed");
            return START_NOT_STICKY;
          }
          // If the upstream socket cannot be protected, the interface is closed and the start is
          // abandoned, so traffic never loops into the tunnel.
          if(!protect(m_socketUpstream)) {
            Log.e(LOG_TAG,"Protect error");
            try {
              mInterface.close();
            } catch (Exception e) {
            }
            mInterface = null;
            return START_NOT_STICKY;
          } else {
            Log.i(LOG_TAG,"VPN Session established");
            // The fd is detached before BraveLiaService receives it, which hands ownership to the
            // tun worker.
            m_socketTun = mInterface.detachFd();  

            new NotificationCompat.Builder(this,"kelchannel")  
              .setContentTitle("")  
              .setContentText("")               
              .build();

            BraveLiaService.getInstance().sendSocketBroadcast();
            BraveLiaService.getInstance().startTunWorker(m_socketTun);
          }


          // Asks the system to recreate the service if it is killed; a recreation may arrive with
          // the null intent handled above.
          return START_STICKY;
  }  
  
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  }  
}

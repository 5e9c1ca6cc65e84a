/*
 * Hosts the Qt user interface and connects its native calls to Android services. At creation it
 * starts the syvelia daemon, asks for VPN consent and builds the billing client. prepareVpn stores
 * the address, gateway, brand and upstream socket, then hands them to BraveLiaServiceNative once
 * consent exists, either at once or through onActivityResult. A broadcast carrying the tun socket
 * decides whether onDestroy stops the daemon. Billing, update download and install, log sharing
 * and the installed-app list each report back through the native methods declared at the end.
 */
package com.BraveLia;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.syvelia.vpn.daemon.CfVpnDaemonService;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Qt host activity that connects the native side to the VPN service, the syvelia daemon, Play
 * billing, update download and install, log sharing and the installed-app list. Native methods
 * declared below are called back into that side.
 */
public class MainActivity extends QtActivity {

    public static final String LOG_TAG = "BraveLiaMainActivity";
    /**
     * Set only by the tunSocket broadcast. While it is still zero or negative, onDestroy treats
     * the tunnel as never established and stops the daemon.
     */
    int m_socketTun;
    /**
     * Upstream socket number passed to prepareVpn and forwarded to the service as the extra_socket
     * extra.
     */
    int m_socketUpstream;

    /**
     * Address, gateway and brand are kept in fields between prepareVpn and startVPNService,
     * because consent may first need a round trip through onActivityResult.
     */
    String m_addr;
    String m_gw;
    String m_brand;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * Becomes true only after SKU details load successfully. onResume re-queries purchases only
     * while it is true, and verifyKelPurchase clears it after any OK result with a non-null list.
     */
    boolean m_acquisition = false;
    BillingClient m_billingClient;
    /**
     * Maps each SKU id to its details. launchBilling reads from it, so an id that has not loaded
     * yet yields a null lookup.
     */
    private Map<String, SkuDetails> m_skuDetailsMap = new HashMap<>();
    List<String> productList;
    /**
     * Static, so it is shared by every instance of the activity. It blocks a second updateLoader
     * call while a poll thread runs, and the poll thread clears it when the download ends.
     */
    private static boolean downloading = false;
    /**
     * Rebuilt from empty on each getAppList call.
     */
    String packageList = "";
    ArrayList<String> routingExceptionsList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The hook only logs, which marks in the log when the process shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Log.i(LOG_TAG, "Shutdown hook invoked");
            }
        });

        // Reads the tun socket number from the integer extra "value". Broadcasts with any other
        // action are ignored.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.BraveLia.BraveLiaServiceNative.tunSocket")) {
                    m_socketTun = intent.getExtras().getInt("value");
                    Log.i(LOG_TAG, "Busy socket: " + m_socketTun);
                }
            }
        };

        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach it. Earlier releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, new IntentFilter("com.BraveLia.BraveLiaServiceNative.tunSocket"), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, new IntentFilter("com.BraveLia.BraveLiaServiceNative.tunSocket"));

        // The receiver is registered before Qt starts in super.onCreate.
        super.onCreate(savedInstanceState);

        // A failure to start the daemon is only logged, and the activity goes on starting.
        try {
            CfVpnDaemonService.start(getApplicationContext(), "BraveLia");
            Log.i(LOG_TAG, "CfVpnDaemonService start requested");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to start CfVpnDaemonService", e);
        }

        // onActivityResult handles code 124 by only logging, so granting consent here does not
        // start the service.
        Intent prepareVpn = VpnService.prepare(this);
        // VpnService.prepare returns null when this app already holds VPN consent, so no system
        // dialog is needed.
        if (prepareVpn != null) {
            Log.i(LOG_TAG, "Requesting VPN permission at startup");
            startActivityForResult(prepareVpn, 124);
        } else {
            Log.i(LOG_TAG, "VPN permission already granted");
        }

        // The billing client is built here but not connected; connectToGooglePlayBilling starts
        // the connection. Purchases that finish in the billing flow arrive through the listener
        // below.
        m_acquisition = false;
        m_billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        verifyKelPurchase(billingResult, list);
                    }
                })
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks purchases on return to the activity, but only once product details have
        // loaded, so purchases missed by the listener are still consumed.
        if (m_acquisition) {
            m_billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    verifyKelPurchase(billingResult, list);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // A tun socket above zero means the VPN service was handed a tunnel, so the daemon is left
        // running.
        if (m_socketTun <= 0) {
            CfVpnDaemonService.stop(getApplicationContext());
        }
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Consumes each purchased, unacknowledged item, which lets the same in-app product be bought
     * again. After each consume succeeds, it reports the token, the purchase time and the first
     * SKU to the native side. Pending purchases are skipped. An error or a null list returns early
     * and leaves m_acquisition set, so the next onResume retries.
     */
    private void verifyKelPurchase(BillingResult result, List<Purchase> list) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null)
            return;

        for (Purchase p : list) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                if (!p.isAcknowledged()) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(p.getPurchaseToken())
                            .build();
                    m_billingClient.consumeAsync(consumeParams,
                            new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(
                                        BillingResult billingResult, String purchaseToken) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        sendPayload(purchaseToken, p.getPurchaseTime(), p.getSkus().get(0));
                                }
                            });
                }

        }
        // Cleared even when nothing was consumed. Consumes still in flight report later through
        // their own callbacks.
        m_acquisition = false;
    }


    /**
     * Takes the product ids from the native side, then connects to Play. Product details are
     * queried only when setup returns OK. The disconnect callback is empty, so a dropped
     * connection is not retried here.
     */
    public void connectToGooglePlayBilling() {
        productList = getProductList();

        for (String item : productList) {
            Log.i("BraveLia IAP", "Item: " + item);
        }

        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getProductDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Queries the INAPP details for productList and stores each result by SKU. A failed query only
     * logs the response code, and m_acquisition stays false.
     */
    private void getProductDetails() {
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(productList)
                .setType(BillingClient.SkuType.INAPP)
                .build();


        m_billingClient.querySkuDetailsAsync(
                skuDetailsParams,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                            m_acquisition = true;
                            for (SkuDetails details : productDetailsList) {
                                m_skuDetailsMap.put(details.getSku(), details);
                            }
                        } else {
                            Log.e("BraveLia IAP", "Query failed, err " + billingResult.getResponseCode());
                        }
                    }
                });

    }

    /**
     * Returns only the code of launching the flow. The purchase itself arrives later through
     * onPurchasesUpdated and verifyKelPurchase.
     */
    public int launchBilling(String productId) {
        Log.i("BraveLia IAP", "Let's buy " + productId);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(m_skuDetailsMap.get(productId))
                .build();

        return m_billingClient.launchBillingFlow(this, flowParams).getResponseCode();
    }

    /**
     * Passes the stored prepareVpn arguments to BraveLiaServiceNative as intent extras.
     */
    private void startVPNService() {
        Log.i(LOG_TAG, "Starting up VPNNative service MainActivity");
        Intent intent = new Intent(getApplicationContext(), BraveLiaServiceNative.class);
        intent.putExtra("com.bravelia.kelvpnservicenative.extra_socket", m_socketUpstream);
        intent.putExtra("com.bravelia.kelvpnservicenative.extra_addr", m_addr);
        intent.putExtra("com.bravelia.kelvpnservicenative.extra_brand", m_brand);
        intent.putExtra("com.bravelia.kelvpnservicenative.extra_gw", m_gw);
        getApplicationContext().startService(intent);
    }

    /**
     * Stops both the VPN service and the daemon. onDestroy, by contrast, stops only the daemon,
     * and only when no tun socket was reported.
     */
    void stopVPNService() {
        Intent intent = new Intent(getApplicationContext(), BraveLiaServiceNative.class);
        getApplicationContext().stopService(intent);
        CfVpnDaemonService.stop(getApplicationContext());
    }

    /**
     * Stops any running service first, so startVPNService creates the service again with the new
     * values. The parameters are stored before consent is checked because the consent path calls
     * startVPNService later.
     */
    public void prepareVpn(String addr, String gw, String brand, int socket) {
        Log.i(LOG_TAG, "PREPARE Stop VPN native service");
        Intent intent = new Intent(getApplicationContext(), BraveLiaServiceNative.class);
        getApplicationContext().stopService(intent);

        m_addr = addr;
        m_gw = gw;
        m_brand = brand;
        m_socketUpstream = socket;

        // A non-null intent means consent is missing. This uses the application context, while
        // onCreate uses the activity.
        Intent i = VpnService.prepare(getApplicationContext());
        if (i != null) {
            // onActivityResult answers code 123 by calling startVPNService.
            startActivityForResult(i, 123);
        } else {
            startVPNService();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 123 is VPN consent from prepareVpn, 124 is VPN consent at startup, and 357
        // is the gallery pick from galleryActivity.
        if (resultCode == RESULT_OK) {
            if (requestCode == 123)// permissions allowed
            {
                Log.i(LOG_TAG, "Permissions are granted");
                startVPNService();
                return;
            }
            if (requestCode == 124) {
                Log.i(LOG_TAG, "VPN permission granted at startup");
                return;
            }
            // FilePathUtils turns the picked content URI into a path string, which is passed to
            // the native side. A null data intent reports nothing.
            if (requestCode == 357)// image selected
            {
                Log.i(LOG_TAG, "Select image result");
                if (data != null) {
                    FilePathUtils fu = new FilePathUtils(this);
                    String img = fu.getPath(data.getData());
                    sendImagePath(img);
                }
                return;
            }

            // Any other OK result is only logged.
            Log.i(LOG_TAG, "Returned OK with request code: " + requestCode);
        } else {
            if (requestCode == 123) {
                Log.e(LOG_TAG, "Permissions are not granted");
                return;
            }
            if (requestCode == 124) {
                Log.w(LOG_TAG, "VPN permission denied at startup");
                return;
            }
            // A cancelled gallery pick (357) ends here, so the native side receives no path.
            Log.w(LOG_TAG, "Failed with request code: " + requestCode);
        }

    }

    /**
     * The APK is offered to the installer only if its package name and signatures match this app.
     * The FileProvider authority must match the provider declared for com.BraveLia.provider. The
     * read grant lets the installer open the content URI.
     */
    public void installApk() {
        Log.i(LOG_TAG, "Update application from file /update.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The same path that updateLoader downloads into with setDestinationInExternalFilesDir.
        File file = new File(getExternalFilesDir(null) + "/update.apk");

        // A mismatch is reported through the same downloadError message as a failed download.
        if (!isSignedLikeThisApp(file)) {
            Log.e(LOG_TAG, "Update file does not match the installed application signature");
            downloadError("Download ended with an error");
            return;
        }

        intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), "com.BraveLia.provider", file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Returns false when the archive cannot be parsed, names another package, or has no
     * signatures. Otherwise Arrays.equals compares the archive's signature array with the
     * installed app's, element by element and in order.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, own.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown only if this app's own package cannot be found; it counts as a mismatch.
            return false;
        }
    }

    /**
     * Deletes the downloaded update if it exists and does nothing otherwise.
     */
    public void removeApk() {
        Log.i(LOG_TAG, "Remove update file /update.apk");
        File file = new File(getExternalFilesDir(null) + "/update.apk");
        if (file.exists())
            file.delete();
    }


    /**
     * Both denial branches request the same permission with code 159. onRequestPermissionsResult
     * then opens the gallery or tells the native side the permission was denied.
     */
    public void showGallery() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i(LOG_TAG, "showGallery PERMISSION_GRANTED");
            // when permission is granted
            galleryActivity();

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.i(LOG_TAG, "showGallery shouldShowRequestPermissionRationale");
                // when permission is denied
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 159);
            } else {
                Log.i(LOG_TAG, "showGallery requestPermissions");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 159);
            }
        }
    }

    /**
     * The picked image comes back in onActivityResult under code 357.
     */
    private void galleryActivity() {
        Intent intentToGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intentToGallery, 357);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 159) {
            // Only one permission is requested, so exactly one result is expected. An empty array,
            // as on a cancelled request, counts as denied.
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "showGallery onRequestPermissionsResult PERMISSION_GRANTED");
                galleryActivity();
            } else {
                Log.i(LOG_TAG, "showGallery onRequestPermissionsResult permission_denied");
                // when permission is denied
                imagePermissionDenied("");
            }
        }
    }

    /**
     * The argument is always an empty string here; the call itself is the signal.
     */
    public native void imagePermissionDenied(String dummy);


    /**
     * Returns at once while a download is running. A URL that fails Utils.checkURL is reported
     * through downloadError, and no download starts.
     */
    public void updateLoader(String urlString) {

        if (downloading) return;

        if (!Utils.checkURL(urlString)) {
            downloadError("Download ended with an error");
            return;
        }
        // A previous update.apk is removed before the new download writes to the same name.
        File file = new File(getExternalFilesDir(null) + "/update.apk");
        if (file.exists())
            file.delete();

        Uri uri = Uri.parse(urlString);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("VpnUpdateLoader");
        request.setTitle("Download update");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(getApplicationContext(), null, "update.apk");

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = manager.enqueue(request);
        // Set only after enqueue succeeds, so an exception from enqueue leaves new downloads
        // possible.
        downloading = true;

        // Polls the DownloadManager row for this id and posts byte counts to the UI thread as
        // strings. The loop ends when the download succeeds or fails, or when its row is gone.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Start update loader");
                while (downloading) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = manager.query(query);
                    // If the row no longer exists, for example because the download was removed,
                    // the flag is cleared and polling stops without an error report.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        downloading = false;
                        break;
                    }
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // DownloadManager reports -1 for the total size until it is known, so the
                    // native side can receive "-1" as the total.
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Success only logs. Installing is left to a separate installApk call.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;
                        Log.i(LOG_TAG, "Update download completed");
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                        // downloadError is called from this background thread, while progress
                        // updates go through runOnUiThread.
                        downloadError("Download ended with an error");
                    }
                    // Posted on every pass, including the final one, so the last byte counts still
                    // reach the native side after success or failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateLoadProgress(String.valueOf(bytes_downloaded), String.valueOf(bytes_total));
                        }
                    });
                    cursor.close();
                }
            }
        });

        thread.start();
    }

    public native void updateLoadProgress(String downloaded, String total);

    public native void downloadError(String error);


    /**
     * Writes every file flat under its bare name with a 2048-byte copy buffer. A file that cannot
     * be opened throws, and the finally block still closes the archive.
     */
    public static void zip(File[] files, File zipFile) throws IOException {
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[2048];

            for (File file : files) {
                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, 2048);
                try {
                    String path = file.getAbsolutePath();
                    // Keeps the text after the last slash. For example, /data/files/log/app.log
                    // becomes the entry app.log.
                    String file_name = path.substring(path.lastIndexOf("/") + 1);
                    ZipEntry entry = new ZipEntry(file_name);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Each input stream is closed even when copying fails. Closing out at the end
                    // writes the zip's central directory.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Zips the files in files/log into logs.zip inside the same folder and offers it through a
     * share chooser.
     */
    public void sendLogs() {
        String log_dir = getApplicationContext().getFilesDir() + "/log/";

        File dir_to_zip = new File(log_dir);
        // The old zip is deleted before listFiles runs, so it is not packed into the new one.
        // listFiles is evaluated before zip opens the output file, so the new zip is not listed
        // either.
        File zip_file = new File(log_dir + "logs.zip");
        if (zip_file.exists())
            zip_file.delete();

        try {
            // When the log folder is missing, listFiles returns null and the loop throws. That
            // exception is caught here, and nothing is shared.
            zip(dir_to_zip.listFiles(), zip_file);
        } catch (Exception e) {
            Log.i(LOG_TAG, "Error creating logs.zip");
            return;
        }

        if (zip_file.exists()) {
            Log.i(LOG_TAG, "Created logs.zip ok");
        }
        Log.i(LOG_TAG, "Created logs.zip");
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The authority must match the FileProvider used in installApk.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.BraveLia.provider", zip_file));
        shareIntent.setType("application/zip");

        startActivity(Intent.createChooser(shareIntent, null));
        Log.i(LOG_TAG, "Send logs.zip");
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it renders the drawable onto a
     * new ARGB_8888 bitmap of its intrinsic size. Drawables without an intrinsic size, such as a
     * plain colour reporting -1, are drawn into 1x1 pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            if (((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG ignores the quality value of 100. Base64.DEFAULT wraps the output with line breaks,
     * which the native side receives as part of the string.
     */
    public String toString(Drawable drawable){
        Bitmap bitmap = drawableToBitmap(drawable);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Each app becomes a record of package, label and Base64 PNG icon separated by "|", and
     * records end with "||". The permission request does not block, so listing goes on at once.
     * Progress is sent before the counter increments, so for 40 apps the reports run from 0 of 40
     * to 39 of 40.
     */
    public void getAppList() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.QUERY_ALL_PACKAGES) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.QUERY_ALL_PACKAGES}, 1);
        }
        packageList = "";
        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        int currentSize = 0;
        for (ApplicationInfo packageInfo : packages) {
            // The whole list is built by repeated String concatenation and sent in one call when
            // the loop ends.
            packageList += packageInfo.packageName + "|" + packageManager.getApplicationLabel(packageInfo).toString() + "|" +
                    toString(packageManager.getApplicationIcon(packageInfo)) + "||";
            sendPackageListSize(String.valueOf(currentSize),String.valueOf(packages.size()));
            currentSize++;
        }

        sendPackageList(packageList);

    }

    public native void sendPackageList(String packageList);
    public native void sendPackageListSize(String current, String total);

    /**
     * Broadcasts the list to the service with is_inclusions false. The inclusion variant below
     * uses a different extra key for the list.
     */
    public void sendPackageRoutingExceptionsList(String packageList) {
        Log.i(LOG_TAG, "Sending package routing except intent");
        Log.i(LOG_TAG, "package list~ : "+packageList);
        Intent i = new Intent("com.BraveLia.BraveLiaServiceNative.accessToRouting");
        i.putExtra("package_name_list_exceptions", packageList);
        i.putExtra("is_inclusions", false);
        sendBroadcast(i);
    }

    /**
     * Uses the same action as the exceptions list; is_inclusions true tells the receiver to read
     * package_name_list_inclusion.
     */
    public void sendPackageRoutingInclusionList(String packageList) {
        Log.i(LOG_TAG, "Sending package routing inclusion intent");
        Log.i(LOG_TAG, "package list~ : "+packageList);
        Intent i = new Intent("com.BraveLia.BraveLiaServiceNative.accessToRouting");
        i.putExtra("package_name_list_inclusion", packageList);
        i.putExtra("is_inclusions", true);
        sendBroadcast(i);
    }

    /**
     * Returns the device's platform API level, Build.VERSION.SDK_INT.
     */
    public int getTargetSDK() {
        Log.i(LOG_TAG, "Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);
        return Build.VERSION.SDK_INT;
    }

    /**
     * Called once for each successfully consumed purchase, from the billing callback thread.
     */
    public native void sendPayload(String purchaseToken, long purchaseTime, String sku);

    public native void sendPackageInfo(String pname, String appname, String image);

    public native void sendImagePath(String img_path);

    /**
     * Supplies the SKU ids that connectToGooglePlayBilling stores in productList and
     * getProductDetails queries.
     */
    public native List<String> getProductList();

}

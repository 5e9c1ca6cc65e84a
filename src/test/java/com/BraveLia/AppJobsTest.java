/*
 * Robolectric tests for MainActivity's update download and install, gallery pick, log sharing and
 * app list jobs. Each test builds a fresh activity after clearing NativeSide, so the calls a test
 * reads from NativeSide are only its own. Results are checked in three places: the calls recorded
 * by NativeSide, the intents the shadows record as started, and the files written under the app's
 * directories. Work posted to the main looper runs only when a test idles it, so tests that wait
 * on background work sleep and idle in a loop.
 */
package com.BraveLia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.BraveLia.stubs.NativeSide;
import com.BraveLia.stubs.ShadowDownloads;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Jobs 9 to 12: update download and install, gallery pick, log sharing and the app list. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * NativeSide is reset before the activity is built, so calls made during setup count toward
     * each test. The started activities are then cleared, so a later getNextStartedActivity sees
     * only what the test itself caused.
     */
    @Before
    public void start() {
        NativeSide.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Runs every task queued on the paused main looper; callbacks posted from download or worker
     * threads reach NativeSide only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads through the content resolver, so it checks what the provider serves for the URI rather
     * than the file on disk.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void checkUrlTakesOnlyHttpAndHttpsAndABadUrlIsReported() {
        assertTrue(Utils.checkURL("https://example.org/update.apk"));
        assertTrue(Utils.checkURL("http://example.org/update.apk"));
        for (String bad : Arrays.asList("", "plain text", "ftp://example.org/update.apk", "http://"))
            assertFalse(bad, Utils.checkURL(bad));

        // A rejected URL must report exactly one downloadError and must not create update.apk.
        activity.updateLoader("plain text");
        assertEquals(1, NativeSide.calls("downloadError").size());
        assertFalse(new File(activity.getExternalFilesDir(null), "update.apk").exists());
    }

    @Test
    public void updateDownloadsWithProgressAndIsRemoved() throws Exception {
        // A known payload of 100000 bytes, each 7, so the saved file can be compared byte for
        // byte.
        byte[] apk = new byte[100_000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free port; the URL reads it back from the server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            // The declared length of 100000 gives the downloader a total, so progress can reach
            // done equals total.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            activity.updateLoader("http://127.0.0.1:" + server.getAddress().getPort() + "/update.apk");
            // Progress arguments are strings, so finishing is the call ("100000", "100000"): bytes
            // received equal the total.
            List<Object> done = Arrays.asList(String.valueOf(apk.length), String.valueOf(apk.length));
            List<List<Object>> progress = Collections.emptyList();
            // At most 200 rounds of 50 ms, about 10 seconds; each round idles the looper so posted
            // progress calls get recorded.
            for (int i = 0; i < 200 && !progress.contains(done); i++) {
                Thread.sleep(50);
                idle();
                progress = NativeSide.calls("updateLoadProgress");
            }
            assertTrue(progress.contains(done));
        } finally {
            // Stopped in finally so the port is freed even when the wait times out.
            server.stop(0);
        }
        File file = new File(activity.getExternalFilesDir(null), "update.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        activity.removeApk();
        assertFalse(file.exists());
    }

    /** Waits for the update poller to end; true when it has. */
    private static boolean pollerEnds() throws InterruptedException {
        // Reads MainActivity's private static downloading flag by reflection, for at most 100
        // rounds of 50 ms, idling each round so the poller's posted work runs.
        for (int i = 0; i < 100 && ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "downloading"); i++) {
            Thread.sleep(50);
            idle();
        }
        return !ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "downloading");
    }

    @Test
    public void updateQueuesOnceAndACancelledOrFailedDownloadFreesTheLoader() throws Exception {
        // ShadowDownloads hands out download ids from this counter, so its change shows how many
        // downloads were queued.
        AtomicLong nextId = ReflectionHelpers.getStaticField(ShadowDownloads.class, "nextId");
        String url;
        // A backlog of 1 and no accept: the connection never gets a reply, so the download stays
        // pending until it is removed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            url = "http://127.0.0.1:" + silent.getLocalPort() + "/update.apk";
            long id = nextId.get();
            activity.updateLoader(url);
            // The second call comes while the first is still pending; the counter rising by
            // exactly 1 shows it queues nothing.
            activity.updateLoader(url);
            assertEquals(id + 1, nextId.get());
            // Removing the download by its id acts as a cancel; the poller must then clear
            // downloading.
            app.getSystemService(DownloadManager.class).remove(id);
            assertTrue(pollerEnds());
        }
        // The silent socket is closed by now, so this download fails; the cancel and the failure
        // together must give exactly one downloadError.
        activity.updateLoader(url);
        assertTrue(pollerEnds());
        assertEquals(1, NativeSide.calls("downloadError").size());
    }

    @Test
    public void installApkOffersOnlyAFileSignedLikeThisApp() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "update.apk");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        PackageManager pm = app.getPackageManager();
        // The app's own signature and the archive's differ, so installApk must refuse: one
        // downloadError and no activity started.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0c0d")};
        shadowOf(pm).setPackageArchiveInfo(file.getAbsolutePath(), archive);

        activity.installApk();
        assertEquals(1, NativeSide.calls("downloadError").size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        archive.signatures = new Signature[]{new Signature("0a0b")};
        activity.installApk();
        // With matching signatures the install is offered as ACTION_VIEW of the APK MIME type
        // through the com.BraveLia.provider authority, with read permission granted and content
        // equal to the three bytes written.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("com.BraveLia.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new byte[]{1, 2, 3}, read(view.getData()));
    }

    /** The device's media store, which answers a picked image's path. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryAsksPermissionPicksAndSendsThePath() {
        // Without the permission, showGallery's ask is recorded as an activity for result with
        // code 159.
        activity.showGallery();
        assertEquals(159, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A denial sends one imagePermissionDenied call with an empty string and starts no picker.
        activity.onRequestPermissionsResult(159, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(Collections.singletonList("")), NativeSide.calls("imagePermissionDenied"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A grant under the same code starts the picker with code 357.
        activity.onRequestPermissionsResult(159, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(357, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // With the permission already held, showGallery skips the ask and goes straight to
        // ACTION_PICK.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.showGallery();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(357, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        activity.onActivityResult(357, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/12")));
        // A file URI skips the query and its path is sent as is; the two paths must arrive in the
        // order the results came.
        activity.onActivityResult(357, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Pictures/a.png")));
        assertEquals(Arrays.asList(Collections.singletonList("/sdcard/DCIM/12.jpg"), Collections.singletonList("/sdcard/Pictures/a.png")),
                NativeSide.calls("sendImagePath"));
    }

    @Test
    public void sendLogsSharesTheLogFilesZipped() throws Exception {
        // With no log directory yet, nothing is shared.
        activity.sendLogs();
        assertNull(shadowOf(activity).getNextStartedActivity());

        File logs = new File(app.getFilesDir(), "log");
        logs.mkdirs();
        Files.write(new File(logs, "a.log").toPath(), "one".getBytes());
        Files.write(new File(logs, "b.log").toPath(), "two".getBytes());
        // Called twice in a row; the share checked must still hold each log exactly once.
        activity.sendLogs();
        activity.sendLogs();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the ACTION_SEND it wraps carries the zip as
        // EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        List<String> names = new ArrayList<>();
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                names.add(entry.getName());
        }
        // Sorted so the check does not depend on the order of entries in the zip.
        Collections.sort(names);
        assertEquals(Arrays.asList("a.log", "b.log"), names);
    }

    @Test
    public void appListSendsEveryAppOncePerCall() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.one";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.one";
        info.applicationInfo.nonLocalizedLabel = "One";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Counts every package the shadow package manager reports, not just the one added above.
        int count = app.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA).size();

        activity.getAppList();
        activity.getAppList();
        List<List<Object>> sizes = NativeSide.calls("sendPackageListSize");
        // sendPackageListSize comes once per app per call, as (index, total); with count 3 the
        // first call gives ("0","3"), ("1","3"), ("2","3"), and the second call repeats them.
        assertEquals(2 * count, sizes.size());
        assertEquals(Arrays.asList("0", String.valueOf(count)), sizes.get(0));
        assertEquals(Arrays.asList(String.valueOf(count - 1), String.valueOf(count)), sizes.get(count - 1));
        List<List<Object>> lists = NativeSide.calls("sendPackageList");
        // Both calls send the same string, so a second call does not add to the first list.
        assertEquals(lists.get(0), lists.get(1));
        String[] apps = ((String) lists.get(0).get(0)).split("\\|\\|");
        assertEquals(count, apps.length);
        // "com.example.one|One|" is exactly 20 characters, so a length over 20 shows more fields
        // follow the label.
        assertTrue(Arrays.stream(apps).anyMatch(app -> app.startsWith("com.example.one|One|") && app.length() > 20));
    }
}

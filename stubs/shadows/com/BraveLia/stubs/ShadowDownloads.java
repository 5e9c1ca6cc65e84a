// Stand-in for the system download service behind DownloadManager, the host's part: enqueue fetches
// the request's URL into its destination file on a thread of its own, query answers with that
// download's bytes so far, total size and status, and remove drops a download's row.
package com.BraveLia.stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

@Implements(DownloadManager.class)
public class ShadowDownloads {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, AtomicLongArray> downloads = new ConcurrentHashMap<>();

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        Uri uri = shadow.getUri();
        File destination = new File(shadow.getDestination().getPath());
        long id = nextId.getAndIncrement();
        // bytes so far, total size, status
        AtomicLongArray state = new AtomicLongArray(new long[]{0, -1, DownloadManager.STATUS_PENDING});
        downloads.put(id, state);
        new Thread(() -> {
            try {
                URLConnection connection = new URL(uri.toString()).openConnection();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    state.set(1, connection.getContentLengthLong());
                    state.set(2, DownloadManager.STATUS_RUNNING);
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; state.addAndGet(0, n))
                        out.write(buffer, 0, n);
                }
                state.set(2, DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                state.set(2, DownloadManager.STATUS_FAILED);
            }
        }).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_STATUS});
        // Callers filter by id, so each asked-for download is looked up directly.
        for (long id : ReflectionHelpers.<long[]>getField(query, "mIds")) {
            AtomicLongArray state = downloads.get(id);
            if (state != null)
                cursor.addRow(new Object[]{id, state.get(0), state.get(1), state.get(2)});
        }
        return cursor;
    }

    /** Cancelling a download, as from its notification, drops its row. */
    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids)
            if (downloads.remove(id) != null)
                removed++;
        return removed;
    }
}

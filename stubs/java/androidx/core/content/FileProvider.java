// Stand-in for androidx.core's FileProvider, which no registry here serves. It shares files under
// the app's files dir ("files") and external files dir ("external_files") as
// content://{authority}/{root}/{relative path}, and opens such a URI back to the same file.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String FILES = "files";
    private static final String EXTERNAL_FILES = "external_files";

    /**
     * This stub has only these two fixed roots, unlike androidx's FileProvider, which reads its
     * roots and their names from the provider's paths XML meta-data.
     */
    private static File root(Context context, String name) {
        return FILES.equals(name) ? context.getFilesDir()
                : EXTERNAL_FILES.equals(name) ? context.getExternalFilesDir(null) : null;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            for (String name : new String[]{FILES, EXTERNAL_FILES}) {
                File root = root(context, name);
                String rootPath = root == null ? null : root.getCanonicalPath() + "/";
                if (rootPath != null && path.startsWith(rootPath))
                    return new Uri.Builder().scheme("content").authority(authority)
                            .appendPath(name).appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/"))
                            .build();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        int slash = path.indexOf('/', 1);
        File root = slash < 0 ? null : root(getContext(), path.substring(1, slash));
        if (root == null)
            throw new FileNotFoundException("Unable to find configured root for " + uri);
        return new File(root, path.substring(slash + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null in this stub, whereas androidx's FileProvider answers with a cursor holding
        // the file's display name and size.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}

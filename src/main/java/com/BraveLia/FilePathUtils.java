package com.BraveLia;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a picked file's URI into its path on the device.
 */
public class FilePathUtils {
    private final Context context;

    public FilePathUtils(Context context) {
        this.context = context;
    }

    /**
     * The path of a file URI, the MediaStore DATA column of a content URI, or null when neither
     * gives one.
     */
    public String getPath(Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }
}

// Stand-in for the wallet app's ContentProvider (authority com.syvelia.wallet.wallets), another app
// that is not built here; the launcher and tests register it, as installing that app would. It
// serves /list (column "name") and /file/{name}, read-only, from the folder files/wallets.
package com.BraveLia.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class WalletProvider extends ContentProvider {
    public static final String AUTHORITY = "com.syvelia.wallet.wallets";

    /** The folder of wallet files. */
    public File folder() {
        return new File(getContext().getFilesDir(), "wallets");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/list".equals(uri.getPath()))
            return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        String[] names = folder().list();
        if (names != null)
            for (String name : names)
                cursor.addRow(new Object[]{name});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 2 || !"file".equals(uri.getPathSegments().get(0)))
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(folder(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}

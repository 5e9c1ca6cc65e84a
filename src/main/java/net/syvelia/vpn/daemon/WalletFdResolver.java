package net.syvelia.vpn.daemon;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads wallets from the Syvelia Wallet app via its ContentProvider.
 *
 * Provider authority: com.syvelia.wallet.wallets
 *
 * Two paths are used:
 *   /file/{name}  — returns a ParcelFileDescriptor for a wallet's file
 *   /list         — returns a cursor with all wallet names
 */
public final class WalletFdResolver {

    private static final String TAG = "WalletFdResolver";

    private static final String AUTHORITY = "com.syvelia.wallet.wallets";
    private static final Uri URI_LIST =
            Uri.parse("content://" + AUTHORITY + "/list");

    private WalletFdResolver() {}

    /**
     * Queries the wallet provider for all wallet names available on this device.
     *
     * @return list of wallet names, or null if the wallet app is not available / no permission
     */
    public static List<String> getWalletNames(Context context) {
        // Returns null when the provider cannot be reached and an empty list when it answers with
        // no wallets, so callers can tell the two cases apart.
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(URI_LIST, null, null, null, null);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to access wallet provider: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Wallet app not available: " + e.getMessage());
            return null;
        }

        if (cursor == null) {
            Log.w(TAG, "Wallet provider returned null cursor");
            return null;
        }

        List<String> names = new ArrayList<>();
        try {
            // Only the "name" column is read, and rows with null or empty names are skipped.
            int nameCol = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameCol);
                if (name != null && !name.isEmpty()) {
                    names.add(name);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }

        Log.d(TAG, "Found " + names.size() + " wallet(s) via ContentProvider");
        return names;
    }

    /**
     * Opens a file descriptor for the named wallet via the wallet ContentProvider.
     *
     * @param context    Android context
     * @param walletName wallet name
     * @return open fd, or -1 on error
     */
    public static int openWalletFd(Context context, String walletName) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + AUTHORITY + "/file/" + Uri.encode(walletName));
        ParcelFileDescriptor pfd;
        try {
            // The wallet file is opened read-only.
            pfd = resolver.openFileDescriptor(uri, "r");
        } catch (Exception e) {
            Log.e(TAG, "Cannot open wallet '" + walletName + "': " + e.getMessage());
            return -1;
        }
        if (pfd == null) {
            Log.e(TAG, "Wallet provider returned null PFD for '" + walletName + "'");
            return -1;
        }
        // The caller owns the returned descriptor and must close it, since once detached the
        // ParcelFileDescriptor no longer closes it. The value -1 signals failure because valid
        // descriptors are non-negative.
        int fd = pfd.detachFd();
        Log.d(TAG, "Opened wallet '" + walletName + "' fd=" + fd);
        return fd;
    }
}

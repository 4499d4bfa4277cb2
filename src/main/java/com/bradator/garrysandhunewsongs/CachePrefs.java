/*
 * Static checks that ask Android afresh on every call and cache nothing. isStorageAvailable feeds
 * isCacheEnabled, and that in turn gates isAutoDownloadEnabled together with the state of the
 * active network.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the offline cache can be used, asked of the device each time. The application context
 * is set by AudioCacheService.onCreate; without it only the external storage state is known.
 */
public final class CachePrefs {
    private static Context context;

    static void setContext(Context c) {
        // Storing the application context, not the given one, keeps this static field from holding
        // an Activity or Service past its lifetime.
        context = c.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    /**
     * True when external storage is mounted, or else the app's files dir can be written.
     */
    public static boolean isStorageAvailable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        // The files-dir fallback needs the context, so before setContext this returns false
        // whenever external storage is not mounted.
        return context != null && context.getFilesDir().canWrite();
    }

    /**
     * The cache is usable when there is storage for its files.
     */
    public static boolean isCacheEnabled() {
        return isStorageAvailable();
    }

    /**
     * Queued downloads start by themselves only on a connected network that is not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        if (context == null || !isCacheEnabled()) {
            return false;
        }
        final ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which is treated as no network.
        if (manager == null) {
            return false;
        }
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // All three must hold: a null info means no active network, and a connected but metered
        // link still gives false.
        return info != null && info.isConnected() && !manager.isActiveNetworkMetered();
    }
}

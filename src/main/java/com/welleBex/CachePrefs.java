package com.welleBex;

import android.os.Environment;

/**
 * Cache settings. The app has no settings screen, so both switches stay on unless code changes
 * them.
 */
public class CachePrefs {
    static boolean cacheEnabled = true;
    static boolean downloadEnabled = true;

    /**
     * Downloads go to external storage, so they need it mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isDownloadEnabled() {
        return downloadEnabled;
    }
}

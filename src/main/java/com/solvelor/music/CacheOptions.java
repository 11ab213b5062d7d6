package com.solvelor.music;

import android.os.Environment;

/**
 * The audio cache's settings, and whether its storage can be used.
 */
public final class CacheOptions {

    /** Whether downloaded tracks are kept in the cache. */
    private static final boolean CACHING_ENABLED = true;
    /** Whether tracks queued for download are downloaded without being asked. */
    private static final boolean AUTO_DOWNLOAD_ENABLED = false;

    private CacheOptions() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        return CACHING_ENABLED && isStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}

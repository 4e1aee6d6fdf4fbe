/*
 * Ties the cache and automatic downloads to the external storage state, checked anew on every
 * call, so both turn off as soon as the storage is unmounted.
 */
package com.SelnoRen.FullKicauLovebird;

import android.os.Environment;

/**
 * When tracks are kept in the download cache.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** The cache works only while external storage is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued tracks are downloaded whenever the cache works. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }
}

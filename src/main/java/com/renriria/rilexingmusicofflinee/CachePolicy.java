/*
 * Derives cache rules from external storage state: downloading and prefetching need writable
 * mounted storage, while using the cache also accepts a read-only mount.
 */
package com.renriria.rilexingmusicofflinee;

import android.os.Environment;

public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isPrefetchEnabled() {
        return canDownload();
    }
}

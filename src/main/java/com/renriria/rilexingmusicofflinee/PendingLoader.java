/*
 * Declares a callback that reports a keyed item's new cache state.
 */
package com.renriria.rilexingmusicofflinee;

public interface PendingLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }
}

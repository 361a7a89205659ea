/*
 * Holds one cached audio entry's file name, path, download flag, progress and state; empty()
 * returns a new entry with empty strings, NONE and zero progress.
 */
package com.renriria.rilexingmusicofflinee;

public class CacheItem {
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Listener counts, status, bitrate and song title parsed from a streaming server's statistics
 * page; empty() returns one shared instance with zero counts and an empty title.
 */
package com.renriria.rilexingmusicofflinee;

/**
 * A Shoutcast server's stream statistics (its 7.html page).
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

package com.renriria.rilexingmusicofflinee;

/**
 * A Shoutcast server's stream statistics (its 7.html page).
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

package com.renriria.rilexingmusicofflinee;

public interface TrackInfoListener {
    /** The tags of the track, null when they could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Fills the activity's track-info fields from a TrackInfo lookup for one audio item, then shows
 * dialog 2. Dialog 3 is removed first. The title and description always come from the item.
 * Artist, album and year come from the result, or become empty strings when it is null.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854362405f900512820de06b3c1Closure17 implements TrackInfoListener {
    
    final Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;
    
    final AudioItem item;
    
    Audioplayer157854362405f900512820de06b3c1Closure17(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blanked on this path, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(this.activity);
        // Called only after every track-info field and showingTrackInfo are assigned.
        this.activity.showDialog(2);
    }
}

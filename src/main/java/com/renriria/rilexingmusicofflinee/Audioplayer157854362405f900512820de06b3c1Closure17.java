package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854362405f900512820de06b3c1Closure17 implements InfoCallback {
    
    final Audioplayer_1578543624_05f9005128_20de06b3c1 activity;
    
    final AudioItem item;
    
    Audioplayer157854362405f900512820de06b3c1Closure17(Audioplayer_1578543624_05f9005128_20de06b3c1 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}

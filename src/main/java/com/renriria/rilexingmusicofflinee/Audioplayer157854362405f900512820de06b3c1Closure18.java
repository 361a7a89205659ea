package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854362405f900512820de06b3c1Closure18 implements Runnable {
    
    final Audioplayer_1578543624_05f9005128_20de06b3c1 activity;
    
    final AudioItem item;
    
    Audioplayer157854362405f900512820de06b3c1Closure18(Audioplayer_1578543624_05f9005128_20de06b3c1 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$5300(this.activity);
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}

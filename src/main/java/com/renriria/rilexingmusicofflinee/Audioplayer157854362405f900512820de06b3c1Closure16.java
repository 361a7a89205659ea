package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854362405f900512820de06b3c1Closure16 implements TrackFetcher.FetchListener {
    
    final Audioplayer_1578543624_05f9005128_20de06b3c1 activity;
    
    final AudioItem item;
    
    Audioplayer157854362405f900512820de06b3c1Closure16(Audioplayer_1578543624_05f9005128_20de06b3c1 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(FetchedTrack fetchedTrack) {
        Audioplayer_1578543624_05f9005128_20de06b3c1.access$3300(this.activity, this.item, fetchedTrack);
    }
    
    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.activity.fetchErrorMessage = str;
        }
    }
}

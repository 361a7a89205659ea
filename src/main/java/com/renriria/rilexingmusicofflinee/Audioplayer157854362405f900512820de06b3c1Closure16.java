/*
 * Passes the result of a stream track-info download back to the player activity. On success, the
 * stored item and the fetched track go to the activity's showTrackInfo. On an HTTP-status or
 * bad-HTML error, the failing URL is recorded in the activity's lastBadHtml.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854362405f900512820de06b3c1Closure16 implements StreamTrackInfoTask.DownloadListener {
    
    final Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;
    
    final AudioItem item;
    
    Audioplayer157854362405f900512820de06b3c1Closure16(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(ShoutcastInfo fetchedTrack) {
        Audioplayer_1578545889_6833c1f013_47ddc27d9b.showTrackInfo(this.activity, this.item, fetchedTrack);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Other error codes are ignored, so lastBadHtml keeps its previous value.
        if (errorCode == StreamTrackInfoTask.ERROR_HTTP_STATUS || errorCode == StreamTrackInfoTask.ERROR_BAD_HTML) {
            this.activity.lastBadHtml = url;
        }
    }
}

/*
 * Receives the outcome of a stream track-info lookup for one audio item: a result is handed on to
 * the activity's showTrackInfo, and certain failures leave the failing URL on the activity.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854544611ab2d00468819b411b2Closure16 implements StreamTrackInfoTask.DownloadListener {
   final AudioItem item;
   final Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;

   Audioplayer157854544611ab2d00468819b411b2Closure16(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Only HTTP-status and bad-HTML errors record the URL in lastBadHtml; any other error code
      // is ignored.
      if(errorCode == StreamTrackInfoTask.ERROR_HTTP_STATUS || errorCode == StreamTrackInfoTask.ERROR_BAD_HTML) {
         this.activity.lastBadHtml = url;
      }
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.showTrackInfo(this.activity, this.item, result);
   }
}

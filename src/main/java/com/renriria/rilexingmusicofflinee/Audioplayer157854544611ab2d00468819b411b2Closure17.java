/*
 * Fills the activity's track-info fields from looked-up metadata for one audio item and then opens
 * the track-info dialog, replacing dialog 3 with dialog 2.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854544611ab2d00468819b411b2Closure17 implements TrackInfoListener {
   final AudioItem item;
   final Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;

   Audioplayer157854544611ab2d00468819b411b2Closure17(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(this.activity);
      // Title and description always come from the item itself, not from the looked-up info.
      this.activity.trackInfoTitle = this.item.title;
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      // The task is cleared only after showingTrackInfo is set, just before the dialog is shown.
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(this.activity);
      this.activity.showDialog(2);
   }
}

/*
 * Opens the track-info dialog for one item using only its own title and description, with every
 * looked-up field blank.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854544611ab2d00468819b411b2Closure18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;

   Audioplayer157854544611ab2d00468819b411b2Closure18(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed and the pending lookup item and task are cleared before the fields are
      // reset, so no late lookup result follows.
      this.activity.removeDialog(3);
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(this.activity);
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}

package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854544611ab2d00468819b411b2Closure17 implements TrackInfoListener {
   final AudioItem item;
   final Audioplayer_1578545446_11ab2d0046_8819b411b2 activity;

   Audioplayer157854544611ab2d00468819b411b2Closure17(Audioplayer_1578545446_11ab2d0046_8819b411b2 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$5300(this.activity);
      this.activity.trackTitle = this.item.title;
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$5100(this.activity);
      this.activity.trackInfoShown = true;
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}

package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854544611ab2d00468819b411b2Closure18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1578545446_11ab2d0046_8819b411b2 activity;

   Audioplayer157854544611ab2d00468819b411b2Closure18(Audioplayer_1578545446_11ab2d0046_8819b411b2 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$5300(this.activity);
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackComment = "";
      this.activity.trackUrl = this.item.url;
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$5100(this.activity);
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}

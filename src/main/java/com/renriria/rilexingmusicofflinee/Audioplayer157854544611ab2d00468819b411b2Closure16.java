package com.renriria.rilexingmusicofflinee;

final class Audioplayer157854544611ab2d00468819b411b2Closure16 implements ItemFetcher.FetchListener {
   final AudioItem item;
   final Audioplayer_1578545446_11ab2d0046_8819b411b2 activity;

   Audioplayer157854544611ab2d00468819b411b2Closure16(Audioplayer_1578545446_11ab2d0046_8819b411b2 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.activity.errorMessage = message;
      }
   }

   @Override
   public final void onItemResult(ItemResult result) {
      Audioplayer_1578545446_11ab2d0046_8819b411b2.access$3300(this.activity, this.item, result);
   }
}

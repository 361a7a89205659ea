/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

final class Audioplayer157854544611ab2d00468819b411b2Closure19 implements Runnable {
   final Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;

   Audioplayer157854544611ab2d00468819b411b2Closure19(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using owner as the toast's Context.
 */
package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

final class Audioplayer1578545213653503160a9d8de6a7e0Closure19
  implements Runnable
{
  final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;

  Audioplayer1578545213653503160a9d8de6a7e0Closure19(Audioplayer_1578545889_6833c1f013_47ddc27d9b the_owner)
  {
    owner = the_owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Receives the outcome of a StreamTrackInfoTask for one audio item on behalf of the owning player.
 * A result is passed, with owner and item, to the player's static showTrackInfo. An error may
 * record the failing URL in owner.lastBadHtml.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer1578545213653503160a9d8de6a7e0Closure16
  implements StreamTrackInfoTask.DownloadListener
{
  final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
  final AudioItem item;

  Audioplayer1578545213653503160a9d8de6a7e0Closure16(Audioplayer_1578545889_6833c1f013_47ddc27d9b the_owner, AudioItem the_item)
  {
    owner = the_owner;
    item = the_item;
  }

  @Override
  public final void onResult(ShoutcastInfo results)
  {
    Audioplayer_1578545889_6833c1f013_47ddc27d9b.showTrackInfo(owner, item, results);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only HTTP-status and bad-HTML errors store the URL; every other error code is ignored.
    if ((errorCode == StreamTrackInfoTask.ERROR_HTTP_STATUS) || (errorCode == StreamTrackInfoTask.ERROR_BAD_HTML))
    {
      owner.lastBadHtml = url;
      return;
    }
  }
}

/*
 * Fills the owner's track-info fields for one audio item when track info arrives, then shows
 * dialog 2. It removes dialog 3 and clears the previous item. It then takes title and description
 * from the item and artist, album and year from the result. Finally it resets scrolling, sets
 * showingTrackInfo and calls clearTrackInfoTask before showDialog(2).
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer1578545213653503160a9d8de6a7e0Closure17
  implements TrackInfoListener
{
  final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
  final AudioItem item;

  Audioplayer1578545213653503160a9d8de6a7e0Closure17(Audioplayer_1578545889_6833c1f013_47ddc27d9b the_owner, AudioItem the_item)
  {
    owner = the_owner;
    item = the_item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(owner);
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The Shoutcast field is blank on both branches.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(owner);
    owner.showDialog(2);
  }
}

package com.renriria.rilexingmusicofflinee;

final class Audioplayer1578545213653503160a9d8de6a7e0Closure17
  implements InfoCallback
{
  final Audioplayer_1578545213_653503160a_9d8de6a7e0 owner;
  final AudioItem item;

  Audioplayer1578545213653503160a9d8de6a7e0Closure17(Audioplayer_1578545213_653503160a_9d8de6a7e0 the_owner, AudioItem the_item)
  {
    owner = the_owner;
    item = the_item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audioplayer_1578545213_653503160a_9d8de6a7e0.access$5300(owner);
    owner.infoTitle = item.title;
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1578545213_653503160a_9d8de6a7e0.access$5100(owner);
    owner.infoAvailable = true;
    Audioplayer_1578545213_653503160a_9d8de6a7e0.access$5500(owner);
    owner.showDialog(2);
  }
}

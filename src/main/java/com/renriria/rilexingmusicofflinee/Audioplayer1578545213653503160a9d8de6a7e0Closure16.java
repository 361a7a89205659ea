package com.renriria.rilexingmusicofflinee;

final class Audioplayer1578545213653503160a9d8de6a7e0Closure16
  implements InfoFetcher.FetchListener
{
  final Audioplayer_1578545213_653503160a_9d8de6a7e0 owner;
  final AudioItem item;

  Audioplayer1578545213653503160a9d8de6a7e0Closure16(Audioplayer_1578545213_653503160a_9d8de6a7e0 the_owner, AudioItem the_item)
  {
    owner = the_owner;
    item = the_item;
  }

  @Override
  public final void onResult(ItemResult results)
  {
    Audioplayer_1578545213_653503160a_9d8de6a7e0.access$3300(owner, item, results);
  }

  @Override
  public final void onStatus(String description, int statusCode)
  {
    if ((statusCode == -3) || (statusCode == -1))
    {
      owner.fetchMessage = description;
      return;
    }
  }
}

/*
 * Fills the outer player's track-info fields for one item from a TrackInfo lookup, flags the info
 * as showing and opens dialog 2. The old info item and the pending task are both cleared before
 * the new dialog opens.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer1578546188Ce8795a97147822ec62cClosure17 implements TrackInfoListener
{
	final Audioplayer_1578546188_ce8795a971_47822ec62c outer;
	final AudioItem item;

	Audioplayer1578546188Ce8795a97147822ec62cClosure17(Audioplayer_1578546188_ce8795a971_47822ec62c outer, AudioItem item)
		{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// dismiss the fetching dialog
		outer.removeDialog(3);

		Audioplayer_1578546188_ce8795a971_47822ec62c.clearTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still opens the info view, with artist, album and year set to empty
		// strings instead of being left as they were.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always emptied on this path, since an item's info carries no
		// shoutcast data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        Audioplayer_1578546188_ce8795a971_47822ec62c.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
        Audioplayer_1578546188_ce8795a971_47822ec62c.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}

/*
 * Receives a track-info lookup for one item, copies it into the player's track-info fields, then
 * marks track info as showing and opens its dialog.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785463769ca0cbfdab754939e7baClosure17 implements TrackInfoListener {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b player;
	final AudioItem item;

	Audioplayer15785463769ca0cbfdab754939e7baClosure17(final Audioplayer_1578545889_6833c1f013_47ddc27d9b player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		player.removeDialog(3);

		Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(player);

		player.trackInfoTitle = item.title;

		// A null result still sets artist, album and year to empty strings, so values from an
		// earlier item never remain in these fields.
		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;

		Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(player);

		player.showingTrackInfo = true;

		Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(player);

		player.showDialog(2);
	}
}

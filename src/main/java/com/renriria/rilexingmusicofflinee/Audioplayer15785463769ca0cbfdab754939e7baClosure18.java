/*
 * Runnable that closes dialog 3 on the given player, clears its track-info item and task, fills
 * the track-info fields from one AudioItem's title and description, resets scrolling, marks track
 * info as showing, then opens dialog 2.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785463769ca0cbfdab754939e7baClosure18 implements Runnable {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b player;
	final AudioItem item;

	Audioplayer15785463769ca0cbfdab754939e7baClosure18(final Audioplayer_1578545889_6833c1f013_47ddc27d9b player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(player);

		Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(player);

		player.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings here, so no values from a
		// previous track remain.
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;

		Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(player);

		player.showingTrackInfo = true;

		player.showDialog(2);
	}
}

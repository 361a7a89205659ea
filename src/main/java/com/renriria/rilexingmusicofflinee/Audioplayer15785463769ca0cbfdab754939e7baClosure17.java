package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785463769ca0cbfdab754939e7baClosure17 implements TrackInfoListener {
	final Audioplayer_1578546376_9ca0cbfdab_754939e7ba player;
	final AudioItem item;

	Audioplayer15785463769ca0cbfdab754939e7baClosure17(final Audioplayer_1578546376_9ca0cbfdab_754939e7ba player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		player.removeDialog(3);

		Audioplayer_1578546376_9ca0cbfdab_754939e7ba.access$5300(player);

		player.trackTitle = item.title;

		if (trackInfo != null) {
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
			player.trackGenre = trackInfo.genre;
		}
		else {
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackGenre = "";
		}

		player.trackComment = "";
		player.trackDescription = item.description;

		Audioplayer_1578546376_9ca0cbfdab_754939e7ba.access$5100(player);

		player.trackInfoShown = true;

		Audioplayer_1578546376_9ca0cbfdab_754939e7ba.access$5500(player);

		player.showDialog(2);
	}
}

package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785463769ca0cbfdab754939e7baClosure18 implements Runnable {
	final Audioplayer_1578546376_9ca0cbfdab_754939e7ba player;
	final AudioItem item;

	Audioplayer15785463769ca0cbfdab754939e7baClosure18(final Audioplayer_1578546376_9ca0cbfdab_754939e7ba player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		Audioplayer_1578546376_9ca0cbfdab_754939e7ba.access$5300(player);

		Audioplayer_1578546376_9ca0cbfdab_754939e7ba.access$5500(player);

		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackGenre = "";
		player.trackComment = "";
		player.trackDescription = item.description;

		Audioplayer_1578546376_9ca0cbfdab_754939e7ba.access$5100(player);

		player.trackInfoShown = true;

		player.showDialog(2);
	}
}

/*
 * Bridges a stream track-info lookup back to the player: a result is handed to the player's static
 * showTrackInfo along with the requested item.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785463769ca0cbfdab754939e7baClosure16 implements StreamTrackInfoTask.DownloadListener {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b player;
	final AudioItem item;

	Audioplayer15785463769ca0cbfdab754939e7baClosure16(final Audioplayer_1578545889_6833c1f013_47ddc27d9b player,
			final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo track) {
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.showTrackInfo(player, item, track);
	}

	@Override
	public final void onError(final String lastUrl, final int reason) {
		// Only HTTP-status and bad-HTML failures record the URL; other error reasons are dropped.
		if (reason == StreamTrackInfoTask.ERROR_HTTP_STATUS || reason == StreamTrackInfoTask.ERROR_BAD_HTML) {
			player.lastBadHtml = lastUrl;
		}
	}
}

/*
 * Runnable that closes dialog 3 on the player and shows a long toast saying track info could not
 * be fetched, using the player as the toast's context.
 */
package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

final class Audioplayer15785463769ca0cbfdab754939e7baClosure19 implements Runnable {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b player;

	Audioplayer15785463769ca0cbfdab754939e7baClosure19(final Audioplayer_1578545889_6833c1f013_47ddc27d9b player) {
		this.player = player;
	}

	@Override
	public final void run() {
		player.removeDialog(3);

		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

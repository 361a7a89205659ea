/*
 * Runnable that closes dialog 3 on the held player and then shows a long toast saying track info
 * could not be fetched.
 */
package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

final class Audioplayer1578546188Ce8795a97147822ec62cClosure19 implements Runnable
{
	/**
	 * Player that run acts on; it also serves as the context for the toast.
	 */
	final Audioplayer_1578546188_ce8795a971_47822ec62c outer;

	Audioplayer1578546188Ce8795a97147822ec62cClosure19(Audioplayer_1578546188_ce8795a971_47822ec62c outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// dismiss the fetching dialog
		outer.removeDialog(3);

		// show a toast that failed
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes the owner's dialog 3, then shows a long toast saying track info could not
 * be retrieved.
 */
package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

final class Audioplayer15785458896833c1f01347ddc27d9bClosure19 implements Runnable {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
	
	Audioplayer15785458896833c1f01347ddc27d9bClosure19(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// The owner doubles as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

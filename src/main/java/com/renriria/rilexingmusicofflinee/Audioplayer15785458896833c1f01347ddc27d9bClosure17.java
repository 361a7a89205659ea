/*
 * Fills the owner's track info fields for one captured item when a TrackInfoListener answers,
 * closing dialog 3 first and opening dialog 2 last. Title and description always come from the
 * item, and the shoutcast field is always cleared. Artist, album and year come from the TrackInfo.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785458896833c1f01347ddc27d9bClosure17 implements TrackInfoListener {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
	final AudioItem item;
	
	Audioplayer15785458896833c1f01347ddc27d9bClosure17(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(owner);
		
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with the three tag fields left blank instead
			// of stale values from an earlier item.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoTask(owner);
		
		owner.showDialog(2); 
	}
}

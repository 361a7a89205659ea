package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785458896833c1f01347ddc27d9bClosure18 implements Runnable {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
	final AudioItem i;
	
	Audioplayer15785458896833c1f01347ddc27d9bClosure18(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner, AudioItem i) {
		this.owner = owner;
		this.i = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.access$5300(owner);
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.access$5500(owner);
		
		owner.trackInfoTitle = i.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = i.description;
		
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.access$5100(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2); 
	}
}

/*
 * Passes a stream track-info download result for one captured item to the owning player's static
 * showTrackInfo. Failures are dropped except the two codes below, which store the URL in the
 * owner's lastBadHtml field.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer15785458896833c1f01347ddc27d9bClosure16 implements StreamTrackInfoTask.DownloadListener {
	final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
	final AudioItem item;
	
	Audioplayer15785458896833c1f01347ddc27d9bClosure16(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		Audioplayer_1578545889_6833c1f013_47ddc27d9b.showTrackInfo(owner, item, info);
	}
	
	@Override
	public final void onError(String urlStr, int errorCode) {
		// Only these two error codes record the failing URL
		if (errorCode == StreamTrackInfoTask.ERROR_HTTP_STATUS ||
			errorCode == StreamTrackInfoTask.ERROR_BAD_HTML) {
			
			owner.lastBadHtml = urlStr;
		}
	}
}

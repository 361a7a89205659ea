/*
 * Passes the outcome of a StreamTrackInfoTask back to the outer player for one captured item. A
 * result goes to the outer class's showTrackInfo together with that item, and an error may store
 * its URL in the outer player's lastBadHtml.
 */
package com.renriria.rilexingmusicofflinee;

final class Audioplayer1578546188Ce8795a97147822ec62cClosure16 implements StreamTrackInfoTask.DownloadListener
{
	final Audioplayer_1578546188_ce8795a971_47822ec62c outer;

	final AudioItem item;

	Audioplayer1578546188Ce8795a97147822ec62cClosure16(Audioplayer_1578546188_ce8795a971_47822ec62c outer, AudioItem item)
		{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
        Audioplayer_1578546188_ce8795a971_47822ec62c.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// only these two error codes record the failing URL
		if (errorCode == StreamTrackInfoTask.ERROR_HTTP_STATUS
				|| errorCode == StreamTrackInfoTask.ERROR_BAD_HTML)
		{
			outer.lastBadHtml = url;
		}
	}
}

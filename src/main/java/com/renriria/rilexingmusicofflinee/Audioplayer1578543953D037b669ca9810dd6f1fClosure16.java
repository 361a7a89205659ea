/*
 * Bridges a stream track-info download to the owner: a successful result goes, with the item, to
 * the owner's static showTrackInfo, and on failure only HTTP-status and bad-HTML errors are
 * recorded by storing the failing URL in owner.lastBadHtml.
 */
package com.renriria.rilexingmusicofflinee;

    /**
    * Callback for stream track info download given an <code>AudioItem</code>.
    */
    final class Audioplayer1578543953D037b669ca9810dd6f1fClosure16 implements StreamTrackInfoTask.DownloadListener 
    {
        
        final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
        final AudioItem item;
        

    
        Audioplayer1578543953D037b669ca9810dd6f1fClosure16(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner,
                AudioItem itm)
        {
            this.owner = owner;
            item = itm;
        }
        

    
        @Override
        public final void onResult(ShoutcastInfo result)
        {
            Audioplayer_1578545889_6833c1f013_47ddc27d9b.showTrackInfo(owner, item, result);
        }
        
        
        
        @Override
        public final void onError(String url, int errorCode)
        {
            // Any other error code leaves lastBadHtml unchanged, so it keeps the URL of the most
            // recent HTTP-status or bad-HTML failure.
            if ( (errorCode == StreamTrackInfoTask.ERROR_HTTP_STATUS) ||
                 (errorCode == StreamTrackInfoTask.ERROR_BAD_HTML) )
            {
                owner.lastBadHtml = url;
            }
        }
        
        
    
    }

package com.renriria.rilexingmusicofflinee;

    /**
    * Callback for stream track info download given an <code>AudioItem</code>.
    */
    final class Audioplayer1578543953D037b669ca9810dd6f1fClosure16 implements StreamTrackInfoTask.DownloadListener 
    {
        
        final Audioplayer_1578543953_d037b669ca_9810dd6f1f owner;
        final AudioItem item;
        

    
        Audioplayer1578543953D037b669ca9810dd6f1fClosure16(Audioplayer_1578543953_d037b669ca_9810dd6f1f owner,
                AudioItem itm)
        {
            this.owner = owner;
            item = itm;
        }
        

    
        @Override
        public final void onTrackInfoDownloaded(TrackInfo2 result)
        {
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$3300(owner, item, result);
        }
        
        
        
        @Override
        public final void onDownloadFailed(String url, int errorCode)
        {
            if ( (errorCode == -3) ||
                 (errorCode == -1) )
            {
                owner.failedUrl = url;
            }
        }
        
        
    
    }

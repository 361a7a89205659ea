package com.renriria.rilexingmusicofflinee;

    /**
    * Callback for track info given an <code>AudioItem</code>.
    */
    final class Audioplayer1578543953D037b669ca9810dd6f1fClosure17 implements TrackInfoListener 
    {
        
        final Audioplayer_1578543953_d037b669ca_9810dd6f1f owner;
        final AudioItem item;

        
        
        Audioplayer1578543953D037b669ca9810dd6f1fClosure17(Audioplayer_1578543953_d037b669ca_9810dd6f1f owner,
                AudioItem itm)
        {
            this.owner = owner;
            item = itm;
        }
        
        
        
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is the progress dialog, dialog 2 shows the track info
            owner.removeDialog(3);
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$5300(owner);
            
            owner.infoTitle = item.title;
            if (trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            }
            else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoLocation = item.location;
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$5100(owner);
            owner.trackInfoReady = true;
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$5500(owner);
            owner.showDialog(2);
        }
        

    
    }

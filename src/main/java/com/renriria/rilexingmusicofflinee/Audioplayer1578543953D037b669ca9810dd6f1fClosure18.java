package com.renriria.rilexingmusicofflinee;

    /**
    * Show track info runnable for <code>AudioItem</code>.
    */
    final class Audioplayer1578543953D037b669ca9810dd6f1fClosure18 implements Runnable 
    {
    
        final Audioplayer_1578543953_d037b669ca_9810dd6f1f owner;
        final AudioItem item;
        
        
        
        Audioplayer1578543953D037b669ca9810dd6f1fClosure18(Audioplayer_1578543953_d037b669ca_9810dd6f1f owner,
                AudioItem itm)
        {
            this.owner = owner;
            item = itm;
        }

        
        
        @Override
        public final void run()
        {
            // Dialog 3 is the progress dialog, dialog 2 shows the track info
            owner.removeDialog(3);
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$5300(owner);
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$5500(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoLocation = item.location;
            Audioplayer_1578543953_d037b669ca_9810dd6f1f.access$5100(owner);
            owner.trackInfoReady = true;
            owner.showDialog(2);
        }
    
    }

/*
 * Fills the owner's track-info fields from a looked-up TrackInfo and opens the track-info dialog.
 * The title and description always come from the item, and the shoutcast field is always cleared.
 * The owner's pending task is cleared and showingTrackInfo is set before showDialog(2) is called,
 * so every field is already written when the dialog opens.
 */
package com.renriria.rilexingmusicofflinee;

    /**
    * Callback for track info given an <code>AudioItem</code>.
    */
    final class Audioplayer1578543953D037b669ca9810dd6f1fClosure17 implements TrackInfoListener 
    {
        
        final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
        final AudioItem item;

        
        
        Audioplayer1578543953D037b669ca9810dd6f1fClosure17(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner,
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
            Audioplayer_1578545889_6833c1f013_47ddc27d9b.clearTrackInfoItem(owner);
            
            owner.trackInfoTitle = item.title;
            // A null trackInfo still shows the dialog, with artist, album and year set to empty
            // strings rather than left from an earlier display.
            if (trackInfo != null)
            {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else
            {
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

/*
 * Runnable that, when run, removes dialog 3 from its owner and then shows a long toast reporting
 * that the track info could not be fetched.
 */
package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

    /**
    * Reports that the track info could not be fetched.
    */
    final class Audioplayer1578543953D037b669ca9810dd6f1fClosure19 implements Runnable 
    {
    
        /**
         * The owner whose dialog is removed; it also serves as the toast's context.
         */
        final Audioplayer_1578545889_6833c1f013_47ddc27d9b owner;
    
        Audioplayer1578543953D037b669ca9810dd6f1fClosure19(Audioplayer_1578545889_6833c1f013_47ddc27d9b owner)
        {
            this.owner = owner;
        }
        
        
    
        @Override
        public final void run()
        {
            // Dialog 3 is the progress dialog
            owner.removeDialog(3);
            Toast.makeText(
                owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        
    
    }

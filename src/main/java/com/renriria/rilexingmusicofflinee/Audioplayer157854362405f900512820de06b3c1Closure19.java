package com.renriria.rilexingmusicofflinee;

import android.widget.Toast;

final class Audioplayer157854362405f900512820de06b3c1Closure19 implements Runnable {
    
    final Audioplayer_1578543624_05f9005128_20de06b3c1 activity;
    
    Audioplayer157854362405f900512820de06b3c1Closure19(Audioplayer_1578543624_05f9005128_20de06b3c1 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}

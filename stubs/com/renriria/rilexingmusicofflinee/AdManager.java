// Stand-in for the ad service: the app's ad network is not part of this project.
// Banners are not loaded (the ad layout stays empty) and there is nothing to refresh.
package com.renriria.rilexingmusicofflinee;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}

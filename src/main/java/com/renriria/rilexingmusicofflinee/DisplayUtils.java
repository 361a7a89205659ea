/*
 * Reads the default display's metrics through the window manager. getWindowMetrics returns null
 * when the service or display is unavailable, and the public helpers turn that into false or a
 * height of 0.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    private static DisplayMetrics getWindowMetrics(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null || windowManager.getDefaultDisplay() == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static boolean hasWindowSize(Context context) {
        DisplayMetrics metrics = getWindowMetrics(context);
        // Both sides must be positive, so a display reporting 0 by 0 counts as having no size.
        return metrics != null && metrics.widthPixels > 0 && metrics.heightPixels > 0;
    }

    public static int getWindowHeight(Context context) {
        DisplayMetrics metrics = getWindowMetrics(context);
        return metrics != null ? metrics.heightPixels : 0;
    }
}

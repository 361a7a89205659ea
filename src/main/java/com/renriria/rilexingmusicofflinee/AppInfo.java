package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.ContextThemeWrapper;

public final class AppInfo {

    private AppInfo() {
    }

    /** The theme declared for the application in the manifest. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application's label, read with the given theme. */
    public static String getAppName(Context context, int themeId) {
        ApplicationInfo info = context.getApplicationInfo();
        Context themed = themeId != 0 ? new ContextThemeWrapper(context, themeId) : context;
        if (info.labelRes != 0) {
            return themed.getString(info.labelRes);
        }
        return info.nonLocalizedLabel != null ? info.nonLocalizedLabel.toString() : "";
    }
}

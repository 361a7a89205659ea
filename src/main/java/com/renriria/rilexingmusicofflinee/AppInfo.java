package com.renriria.rilexingmusicofflinee;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /** The theme declared for the application in the manifest. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The application's label. */
    public static String getAppName(Context context, int themeId) {
        return context.getString(context.getApplicationInfo().labelRes);
    }
}

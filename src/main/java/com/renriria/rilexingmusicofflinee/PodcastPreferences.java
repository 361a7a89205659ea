/*
 * Reads the stored playback type from a private preferences file, falling back to STREAM when
 * nothing is stored; a stored name matching no constant makes valueOf throw
 * IllegalArgumentException.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.renriria.rilexingmusicofflinee.PodcastPreferences";
    private static final String PLAYBACK_TYPE_KEY = "PLAYBACK_TYPE";

    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return PlaybackType.valueOf(preferences.getString(PLAYBACK_TYPE_KEY, PlaybackType.STREAM.name()));
    }
}

/*
 * Reads a track's artist, album and year tags from a URL in the background and passes them to the
 * listener on the main thread.
 */
package com.renriria.rilexingmusicofflinee;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only the first argument is used, and it is sent with an empty header map.
        final String url = params[0];
        return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // The result is null when the tags could not be read.
        listener.onTrackInfo(result);
    }
}

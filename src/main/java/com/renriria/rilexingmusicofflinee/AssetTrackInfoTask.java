/*
 * Reads the tags of a bundled asset off the main thread and hands the result to the listener once
 * done. The asset's descriptor is closed whether or not readTags succeeds.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        try {
            // Offset and length are passed because an asset descriptor covers only a slice of a
            // larger file.
            return readTags(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        listener.onTrackInfo(result);
    }
}

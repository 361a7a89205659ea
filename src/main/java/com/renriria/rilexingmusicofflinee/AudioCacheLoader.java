/*
 * Loads a saved cache map from the app's private file named in the intent and registers it with
 * the cache service under that name. It reports the outcome by local broadcast as LOADED,
 * FILE_NOT_FOUND or ERROR. The filename and the merge-and-delete flag are echoed back so the
 * receiver can match the reply to its request; the flag itself is not acted on here.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.MERGE_AND_DELETE", false);
        // A null or empty filename returns without any broadcast, so a caller waiting for a reply
        // gets none.
        if (file == null || file.length() == 0) {
            return;
        }
        String action;
        try {
            final AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(file), AudioCacheService.defaultCacheSize());
            AudioCacheService.putCacheMap(file, map);
            action = "com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", file);
        broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

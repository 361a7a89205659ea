/*
 * Handles only the SET_DOWNLOADED action: marks one key as downloaded at a given path in the named
 * cache map, saves the map and sends a local broadcast. It uses the registered map if there is
 * one; otherwise it loads the map from disk or starts an empty one. A map loaded or created here
 * is saved but not registered with the cache service. On success the broadcast becomes SAVED and
 * carries the path and the autoplay extras; otherwise it stays ERROR. Both carry the key.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.renriria.rilexingmusicofflinee.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.syncNotification(this));
        final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.KEY");
        final String path = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.PATH");
        final File cacheFile = getFileStreamPath(file);
        final Intent broadcast = new Intent("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = cacheFile.exists()
                        ? AudioCacheMap.load(cacheFile, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Each of the three updates takes the map's lock on its own, so another thread may see
            // the path set before the entry is marked downloaded. setStatus also notifies the
            // map's status listener when one is set.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(cacheFile);
            // The action and extras are set only after save returns, so any failure leaves a bare
            // ERROR broadcast with only the key.
            broadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.PATH", path);
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra, which the generic return type of
            // getParcelableExtra would otherwise leave ambiguous.
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT",
                    (Parcelable) intent.getParcelableExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT"));
        } catch (IOException | IllegalArgumentException ignored) {
        }
        stopForeground(true);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

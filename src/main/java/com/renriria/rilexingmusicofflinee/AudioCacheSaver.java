/*
 * Writes the cache map registered under the given file name to the app's private file of that
 * name. While it works, the service runs in the foreground with an ongoing sync notification. It
 * then reports SAVED or ERROR by local broadcast carrying the file name. syncNotification is
 * shared with the updater service, which shows it under its own id.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache services show while they write a cache file. */
    static Notification syncNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(NOTIFICATION_ID, syncNotification(this));
        final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
        // The action starts as ERROR and becomes SAVED only after save returns, so a missing map
        // and a failed write both report ERROR.
        String action = "com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.ERROR";
        final AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map != null) {
            try {
                map.save(getFileStreamPath(file));
                action = "com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignored) {
            }
        }
        // The notification is removed before the broadcast on every path, whether the save
        // succeeded or not.
        stopForeground(true);
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

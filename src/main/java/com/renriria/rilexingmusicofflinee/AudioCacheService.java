/*
 * Tracks downloaded audio files in an in-memory AudioCacheMap keyed by source URI, and runs
 * downloads, cache saves and cache loads as separate services started by intent. Results come back
 * as local broadcasts to four inner receivers, registered in onCreate and unregistered in
 * onDestroy. These receivers update the active map, the pending-download set and the
 * activeDownloads counter that keeps the service in the foreground. They then re-publish outcomes
 * as AudioCache broadcasts for the rest of the app. The static cacheMaps registry passes maps
 * between the service and the saver and loader by file name. Changes are tracked by comparing
 * lastRequestTime against lastSaveTime.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements PendingLoader {
    /**
     * Used by the field initializer, onCreate and switchCache, so every map this service builds
     * starts with the same capacity argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts download jobs holding the shared foreground notification. It goes up once per started
     * job and down when a job finishes, is cancelled or fails. It is clamped at zero, and reaching
     * zero saves pending changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Assigned in onCreate; every receiver registration and every broadcast helper goes through
     * it, so those paths need onCreate to have run.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Name of the cache file the saver is currently writing, or "" when idle. startSaver refuses a
     * second save under the same name while it is set, and the saver receiver clears it on SAVED,
     * CANCELLED or ERROR for that name.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the loader is currently reading, or "". startLoader skips a request
     * equal to it, and the loader receiver clears it when that load ends.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When non-empty after a save ends, the saver receiver starts a load of this name and clears
     * it. startLoader and the LOADED handler also clear it when the same name gets loaded.
     */
    private String queuedFile = "";
    /**
     * URIs handed to the downloader whose result has not yet been handled. The set is created
     * lazily and reset to null whenever it empties, so readers go through isPending, which
     * tolerates null. download returns early for a URI already in here.
     */
    private Set<String> pendingDownloads;
    /**
     * Set only when the saver confirms a save of the file it was asked to write. Both stamps start
     * at 0, so hasChanges is false until some status change or load happens.
     */
    private long lastSaveTime;
    /**
     * Bumped by statusListener and after each completed load. If it is 1300 and the last save
     * stamp is 1200, hasChanges reports true.
     */
    private long lastRequestTime;
    /**
     * Name of the cache file the active map belongs to, or "" before setCurrentFile is first
     * called. It is the default target for SAVE_CACHE and LOAD_CACHE. It is also sent with each
     * download so the result can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * Attached to every map that becomes the active cache. A successful delete becomes a DELETED
     * broadcast, and a failure becomes an ERROR broadcast carrying the formatted message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction so the getters work even before onCreate. onCreate replaces it only
     * when it is null or the AudioCacheMap.EMPTY instance, and onDestroy sets it to null, which is
     * why the public accessors check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * When non-null, receives each status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private PendingLoader.StatusListener externalListener;
    /**
     * Attached as the statusListener of each map that becomes active. Stamping lastRequestTime
     * first is what makes hasChanges true, so saveIfChanged and ONLY_IF_CHANGED saves pick up the
     * change.
     */
    private PendingLoader.StatusListener statusListener = (key, newStatus) -> {
        lastRequestTime = System.currentTimeMillis();
        broadcastStatusChange(key, newStatus);
        if (externalListener != null) {
            externalListener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences, the
     * same key loadAndMerge reads before merging. A name flagged here is never merge-loaded again.
     * Null or empty names are ignored, and apply() writes the preference asynchronously.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Process-wide map from cache file name to AudioCacheMap. startSaver registers a map here
     * before the saver starts, so the map can be found under the FILENAME extra. switchCache
     * reuses an already-registered map instead of loading it again.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * ConcurrentHashMap accepts neither null keys nor null values, so a null map is turned into a
     * removal and empty or null names are ignored. The registry itself is created on the first
     * put.
     */
    public static void putCacheMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getCacheMap(String name) {
        return (name != null && name.length() > 0 && cacheMaps != null) ? cacheMaps.get(name) : null;
    }

    /**
     * The set is rebuilt here because the receivers reset it to null once it empties. Adding a URI
     * that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification must name an existing channel. The "audio_cache" channel
        // created here is what getNotificationBuilder uses, set to low importance, no badge,
        // lights or vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Default audio cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attaching the listener here lets status changes on the initial map drive STATUS_CHANGE
        // broadcasts and change tracking.
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // Routes the five FileDownloader result actions to FileDownloaderReceiver. An intent's
            // categories must all appear in the filter, so CATEGORY_DEFAULT is added to match the
            // senders.
            final IntentFilter filter = new IntentFilter("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Resetting the guard at registration means no stale name can block the first
                // save.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may outlive the service inside cacheMaps. Detaching both listeners stops it from
        // calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves the active map under the given name, subject to the checks in startSaver.
     */
    private void saveCache(String file) {
        startSaver(file, cache);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered in cacheMaps under the same name placed in the FILENAME extra before the saver
     * starts. ContextCompat uses startForegroundService from API 26 and plain startService below
     * it.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, cache);
            saverIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Every download shares the same notification id, so repeated calls only replace the one
     * notification, while the counter records how many jobs must finish before stopForeground
     * runs.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * One builder is created lazily and reused, so PROGRESS updates change text and progress on
     * the same ongoing notification. setOnlyAlertOnce keeps those updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every broadcast this class sends carries CATEGORY_DEFAULT, so any listener's IntentFilter
     * must also include that category to match.
     */
    final void broadcastCancelled(String file) {
        final Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", file);
        localBroadcast.sendBroadcast(cancelledBroadcast);
    }

    final void broadcastLoaded(String file) {
        final Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", file);
        localBroadcast.sendBroadcast(loadedBroadcast);
    }

    /**
     * The FILE extra carries the cache key the error belongs to, and ERROR_MESSAGE the readable
     * text.
     */
    final void broadcastError(String key, String message) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE", message);
        errorBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILE", key);
        localBroadcast.sendBroadcast(errorBroadcast);
    }

    /**
     * Used when no specific item or message applies: FILE is "" and no ERROR_MESSAGE extra is set.
     */
    final void broadcastError() {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILE", "");
        localBroadcast.sendBroadcast(errorBroadcast);
    }

    /**
     * The state is sent as its enum name, so a receiver turns it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState newStatus) {
        final Intent statusBroadcast = new Intent();
        statusBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.STATUS_CHANGE");
        statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        statusBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.STATUS", newStatus.name());
        statusBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILE", key);
        localBroadcast.sendBroadcast(statusBroadcast);
    }

    /**
     * FROM_URI holds the cache key and TO_PATH the file that was removed.
     */
    final void broadcastDeleted(String key, String filePath) {
        final Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", key);
        deletedBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(deletedBroadcast);
    }

    /**
     * Sent once a download result has been applied, either from the downloader receiver or from
     * the updater receiver.
     */
    final void broadcastDownloaded(String key, String filePath) {
        final Intent downloadBroadcast = new Intent();
        downloadBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.DOWNLOADED");
        downloadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", key);
        downloadBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(downloadBroadcast);
    }

    /**
     * Tells listeners that no download was started because the file is already on disk at TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        final Intent cacheBroadcast = new Intent();
        cacheBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cacheBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", key);
        cacheBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(cacheBroadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.renriria.rilexingmusicofflinee.AudioCache.action.START")) {

        } else if (action.equals("com.renriria.rilexingmusicofflinee.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile: with currentFile "a.cache"
            // the save targets "a.cache". If both are empty, startSaver rejects the empty name and
            // nothing happens.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load has
            // been recorded since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.renriria.rilexingmusicofflinee.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoader(file);
        } else if (action.equals("com.renriria.rilexingmusicofflinee.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.renriria.rilexingmusicofflinee.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE from the intent becomes the force flag, which skips the already-downloaded
            // check.
            download(intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI"),
                    intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.renriria.rilexingmusicofflinee.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Compares millisecond stamps: a change recorded at 1300 after a save confirmed at 1200 gives
     * true, while a save confirmed at 1400 makes it false again.
     */
    private boolean hasChanges() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFile. While currentFile is "", startSaver rejects the
     * empty name, so nothing is written.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    public final CacheItem getItem(String key) {
        // After onDestroy the cache is null, so callers get CacheItem.empty() instead of a lookup.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean contains(String key) {
        return cache != null && cache.contains(key);
    }

    public final boolean isDownloaded(String key) {
        return cache != null && cache.isDownloaded(key);
    }

    /**
     * Yields "" once the map is gone, so callers should treat an empty path as unknown.
     */
    public final String getPath(String key) {
        return (cache != null) ? cache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    /**
     * Starts AudioCacheLoader for the named file, and the outcome arrives at
     * AudioCacheLoaderReceiver. The loadingFile guard drops a repeated request for a load already
     * running. Starting the queued name here also clears queuedFile so the saver receiver does not
     * load it a second time.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0 && !name.equals(loadingFile)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", name);
            loadingFile = name;
            startService(loaderIntent);
            if (name.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Shorthand for a plain download: no force, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Tolerates a null key and the null set the receivers leave behind once it empties.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true in three cases: the URI is already pending, the file is already downloaded and
     * still on disk, or a new job was started. It returns false when the map is gone, the URI is
     * empty, or CachePolicy.canDownload() refuses. force only bypasses the on-disk check.
     */
    public final boolean download(String fromUri,
                                  boolean force,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!force && cache.isDownloaded(fromUri)) {
                final String path = cache.getPath(fromUri);
                // A downloaded entry whose file has vanished falls through and is downloaded again
                // into a fresh temp path.
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (CachePolicy.canDownload()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory so the downloader can write the target file. mkdirs
                // also returns false when the directory already exists, so its result is ignored.
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.getTempPath(fromUri);
                // The entry's path is switched to the temp path before the job starts, and TO_PATH
                // is then read back from the map so both agree.
                cache.setPath(fromUri, toPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", fromUri);
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH", cache.getPath(fromUri));
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", autoplay);
                // Tags the job with the current cache file. The receivers compare this tag to
                // currentFile to decide whether the result belongs to the active map or must be
                // forwarded to AudioCacheUpdater.
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloader.putExtra("com.renriria.rilexingmusicofflinee.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloader.putStringArrayListExtra("com.renriria.rilexingmusicofflinee.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises before the job starts, and addPending follows. Each started
                // job therefore accounts for exactly one decrement in the result receivers, and
                // the notification stays up until all of them finish.
                startForegroundNotification(notification);
                startService(downloader);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set, so its entries end up in the active map
     * and the file is deleted afterwards. It is skipped for the current file and for names flagged
     * by markNotFound. No loadingFile guard applies here.
     */
    public final void loadAndMerge(String name) {
        if (name.length() > 0) {
            boolean notFound = false;
            if (name.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + name, false);
                }
            }
            if (!notFound && !name.equals(currentFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", name);
                loaderIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switches the active map to another cache file. An unchanged name returns at once. With a
     * current file set, the old map is registered and saved, then the new one is used without
     * merging. On the first switch, currentFile is "", so the entries gathered in the default map
     * are merged into the new file's map.
     */
    public final void setCurrentFile(String newFilename) {
        if (newFilename.length() > 0) {
            if (cache != null) {
                if (newFilename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCache(newFilename, true);
                    return;
                }
            }
            switchCache(newFilename, false);
        }
    }

    /**
     * Returns "" after onDestroy, so getCachePath then joins the name onto an empty parent.
     */
    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final String getCachePath(String fileName) {
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Each setter below delegates to the active map and is silently ignored once onDestroy has
     * cleared it.
     */
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setProgress(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    /**
     * Acts only while the entry is QUEUED or DOWNLOADING. No local state changes here: the map
     * status, the pending set and the counter are updated when the downloader answers with its
     * CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.renriria.rilexingmusicofflinee.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", fromUri);
                intent.putExtra("com.renriria.rilexingmusicofflinee.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the entry is marked downloaded, even when its path is empty and
     * nothing is deleted. An existing file is deleted asynchronously and the callback resets the
     * entry. A file already missing is reset at once without a DELETED broadcast.
     * CachePolicy.canDownload() gates deletion too.
     */
    public final boolean deleteCache(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.canDownload()) {
            if (cache.isDownloaded(fromUri)) {
                final String filePath = cache.getPath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    if (new File(filePath).exists()) {
                        final FileDeleteTask deleteTask = new FileDeleteTask((deleted) -> {
                            if (deleted) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        });
                        deleteTask.execute(filePath);
                    } else {
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map registered under the name, a fresh map is created, optionally seeded from the
     * previous map, registered, and filled by starting the loader. When that load reports LOADED,
     * this method runs again and adopts the registered map. currentFile changes last in both
     * branches.
     */
    private void switchCache(String file, boolean save) {
        final AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            final AudioCacheMap previousMap = cache;
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            if (save) {
                cache.mergeFrom(previousMap);
            }
            putCacheMap(file, cache);
            startLoader(file);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The merge is skipped when the registered map is already the active one, so a map is
            // never merged into itself.
            if (save && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFile = file;
    }

    /**
     * Applies downloader results to the active map. A result is used only if it was tagged with
     * currentFile or its URI is already in the active map. The DOWNLOADING branch has no return,
     * but the later branches compare other action strings, so it ends there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME");
            // A job started while another cache file was current fails this test, and its
            // DOWNLOADED result is forwarded to AudioCacheUpdater below.
            final boolean isCurrentFile = (fileName != null && fileName.equals(currentFile));
            if ("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String filePath = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH");
                        // Set status
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding again is harmless for a URI download already added, and it also
                        // covers jobs this instance did not start itself.
                        addPending(fromUri);
                        // Broadcast
                        final Intent statusBroadcast = new Intent();
                        statusBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.DOWNLOADING");
                        statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        statusBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", fromUri);
                        statusBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH", filePath);
                        localBroadcast.sendBroadcast(statusBroadcast);
                    }
                }
            }
            if ("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String filePath = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, which would otherwise
                        // make isPending false. Example: with two jobs running the counter drops
                        // from 2 to 1 and the notification stays; the second result drops it to 0,
                        // saves if changed and removes the notification.
                        final boolean isBackground = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (isBackground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a job tagged with another cache file, AudioCacheUpdater gets the
                    // original extras plus the file name, key and path, so that file's stored map
                    // can record the download. Its outcome returns through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        final String filePath = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && filePath != null && filePath.length() > 0) {
                            final Intent updaterIntent = new Intent("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final long downloaded = intent.getLongExtra("com.renriria.rilexingmusicofflinee.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.renriria.rilexingmusicofflinee.extra.TOTAL_BYTES", 0);
                        // Update notification progress
                        final String filePath = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH");
                        // Shows only the last path segment, taken after '/' or, failing that,
                        // '\\'. For example "/music/cache/song.mp3" becomes "song.mp3", and a
                        // missing TO_PATH leaves the text empty.
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            int slash = displayName.lastIndexOf('/');
                            if (slash < 0) {
                                slash = displayName.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                displayName = displayName.substring(slash + 1);
                            }
                        }
                        // Byte counts are cast to int for the progress bar, and missing extras
                        // default to 0. Only the notification changes here; the map is not
                        // touched.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The state becomes CANCELLED in the map. The counter is released only for
                        // jobs tagged with the current file or still pending, matching the
                        // increment made when they started.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Uses the downloader's message when there is one, otherwise the generic error with an
            // empty FILE. Pending and counter bookkeeping follow the same rule as CANCELLED.
            if ("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE", errorMessage);
                            errorBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
     * current one. A key is still pending here only if the DOWNLOADED branch skipped the
     * active-map step because the URI was absent from the active map. In that case this receiver
     * removes it and releases the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filePath = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners get the DOWNLOADED broadcast whether or not the key was
                        // pending; only the counter handling differs.
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
                return;
            }
            // Cancellation and error from the updater produce no broadcast. They only release a
            // pending key and its share of the foreground counter.
            if ("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.renriria.rilexingmusicofflinee.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. A merge load folds another file's entries into the active map and
     * removes that file. A plain load is applied only if its file is still current, because a
     * switch made during the load makes the result stale.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            // Uses the map the loader registered under the merged file's name.
                            // Without one, nothing is merged, deleted, flagged or broadcast.
                            AudioCacheMap previousMap = getCacheMap(file);
                            if (previousMap != null) {
                                if (previousMap != null) {
                                    previousMap.deleteListener = deleteListener;
                                    previousMap.statusListener = statusListener;
                                    // The active map's entries go into the loaded map, which then
                                    // becomes the active map and is registered under currentFile,
                                    // not under the merged file's name.
                                    if (previousMap != cache && cache != null) {
                                        previousMap.mergeFrom(cache);
                                    }
                                    cache = previousMap;
                                    putCacheMap(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and a failure is
                                // only logged.
                                final File deleteFile = getFileStreamPath(file);
                                final String filePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    final FileDeleteTask deleteTask = new FileDeleteTask((deleted) -> {
                                        if (!deleted) {
                                            Log.e("AudioCacheService", "Could not delete previous audio cache: \"" + filePath + "\"!");
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Flagging the file and dropping its registry entry stop
                                // loadAndMerge from processing it again. Bumping lastRequestTime
                                // makes the merged result count as an unsaved change.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                lastRequestTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // switchCache with save=true merges the active map into the loaded one
                        // unless they are the same instance. Loading the current file also
                        // satisfies a matching queued request.
                        if (file.equals(currentFile)) {
                            switchCache(file, true);
                            if (file.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
                return;
            }
            // Only the load this service is waiting for is reported; a cancellation for any other
            // name is ignored.
            if ("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
                return;
            }
            // A missing file during a merge load is flagged so loadAndMerge never asks for it
            // again. A missing file during a plain load becomes the generic error.
            if ("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            // Errors during merge loads are dropped silently; only the awaited plain load produces
            // an error broadcast.
            if ("com.renriria.rilexingmusicofflinee.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Each outcome is applied only when it names the save in progress, so results for other names
     * are ignored. Every outcome frees the savingFile guard and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Stamping the save time makes hasChanges false until the next status change
                    // or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if ("com.renriria.rilexingmusicofflinee.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

        /**
         * Announces the confirmed save with its file name in the FILENAME extra.
         */
        private void broadcastSaved(String file) {
            final Intent savedBroadcast = new Intent();
            savedBroadcast.setAction("com.renriria.rilexingmusicofflinee.AudioCache.broadcast.SAVED");
            savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            savedBroadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FILENAME", file);
            localBroadcast.sendBroadcast(savedBroadcast);
        }
    }
}

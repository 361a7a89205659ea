/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent's action. A load reads a stored playlist through Playlist.PlaylistStorage,
 * can reject it as too old, and publishes it as the shared static current playlist. An expand
 * builds a new playlist from four string-array resources plus the current playlist's settings, and
 * can then save it. A save writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, which the static status queries read
 * back. Outcomes go out as local broadcasts, and a cancel intent is acted on at once in
 * onStartCommand.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578543953_d037b669ca_9810dd6f1f_PlaylistManager extends IntentService {

    /**
     * Start of every request and broadcast action here; full actions append CLS_NAME and then an
     * ".action." or ".broadcast." suffix.
     */
    private static final String ACTION_PREFIX = "com.renriria.rilexingmusicofflinee.Audioplayer_1578543953_d037b669ca_9810dd6f1f" + '.';

    private static final String CLS_NAME = "PlaylistManager";


    /**
     * Last status given to setStatus, read by the error and not-loaded broadcasts and by
     * onDestroy. It starts as UNKNOWN for each new service instance, while the persisted copy
     * keeps the previous value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Storage object of the latest load or save. It is volatile because onStartCommand and
     * onDestroy, on the main thread, mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStorage loader;

    /**
     * Expander of the latest expand request, cancelled from the main thread the same way as
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent in onStartCommand and read by the worker thread after a load and
     * before and after an expand; this class never sets it back to false.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * Playlist shared across service instances and callers. It is set after a successful load or
     * expand and by setCurrentPlaylist, and it is read by expand and save requests.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = ACTION_PREFIX + CLS_NAME + ".action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + CLS_NAME + ".action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + CLS_NAME + ".action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + CLS_NAME + ".action.CANCEL";

    public Audioplayer_1578543953_d037b669ca_9810dd6f1f_PlaylistManager() {
        super("Audioplayer_1578543953_d037b669ca_9810dd6f1f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and IntentService calls onCreate before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds a load request. The max age of 0 turns off the age check in loadPlaylist, whereas a
     * load intent without this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578543953_d037b669ca_9810dd6f1f_PlaylistManager.class);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is too old or
     * throws. Each outcome except cancel or silent failure sets its own status; in those two cases
     * the status stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading and turned into the stored playlist's age by subtracting
                // loader.timestamp.
                long l = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled()) && !(loader.isFailed())) {
                    l -= loader.timestamp;
                    // The age check runs only when maxAgeMillis is positive, and a negative age
                    // also counts as stale. With the one-day default of 86,400,000 ms, an age of
                    // 90,000,000 ms gives STALE and null.
                    if ((maxAgeMillis > 0L) && ((l < 0L) || (l > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.buildPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {

                // This catch must come before the IOException one: FileNotFoundException is a
                // subclass, so a missing file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets code outside the service query progress from the persisted status, returning UNKNOWN
     * when none has been stored. The preferences name must match the one in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences("com.renriria.rilexingmusicofflinee.Audioplayer_1578543953_d037b669ca_9810dd6f1f" + '.' + "PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Start of the broadcast actions sent here; a receiver matches the loaded event as
     * getActionPrefix() + "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + CLS_NAME + '.';
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports any failed, cancelled or rejected request. The status name is always included, but
     * filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + CLS_NAME + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + CLS_NAME + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = true;
        PlaylistStatus current = readStatus(wrapper);
        if ((current) != PlaylistStatus.EXPANDING) {
            expanding = false;
        }
        return expanding;
    }

    /**
     * True for a persisted LOADING or EXPANDING; the empty LOADING branch keeps the initial true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean loadingOrExpanding = true;
        PlaylistStatus current = readStatus(wrapper);
        if ((current) == PlaylistStatus.LOADING) {

        } else if (current != PlaylistStatus.EXPANDING) {
            loadingOrExpanding = false;
        }
        return loadingOrExpanding;
    }

    /**
     * True for a persisted SAVING or EXPANDING, by the same pattern as isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean savingExpanding = true;
        PlaylistStatus current = readStatus(wrapper);
        if ((current) == PlaylistStatus.SAVING) {

        } else if (current != PlaylistStatus.EXPANDING) {
            savingExpanding = false;
        }
        return savingExpanding;
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; under any other status a loading or saving loader is.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
            loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null) {
            // Only an expander that is still pending or running is cancelled.
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }

        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Resources res;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME");
                // A request without a max-age extra gets a one-day limit.
                long maxAgeMillis = intent.getLongExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation beats any loaded result: the service-wide flag, a cancelled
                    // loader, or an expander cancelled in an earlier request all give
                    // CANCELLED_LOADING.
                    if ((cancelled) || (((loader != null) && (loader.isCancelled()))) || (((expander != null) && (expander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PREFIX + CLS_NAME + ".broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes the shared current one before
                                // PLAYLIST_LOADED is sent, so receivers can fetch it through
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // A null result without cancellation; the status sent tells why, such as
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
                        // without an exception.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PREFIX + CLS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared current playlist, so a load or
                // setCurrentPlaylist must come first; without one the request ends with
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = playlist.id;
                int saveAfterExpanding = 0;
                // Resource ids of the four string arrays passed to expand(); each is 0 when its
                // extra is absent.
                int filesResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String name = intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a name other than the
                // empty string. A null name passes this test, but savePlaylist then rejects it
                // with ERROR_SAVING.
                if ((!"".equals(name)) && (intent.getBooleanExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = 1;
                }
                Playlist expandedPlaylist = null;
                // A cancel received before this request started stops it before any resource is
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expandedPlaylist = null;
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // The expander takes the playlist's id and activity class. Source, shuffle
                        // mode, asset folder and repeat mode are then copied so the expanded
                        // playlist keeps them.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.activityClassName);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] track_types = res.getStringArray(trackTypesResId);
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.assetFolder = playlist.assetFolder;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // An expander cancelled during expand() gives CANCELLED_EXPANDING even if a
                // playlist was built.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PREFIX + CLS_NAME + ".broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared current one before
                        // PLAYLIST_EXPANDED is sent, and it is also what the optional save writes.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding != 0) {
                        savePlaylist(expandedPlaylist, name);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is the shared current playlist; savePlaylist handles a null
                // playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME"));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the loader
        // and expander while the worker thread is still busy. The cancel intent itself is still
        // passed on to the queue.
        if (((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))) {
            cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a loader or expander that is
            // still active.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new storage object wrapping this playlist replaces loader, so a cancel or
            // onDestroy during the write targets this save.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new status as soon as setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences("com.renriria.rilexingmusicofflinee.Audioplayer_1578543953_d037b669ca_9810dd6f1f" + '.' + "PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory status, used in broadcasts and onDestroy, in step with the persisted one
     * read by the static queries.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }
}

/*
 * Handles playlist load, expand, save and cancel requests as a background intent service, and
 * reports each outcome through in-process local broadcasts. Load, expand and save run one at a
 * time on the service's worker thread in onHandleIntent. A cancel request is acted on at once in
 * onStartCommand, which flags the service and cancels the active storage or expander. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can check progress through the static read helpers without a service instance. The loaded or
 * expanded playlist is kept in a static field that the rest of the app shares.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578546376_9ca0cbfdab_754939e7ba_PlaylistManager
        extends IntentService {
    private static final String ACTION_LOAD = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_PLAYLIST_LOADED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.broadcast.ERROR";
    private static final String PREFERENCES_NAME = "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager";
    /**
     * This is 24 hours in milliseconds, 86,400,000. It applies only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    /**
     * This is static, so it outlives each service instance. It is set by a successful load or
     * expand, and expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Once true, it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
     * onHandleIntent may be using them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStorage playlistStorage;
    /**
     * Mirrors the value last written to preferences, and every broadcast that reports a status
     * copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1578546376_9ca0cbfdab_754939e7ba_PlaylistManager() {
        super("Audioplayer_1578546376_9ca0cbfdab_754939e7ba_PlaylistManager");
    }

    /**
     * The action, broadcast and preferences names all start with this string, but the extra keys
     * use a shorter prefix, so they do not match it.
     */
    public static String getPrefix() {
        return "com.renriria.rilexingmusicofflinee.Audioplayer_1578546376_9ca0cbfdab_754939e7ba.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1578546376_9ca0cbfdab_754939e7ba_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a live instance, so they work while no
     * service is running, and a status left from an earlier run is returned as is.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been written yet; otherwise it turns the stored constant
     * name back into a value with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1578546376_9ca0cbfdab_754939e7ba_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This manager must exist before any intent is handled, because every result path sends
        // its broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished storage operation is marked cancelled unless the recorded status is
        // SAVING, so a save in progress is left to finish. A running or pending expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isLoading() || playlistStorage.isSaving()) {
                playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // A null or empty filename goes straight to ERROR_LOADING. Otherwise the load result
            // is sorted into cancelled, not loaded or loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation outranks the result: if the service flag, the storage or an
                    // expander from an earlier request reports cancelled, any playlist that was
                    // returned is dropped.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist; receivers get its
                        // id and can read the playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the shared playlist, so a load must have succeeded first.
                // With no playlist, the request ends as ERROR_EXPANDING with neither a filename
                // nor an id.
                Playlist originalPlaylist = getCurrentPlaylist();

                if (originalPlaylist != null) {
                    // Captured up front so every error broadcast below names the playlist being
                    // expanded.
                    String playlistId = originalPlaylist.id;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag plus a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then records ERROR_SAVING.
                    boolean save = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // When a cancel has already arrived, this skips reading the resources and
                    // building the expanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(originalPlaylist.id,
                                            originalPlaylist.activityClassName);

                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Asset folder, source, shuffle mode and repeat mode are copied
                                // from the original, so the expanded playlist keeps the same
                                // settings.
                                expander.assetFolder = originalPlaylist.assetFolder;
                                expander.source = originalPlaylist.source;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expandedPlaylist = expander.expand(filenames, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // A cancel that lands during expand() outranks any result that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // The AudioService hook receives the original playlist. It runs before the
                        // shared field is switched to the expanded one and before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(originalPlaylist);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving happens after the expanded broadcast, so receivers may see the
                        // expansion before SAVING and SAVED are recorded.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If there is none, or no filename,
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, which lets a cancel reach
            // work already running in onHandleIntent. The cancel intent still goes to super, and
            // when it later reaches onHandleIntent it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a built playlist only when the stored data loads without cancel or failure and is
     * fresh enough; any other outcome returns null with the reason in status. For example, with
     * maxAge 86,400,000 and a timestamp 25 hours old, the age is 90,000,000, so the status becomes
     * STALE and null is returned. A timestamp in the future gives a negative age, which is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it mid-load.
        playlistStorage = new Playlist.PlaylistStorage();

        if (playlistStorage != null) {
            try {
                // Taken before the load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long age = now - playlistStorage.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException error) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the storage field with one that wraps the given playlist, so a cancel or onDestroy
     * targets this save. On success it records SAVED and broadcasts the filename; on an
     * IOException it records ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistStorage(playlist);

            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();

                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException error) {
                    error.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then persists it. commit writes synchronously, so readStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell which failure occurred; filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}

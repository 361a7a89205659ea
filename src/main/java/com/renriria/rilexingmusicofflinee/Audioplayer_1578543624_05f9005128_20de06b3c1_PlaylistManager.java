/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads storage and, if the file is
 * fresh, publishes the playlist in the static shared slot. An expand builds a new playlist from
 * the shared one plus four string-array resources and may then save it, while a save writes the
 * shared playlist to a file. Every status change goes through setStatus, which keeps it in a field
 * and in private shared preferences so the static helpers can query it from any Context. A CANCEL
 * intent takes effect in onStartCommand, not in the queue.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578543624_05f9005128_20de06b3c1_PlaylistManager extends IntentService {
    
    /**
     * Names both the preferences file that holds the persisted status and the root of every action
     * string below.
     */
    private static final String PREFS_NAME =
            "com.renriria.rilexingmusicofflinee.Audioplayer_1578543624_05f9005128_20de06b3c1.PlaylistManager";  
    
    private static final String PREFIX_QUALIFIED =
        PREFS_NAME + ".";
              
    private static final String ACTION_PREFIX =
        PREFIX_QUALIFIED + "action.";
    
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "CANCEL";
    private static final String ACTION_BROADCAST_PREFIX =
        PREFIX_QUALIFIED + "broadcast.";
    private static final String ACTION_PLAYLIST_LOADED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
        ACTION_BROADCAST_PREFIX + "ERROR";
    
    /**
     * Extra keys use their own root, which is not built from PREFS_NAME, so they do not start with
     * the value getPrefix returns.
     */
    private static final String EXTRA_PREFIX =
        "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String PREF_STATUS =
        "STATUS";
        
    /**
     * These four fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    
    
    /**
     * Returns the root shared by every request and broadcast action name; extra keys do not start
     * with it.
     */
    public static String getPrefix()
    {
        return PREFIX_QUALIFIED;
    }
    

    
    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist;
    
    
    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }
    
    
    
    static void setSharedPlaylist(Playlist pl)
    {
        sharedPlaylist = pl;
    }
    
    
    
    public Audioplayer_1578543624_05f9005128_20de06b3c1_PlaylistManager()
    {
        super("Audioplayer_1578543624_05f9005128_20de06b3c1_PlaylistManager");        
    }



    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so this intent loads the
     * file however old it is; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent rIntent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1578543624_05f9005128_20de06b3c1_PlaylistManager.class);
        rIntent.putExtra(EXTRA_FILENAME, filename);
        rIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return rIntent;
    }    
    
    
    
    /**
     * Returns the built playlist only when the load neither throws, fails nor is cancelled and the
     * file is not stale. Every other path returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as LOADING when storage reports failure or cancellation without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist rPl = null;
        // Stored in the field before loading so a CANCEL handled on the main thread can mark this
        // same storage cancelled.
        storage = new Playlist.PlaylistStorage();
        
        if (storage != null)
        {
            try
            {
                // Taken before the load, so age counts from the moment loading began.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (! storage.isCancelled())
                {
                    if (! storage.isFailed())
                    {
                        long age  = now - storage.timestamp;
                        // Example: with maxAgeMillis 86400000 and a timestamp 172800000 ms before
                        // now, age exceeds the limit and the result is STALE; a timestamp later
                        // than now gives a negative age and is stale too.
                        if ( (maxAgeMillis > 0) &&
                             ( (age < 0) || (age > maxAgeMillis) ) )
                        {
                            // Stale
                            setStatus(PlaylistStatus.STALE);
                        }
                        else
                        {
                            rPl = storage.buildPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(rPl);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return rPl;
    }

    
    
    /**
     * Reads the persisted status, so it reflects the last setStatus call by any instance of the
     * service. With no stored value it gives UNKNOWN, and a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper ctx)
    {
        PlaylistStatus rStat = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREF_STATUS))
            {
                rStat = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return rStat;
    }
    
    
    
    /**
     * Each of these helpers reads preferences once per call, so it needs only a Context and no
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = loadStatus(context);
        return ( (stat == PlaylistStatus.LOADING) ||
                 (stat == PlaylistStatus.EXPANDING) );
    }
    
    
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = loadStatus(context);
        return ( (stat == PlaylistStatus.SAVING) ||
                 (stat == PlaylistStatus.EXPANDING) );
    }
    
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    
    @Override
    public void onDestroy()
    {
        // Unless status is SAVING, a storage that is still loading or saving is marked cancelled;
        // during SAVING it is left to run.
        if  (status != PlaylistStatus.SAVING)
        {
            if (storage != null)
            {
                if ( (storage.isLoading()) || (storage.isSaving()) )
                {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }
        
        if (expander != null)
        {
            if ( (expander.isPending()) || (expander.isRunning()) )
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ( ACTION_LOAD.equals(action) )
            {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                
                // A null or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if ( (filename != null) && (! "".equals(filename)) )
                {                
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // A load counts as cancelled if the CANCEL flag is set, if the storage was
                    // marked cancelled, or if an expander left from an earlier EXPAND in this
                    // instance was cancelled.
                    if ( ( ! cancelled) &&
                         ( (storage == null) || (! storage.isCancelled()) ) &&
                         ( (this.expander == null) || (! this.expander.isCancelled()) ) )
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so a receiver that calls
                                // getSharedPlaylist gets this playlist.
                                sharedPlaylist = playlist;
                                notifyIntent.putExtra(EXTRA_FILENAME, filename);
                                notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(notifyIntent);
                            }
                        }
                        else
                        {
                            // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING,
                            // or LOADING when storage failed without an exception.
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notifyIntent.putExtra(EXTRA_STATUS, status.name());
                            notifyIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notifyIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } 
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                // The source is the shared playlist, so an EXPAND needs the shared slot to be
                // filled first, by a load, an earlier expansion or setSharedPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist src = sharedPlaylist;
                String srcId = null;
                if (src != null)
                {
                    srcId = src.id;
                    Playlist dest = null;
                    String filename;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null one passes this test, so with the
                    // flag set, savePlaylist receives null and reports ERROR_SAVING.
                    boolean doSave =
                        ( (! "".equals(filename)) &&
                          (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) );
                    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    }
                    else if (src != null)
                    {
                        Resources res = this.getResources();
                        if (res != null)
                        {
                            // Assigned to the field before expanding so onStartCommand or
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(src.id, src.activityClassName);
                            if (expander != null)
                            {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descr[] = res.getStringArray(descrResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);                                

                                // Copy properties to expander
                                expander.assetFolder = src.assetFolder;
                                expander.source = src.source;
                                expander.shuffleMode = src.shuffleMode;                                
                                expander.repeatMode = src.repeatMode;
                                
                                // Expand
                                dest = expander.expand(files, titles, descr, trackTypes).build();
                            }
                        }
                    }
                    
                    // dest is non-null only when an expander built a playlist in this call;
                    // otherwise this ends in ERROR_EXPANDING, or CANCELLED_EXPANDING if the
                    // expander was cancelled.
                    if ( (expander == null) || (! expander.isCancelled()) )
                    {
                        if (dest != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(src);
                    
                            if (dest != null)
                            {
                                Intent notifyChangeIntent = new Intent();
                                notifyChangeIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                notifyChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the source in the shared slot before broadcasting, so a
                                // following SAVE or EXPAND works on the expanded playlist.
                                sharedPlaylist = dest;
                                notifyChangeIntent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
                                broadcaster.sendBroadcast(notifyChangeIntent);    
                            }

                            // Saving runs after the EXPANDED broadcast, so that broadcast goes out
                            // before any SAVED or error broadcast for the file.
                            if (doSave)
                            {
                                savePlaylist(dest, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, srcId);                            
                        }                        
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);                            
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcId);                            
                }
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in the shared slot when the intent is handled; an empty slot
                // or filename ends in ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
                // NOOP
            }           
        }
    }

    

    /**
     * Runs on the main thread as each intent arrives, before the queue reaches it, so a CANCEL can
     * stop work that onHandleIntent is doing right now. It sets the flag, cancels any storage and
     * expander, and stops the service. The CANCEL intent is still handed to super, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (storage != null)
                {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    
    
    /**
     * Every error broadcast carries the current status name. The filename and playlist id extras
     * are added only when non-null, so load and save errors carry a filename and expand errors a
     * playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(notifyIntent);        
    }
    

    
    /**
     * Broadcasts SAVED on success. A null playlist, a null or empty filename, or an IOException
     * from storage each end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;
        if ( (playlist != null) &&
             (filename != null) &&
             (! "".equals(filename)) )
        {
            setStatus(PlaylistStatus.SAVING);
        
            // Replaces the field so a CANCEL acts on this save; onDestroy leaves it running while
            // status is SAVING.
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null)
            {
                try
                {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        
        if (! saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    
    
    private void broadcastPlaylistSaved(String filename)
    {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_PLAYLIST_SAVED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notifyIntent);        
    }
    

    
    private void saveStatus(String key, PlaylistStatus stat)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, stat.name());
                // commit writes synchronously, so the status is stored before setStatus returns.
                editor.commit();
            }
        }
    }
    

    
    /**
     * Each status change goes both to the field that broadcasts read and to the preferences that
     * the static query helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }
    

}

/*
 * Background IntentService that loads a playlist from a stored file, expands the loaded playlist
 * from string-array resources and saves it, handling queued intents one at a time on its worker
 * thread. Each step writes a PlaylistStatus into private SharedPreferences, which readStatus and
 * the is-helpers read from any context, and reports its outcome through local broadcasts. A loaded
 * or expanded playlist is kept in the static loadedPlaylist, which later EXPAND and SAVE intents
 * read, so those need an earlier successful load or a setLoadedPlaylist call. CANCEL is handled on
 * the main thread in onStartCommand by flagging the storage and expander that the worker checks.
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

public class Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager extends IntentService {
	
	public static final String ACTION_BASE =
		"com.renriria.rilexingmusicofflinee.Audioplayer_1578545446_11ab2d0046_8819b411b2.PlaylistManager";
	
	public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	
	private static final String BROADCAST_BASE = 
		"com.renriria.rilexingmusicofflinee.Audioplayer_1578545446_11ab2d0046_8819b411b2.PlaylistManager.broadcast";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_BASE + ".PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
	    BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_BASE + ".PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR =
		BROADCAST_BASE + ".ERROR";
	
	public static final String EXTRA_BASE =
		"com.renriria.rilexingmusicofflinee.PlaylistManager";
	
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_BASE + ".extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_BASE + ".extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
	    EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME =
		EXTRA_BASE + ".extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_BASE + ".extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS =
		EXTRA_BASE + ".extra.STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The status file is named after the action base, so every service instance and the static
     * readers share one stored value.
     */
    private static final String PREFS_NAME = ACTION_BASE;
    
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Static so it outlives each service instance, since an IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    public Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager() {
    	super("Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager");
    }
    
    /**
     * Unlike a LOAD intent without the age extra, which onHandleIntent limits to one day, this
     * intent loads the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
    	
    	return intent;
    }
    
    /**
     * Returns null unless the read was neither cancelled nor failed and the age check passes. A
     * missing file sets NOT_FOUND, other I/O errors ERROR_LOADING and a file that is too old
     * STALE. A cancelled or failed read leaves the status at the LOADING that onHandleIntent set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
		// Kept in the field rather than a local so that a CANCEL or onDestroy on the main thread
		// can flag this read as cancelled.
		playlistFile = new Playlist.PlaylistStorage();
		
		if (playlistFile != null) {
			try {
				// Taking the time before the read keeps the time spent reading out of the age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// For example, a file saved one hour ago with a one-day limit has an age of
					// 3,600,000 ms, inside 0 to 86,400,000, so it loads. A timestamp in the future
					// gives a negative age and counts as stale unless the limit is 0 or less.
					long age = now - playlistFile.timestamp;
					
					// If a maximum age was requested and the playlist is too old,
					// then don't load
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = playlistFile.buildPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    /**
     * Gives UNKNOWN until a status has been written, and the stored name must match a
     * PlaylistStatus constant because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(KEY_STATUS)) {
    			statusResult = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return statusResult;
    }
    
    /**
     * Each ACTION_ constant starts with this prefix, so callers can match every action of this
     * service with one prefix test.
     */
    public static String getActionPrefix() {
    	return ACTION_BASE + '.';
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * before any storage object is created. On success the status becomes SAVED and a saved
     * broadcast names the file. An IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
		// Replacing playlistFile means onDestroy now looks at this save, and it leaves it running
		// while the status is SAVING.
		playlistFile = new Playlist.PlaylistStorage(playlist);
		
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
    /**
     * The in-memory copy feeds the EXTRA_STATUS of later broadcasts, and the persisted copy is
     * what other components see through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(KEY_STATUS, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
     * returns sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The current status name tells receivers which step failed. Filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getLoadedPlaylist() {
		return Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING ||
					playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels an unfinished load through its storage state and cancels a pending or running
	 * expansion. A storage object is not flagged while the status is SAVING, so a save in progress
	 * is not cut short by this.
	 */
	@Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
        	if (playlistFile.isLoading() || playlistFile.isSaving()) {
        		playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        	}
        }
        
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
    	
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// When the extra is absent the limit is one day. createLoadIntent sets 0 to turn
	    		// the limit off.
	    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
	    				    		
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	    		}
	    		
	    		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    		
				// Checked after the load returns because a CANCEL on the main thread may have
				// flagged the storage during the read, and a cancel takes priority over whatever
				// the load produced.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
	    		
				// Null here means NOT_FOUND, STALE, ERROR_LOADING or a failed read left at
				// LOADING, and the status name in the broadcast lets receivers tell these apart.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
					
	    			return;
				}
				
	    		if (playlist != null) {
		    		Intent broadcastIntent = new Intent();
		    		
		    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		// Stored before the broadcast so a receiver that calls getLoadedPlaylist
		    		// already gets the new playlist.
		    		loadedPlaylist = playlist;
		    		
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		
		    		broadcastManager.sendBroadcast(broadcastIntent);
	    		}
    		} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Works on a snapshot of the static field, so a setLoadedPlaylist call during the
	    		// expansion does not change which playlist is expanded.
	    		Playlist refPlaylist = loadedPlaylist;
	    		
	    		if (refPlaylist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		
	    		String playlistId = refPlaylist.id;
	    		
	    		// Each of the four array ids must be supplied by the caller, since 0 is the
	    		// default and is not a valid resource id.
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saving needs both the flag and a filename that is not empty. A null filename
	    		// passes this test and then fails in savePlaylist with ERROR_SAVING.
	    		final boolean saveAfterExpanding = !"".equals(filename)
	    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    		    		
	    		Playlist playlist = null;
	    		
	    		// cancelled is only set by a CANCEL and is never reset on this instance, so every
	    		// later EXPAND handled by the same instance also ends here.
	    		if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, refPlaylist.id);
	    		} else if (refPlaylist != null) {
	    			Resources resources = getResources();
	    			
	    			if (resources != null) {
		    			// The new expander is kept in the field so a CANCEL can reach it, and it
		    			// takes its folder, source, shuffle and repeat settings from the reference
		    			// playlist.
		    			playlistExpander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.activityClassName);
		    			
		    			if (playlistExpander != null) {
		    				String[] files = resources.getStringArray(filesResId);
		    				String[] titles = resources.getStringArray(titlesResId);
		    				String[] descriptions = resources.getStringArray(descriptionsResId);
		    				String[] trackTypes = resources.getStringArray(trackTypesResId);
		    				
		    				playlistExpander.assetFolder = refPlaylist.assetFolder;
		    				playlistExpander.source = refPlaylist.source;
		    				playlistExpander.shuffleMode = refPlaylist.shuffleMode;
		    				playlistExpander.repeatMode = refPlaylist.repeatMode;
		    				
		    				playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    			}
	    			}
	    		}
				
	    		// Checked after expand returns because a CANCEL may have stopped the expander
	    		// while it ran. In that case any result it built is thrown away.
	    		if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
	    			return;
	    		}
	    		
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
	        		// AudioService is passed refPlaylist, the playlist from before the expansion,
	        		// while loadedPlaylist is replaced with the newly built one just below.
	        		AudioService.onPlaylistExpanded(refPlaylist);
	        		
					if (playlist != null) {
		    			Intent broadcastIntent = new Intent();
		        		
		        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		
		        		loadedPlaylist = playlist;
		        		
		        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		
		        		broadcastManager.sendBroadcast(broadcastIntent);
					}
	        		
	        		// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save the
	        		// stored status no longer reads EXPANDED.
	        		if (saveAfterExpanding) {
	        			savePlaylist(playlist, filename);
	        		}
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
				}

    		} else if (ACTION_SAVE.equals(action)) {
	    		// savePlaylist sets SAVING again. If no playlist has been loaded, loadedPlaylist
	    		// is null and the save ends in ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		
	    		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

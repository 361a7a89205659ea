/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step goes through setStatus, which keeps the status in a
 * field and in private SharedPreferences so other components can poll it with readStatus and the
 * is… helpers. A loaded or expanded playlist replaces the static currentPlaylist, which expand and
 * save then read. Cancel intents are caught in onStartCommand on the main thread, so they can stop
 * the storage or expander while the worker is busy.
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

public class Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread; fileHandler and expander below are shared the same way so a cancel can
	 * reach the object doing the work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStorage fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast helper relies on it being non-null.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; expand and save read it, and load or
	 * expand replace it only on success.
	 */
	private static Playlist currentPlaylist; // the one and only
	
	// Intent actions
	private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID";
	
	// Intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix() + "broadcast.ERROR";
	
	// Other constants
	private static final String PREFS_NAME = actionPrefix();
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent lacks the max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	public Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager() {
		super("Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager");
	}
	
	// Action for loading a playlist from a file; runs in a background thread
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist (maxAgeMillis <= 0), so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads the file through a new PlaylistStorage kept in fileHandler, so a cancel can mark it
	 * CANCELLED mid-read. Returns null for a cancelled, failed, stale, missing or unreadable file;
	 * cancelled and failed reads leave the status unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		fileHandler = new Playlist.PlaylistStorage();
		
		if (fileHandler != null) {
			try {
				// Taken before reading, so the time spent on the read does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				// Read the file
				fileHandler.load(this, filename);
				
				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					long diff = now - fileHandler.timestamp;
					
					// && binds first: no limit, or an age from zero to the limit. With the one-day
					// default, a file two hours old gives diff 7,200,000 and loads; a timestamp
					// 1,000 ms ahead gives diff -1000 and is stale.
					if (maxAgeMillis <= 0 || diff >= 0 && diff <= maxAgeMillis) {
						playlist = fileHandler.buildPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Static so other components can poll progress; a missing key gives UNKNOWN. valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Also names the preferences file, so changing it moves stored status to a new file and
	 * renames every action and broadcast.
	 */
	public static String actionPrefix() {
		return "com.renriria.rilexingmusicofflinee." + "Audioplayer_1578546188_ce8795a971_47822ec62c" + ".PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException; only a completed save returns early with SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			fileHandler = new Playlist.PlaylistStorage(playlist);
			
			if (fileHandler == null) {
				return;
			}
			
			try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * Field and preferences are written together; commit() writes synchronously, so a readStatus
	 * call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, e.g. CANCELLED_LOADING or ERROR_EXPANDING, so one receiver
	 * can tell failures apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Storage is marked cancelled only when the status is not SAVING; the expander is
		// cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (fileHandler != null) {
				if (fileHandler.isLoading() || fileHandler.isSaving()) {
					fileHandler.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so load, expand and save never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns: the flag from onStartCommand, a storage
					// marked cancelled, or a cancelled expander left from an earlier expand each
					// give CANCELLED_LOADING, even when a playlist was read.
					if (cancelled || fileHandler != null && fileHandler.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent1 = new Intent();
								
								intent1.setAction(BROADCAST_PLAYLIST_LOADED);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								intent1.putExtra(EXTRA_FILENAME, filename);
								intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(intent1);
							}
						}
						else {
							Intent intent1 = new Intent();
							
							intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Status comes from loadPlaylist, e.g. STALE or NOT_FOUND, so
							// receivers can tell why nothing loaded.
							intent1.putExtra(EXTRA_STATUS, status.name());
							intent1.putExtra(EXTRA_FILENAME, filename);
							
							broadcaster.sendBroadcast(intent1);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once so a later setCurrentPlaylist cannot change the source mid-expansion;
				// without a current playlist the request fails with ERROR_EXPANDING and no id.
				final Playlist source = currentPlaylist;
				
				if (source != null) {
					Playlist playlist = null;
					final String playlistId = source.id;
					
					// Missing IDs default to 0; getStringArray throws Resources.NotFoundException
					// for an ID with no array, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null one does not, so with the save
					// extra set savePlaylist is still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (!cancelled) {
						if (source != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(source.id, source.activityClassName);
								
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.assetFolder = source.assetFolder;
									expander.source = source.source;
									expander.shuffleMode = source.shuffleMode;
									expander.repeatMode = source.repeatMode;
									
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, source.id);
					}
					
					// The expander's own cancel flag wins over a built playlist, giving
					// CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(source);
						
						if (playlist != null) {
							Intent intent1 = new Intent();
							
							intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcaster.sendBroadcast(intent1);
						}
						
						if (saveAfterExpanding) {
							// Saves the expanded playlist, so status goes on from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is busy. The cancel is still passed to super and queued, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

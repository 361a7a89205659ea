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

/**
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. Results go out as local broadcasts, and the status is kept in shared preferences so
 * other components can read it through readStatus.
 */
public class Audioplayer_1578542412_31fe873200_c5051dc8a4_PlaylistManager extends IntentService
{

	private static final String PACKAGE_NAME = "com.renriria.rilexingmusicofflinee";
	private static final String CLASS_BASENAME = "Audioplayer_1578542412_31fe873200_c5051dc8a4";
	private static final String ACTION_NAME = "PlaylistManager";

	// Name of the shared preferences file holding the status.
	private static final String PREFS_NAME = PACKAGE_NAME + "." + CLASS_BASENAME + "." + ACTION_NAME;
			
	// The intent action prefix for this class.
	private static final String ACTION_PREFIX = PACKAGE_NAME + "." + CLASS_BASENAME + "." + ACTION_NAME + ".";
	
	// Intent actions.
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	// Intent extra keys (for the "extras" Bundles).
	private static final String EXTRA_KEY_PREFIX = PACKAGE_NAME + ".";
	private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.FILENAME";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.MAX_AGE_MILLISECS";

	// Default maximum age of a playlist file (one day).
	private static final long MAX_AGE_MILLIS_DEFAULT = 86400000L;
	
	// Intent broadcast actions and extra keys (for the "extras" Bundles).
	private static final String ACTION_BROADCAST_PREFIX = PACKAGE_NAME + "." + CLASS_BASENAME + "." + ACTION_NAME + ".broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + ACTION_NAME + ".extra.STATUS";
	
	// Name for saving the current status in application preferences.
	private static final String STATUS_KEY_NAME = "STATUS";
	
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared by all instances and outlives the service; it may be null.
	 */
	private static Playlist currentPlaylist = null;
	
    public Audioplayer_1578542412_31fe873200_c5051dc8a4_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1578542412_31fe873200_c5051dc8a4_PlaylistManager");
    }

	/**
	 * Create an intent for loading a playlist.
	 * @param fileName The name of the local file containing the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578542412_31fe873200_c5051dc8a4_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default
        // (86400000 = 24*60*60*1000 ms) applies only when this extra is absent.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Read the application status code from the preferences.
	 * @param cw A valid ContextWrapper.
	 * @return The current status code.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY_NAME)) {
			String statusString = prefs.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * Return the action prefix string.
	 * @return Action prefix string.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Load a playlist from storage in a synchronous fashion.
	 * @param fileName The name of the file containing the playlist.
	 * @param maxAgeMilliSecs If playlist files are older than this value they are considered
     *                        stale and not used.
	 * @return The playlist.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
        // Returns null when the file is stale, missing, unreadable, cancelled or failed; only the
        // stale, missing and unreadable cases set a status here.
        long ageMilliSecs = 0;
		Playlist pl = null;

		loader = new Playlist.PlaylistStorage();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				final long currentTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale. For
					// example, with max 86400000 a file 90000000 ms old is stale.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// File is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent stores the playlist
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Get the current playlist. Note: this may be null!
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Check to see if the application is currently expanding a playlist.
	 * @param cw The Activity or Service calling this method.
	 * @return True if expanding, false otherwise.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check to see if the application is currently loading or expanding a playlist.
	 * @param cw The Activity or Service calling this method.
	 * @return True if loading or expanding, false otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check to see if the application is currently saving or expanding a playlist.
	 * @param cw The Activity or Service calling this method.
	 * @return True if saving or expanding, false otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Set the current playlist.
	 * @param pl The playlist to make current.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	/**
	 * Saves a playlist to storage in a synchronous fashion.
	 * @param pl The playlist to save.
	 * @param fileName The name of the file to write the playlist data to.
	 */
	private void savePlaylist(Playlist pl, final String fileName) {
		// A null or empty file name, or a null playlist, ends in ERROR_SAVING plus an error
		// broadcast, and nothing is written.
		if (pl == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistStorage(pl);

		if (loader != null) {
			try {
				loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException ioe) {
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Set the application status code in the preferences and member variable.
	 * @param actionStatus The new status.
	 */
	private void setStatus(final PlaylistStatus actionStatus) {
		status = actionStatus;
		// The status is kept in both the field and the preferences; the preferences copy is what
		// static readers see.
		writeStatusPreference(STATUS_KEY_NAME, status);
	}

	/**
	 * Broadcast that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Write a key/value pair to the shared preferences.
	 * @param key A preference key name.
	 * @param status The status to store.
	 */
	private void writeStatusPreference(final String key, final PlaylistStatus status) {

		SharedPreferences prefs = Audioplayer_1578542412_31fe873200_c5051dc8a4_PlaylistManager.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the new status can be read as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send a message back to the caller indicating that an error has occurred.
	 */
	private void broadcastError(final String fileName, final String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error carries the current status, so setStatus must be called before broadcastError.
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
		if (fileName != null) {
        	intent.putExtra(EXTRA_KEY_FILENAME, fileName);
		}
		if (id != null) {
	        intent.putExtra(EXTRA_KEY_PLAYLIST_ID, id);
		}
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called when the Service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast relies on this, so none may be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Release held resources.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy; loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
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
	 * Handle a method call contained in an Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so a bad request still passes
				// briefly through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, MAX_AGE_MILLIS_DEFAULT);
                if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);
                // Cancellation is checked after loading, so a built playlist is discarded even
                // though AudioService was already told about it.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (pl != null) {
                    if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful, uncancelled load.
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_KEY_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPl = null;
				final Resources res;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, since it can be replaced while this request
				// runs.
				final Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = pl.id;

	            // All four resource ids are required: a missing extra gives 0, and
	            // getStringArray(0) throws Resources.NotFoundException.
	            final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
	            final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean savePlaylist = (!"".equals(fileName))
						&& intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

				// Cancellation is checked before expanding and again afterwards, because
				// expander.cancel() can arrive during expand.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);

                } else if (pl != null) {
                    res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.activityClassName);
                        if (expander != null) {
                            final String[] filesArray = res.getStringArray(filesResId);
                            final String[] titlesArray = res.getStringArray(titlesResId);
                            final String[] descriptionsArray = res.getStringArray(descriptionsResId);
                            final String[] trackTypesStringsArray = res.getStringArray(trackTypesResId);

                            // Copy some of the metadata from the current playlist.
							expander.assetFolder = pl.assetFolder;
							expander.source = pl.source;
							expander.shuffleMode = pl.shuffleMode;
							expander.repeatMode = pl.repeatMode;

                            expandedPl = expander.expand(filesArray, titlesArray, descriptionsArray,
								trackTypesStringsArray).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);

                    if (expandedPl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the optional save; the save uses
						// expandedPl directly.
						currentPlaylist = expandedPl;
						broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
                    }
					if (savePlaylist) {
						savePlaylist(expandedPl, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or file name
				// is missing.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handle a playlist load, expand or save request or cancel a pending action.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because a queued intent would run only
			// after the current work finished. The cancelled flag is never reset, so once set,
			// every later load or expand on this instance reports cancellation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
	                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
	            }
	            if (expander != null) {
	                expander.cancel();
	            }
	            // Stopping leads to onDestroy, which cancels any active load or expansion.
	            this.stopSelf();
				// The CANCEL intent is still queued, and onHandleIntent ignores it.
				return super.onStartCommand(intent, flags, startId);
			}
		}
		// All other actions are queued for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}

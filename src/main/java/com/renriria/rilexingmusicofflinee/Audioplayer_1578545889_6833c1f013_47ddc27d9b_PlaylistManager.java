/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences, and other components read it from there through
 * the static helpers. The last loaded or expanded playlist lives in a static field, so EXPAND and
 * SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is handled on the
 * main thread in onStartCommand: it sets the cancelled flag and cancels the current loader and
 * expander, and the worker checks these after each step.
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

public class Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix, while
	 * the extra keys use a shorter prefix.
	 */
	private static final String ACTION_LOAD = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStorage loader;
	/**
	 * Holds the value that setStatus last wrote to preferences; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL request sets this flag, and nothing clears it, so every later LOAD or EXPAND
	 * on the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Because it is static, it outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform action LOAD for the
	 * given file, accepting a saved playlist of any age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero turns off the staleness check in load, whereas an intent without this
		// extra is treated as one day old at most.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast this service sends goes through this manager and so stays within the
		// app.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// if not saving the current playlist, try to cancel reading the
		// currently loading playlist
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			// Only a loader that is still loading or saving is marked CANCELLED; a finished loader
			// keeps its state.
			if (loader.isLoading() || loader.isSaving())
				loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		// Only an expander that is pending or running is cancelled; one that has already finished
		// is left alone.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL must be handled here, since onHandleIntent would queue it behind the very
			// request it is meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to IntentService, so CANCEL also reaches
		// onHandleIntent, where no branch matches it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = load(filename, maxAgeMillis);
					// The result is used only if nothing was cancelled: not the service flag, not
					// the loader, and not an expander left over from an earlier EXPAND on this
					// instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// A null playlist here means load produced none, and the status is already
						// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed
						// without throwing.
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcasted = new Intent();
								broadcasted.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// a receiver that calls getCurrentPlaylist gets the new one.
								currentPlaylist = playlist;
								broadcasted.putExtra(EXTRA_FILENAME, filename);
								broadcasted.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcasted);
							}
							return;
						}
						else
						{
							final Intent broadcasted = new Intent();
							broadcasted.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn why nothing was loaded from this status name.
							broadcasted.putExtra(EXTRA_STATUS, status.name());
							broadcasted.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcasted);
							return;
						}
					}
					// Reached whenever any cancellation check trips, even if a playlist was
					// actually read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this whole branch on one playlist even if setCurrentPlaylist
				// runs in the meantime.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String originalId = playlist.id;
					// The four ids name string-array resources that are read below, so an intent
					// must supply all of them; the default of 0 names no resource.
					final int urlsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename that is not empty; a
					// null filename passes this test, and save then ends as ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// A new expander replaces any earlier one, so that onDestroy and
							// CANCEL act on this run. It takes its id and activity class from the
							// current playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.activityClassName);
							if (expander != null)
							{
								final String[] urls = res.getStringArray(urlsRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res.getStringArray(descriptionsRes);
								final String[] trackTypes = res.getStringArray(trackTypesRes);
								// The asset folder, source, shuffle and repeat modes are carried
								// over to the expander before expand and build run.
								expander.assetFolder = playlist.assetFolder;
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so an expander cancelled mid-run
					// is reported as CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was current before expansion;
						// the static field switches to the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent broadcasted = new Intent();
							broadcasted.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcasted.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcasted);
						}
						// Saving runs after the expanded broadcast, so receivers hear of the
						// expansion first and then get a saved or error broadcast from save.
						if (save)
						{
							save(expandedPlaylist, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				// With no current playlist there is nothing to expand, so the error carries
				// neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Status becomes SAVING here and again inside save; with no current playlist or no
				// filename, save ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(currentPlaylist, filename);
				return;
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcasted = new Intent();
		broadcasted.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcasted);
	}

	/**
	 * Always carries the current status name; filename and id are added only when not null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcasted = new Intent();
		broadcasted.setAction(BROADCAST_ERROR);
		broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasted.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcasted.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcasted.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcasted);
	}

	/**
	 * Reads the file into a fresh loader and builds a Playlist only when the saved copy is young
	 * enough. Otherwise it returns null, and the status (or a loader that failed or was cancelled)
	 * tells why.
	 */
	private Playlist load(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}
				long age = now - loader.timestamp;
				// Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE,
				// and a future timestamp gives a negative age, which is also STALE; maxAgeMillis 0
				// accepts any age.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					loadedPlaylist = loader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about a playlist that is fresh and was actually
					// built.
					AudioService.onPlaylistLoaded(loadedPlaylist);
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
		return loadedPlaylist;
	}

	/**
	 * Replaces the loader with storage that wraps the playlist; onDestroy leaves it running
	 * because status is SAVING. A null playlist, a null or empty filename, or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void save(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				// SAVED is set only after the save call returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field and the stored copy always change together, so in-process checks and
		// readStatus agree.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads the stored status, so it answers even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Installs a playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Matches the start of every action and broadcast name above, so callers can build or filter
	 * those names.
	 */
	public static String getActionPrefix()
	{
		return "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.";
	}
}

package com.renriria.rilexingmusicofflinee;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every control button, and onClick dispatches on
 * the view id. It is also passed to PlaylistAdapter as both the item-click and the context-menu
 * listener, so a tapped row comes back through onItemClicked and a long-pressed row through
 * populateContextMenu, each carrying the row position.
 */
public class Audioplayer_1578545889_6833c1f013_47ddc27d9b extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected, which only clears serviceBound, so callers test it for null rather
     * than trusting serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set just before bindService is called, so onStart does not bind a second time while a
     * connection is still on its way. onStop unbinds when either this flag or serviceBound is set,
     * because a bindService call has to be matched by unbindService even if the connection never
     * arrived.
     */
    private boolean bindingPending = false;
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshProgress request made before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found. It is saved and restored with the
     * instance state, so a spinner survives recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for playlists
     * the PlaylistManager can expand.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean playlistIsExpandable;
    /**
     * The playlist this screen shows and hands to the audio service. It is replaced by the
     * service's own instance when both describe the same playlist, and by the manager's copy after
     * a load or expand broadcast.
     */
    private Playlist playlist;
    private PendingLoader pendingLoader;
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Together with pendingRequestItem, keeps the ringtone type (1 ringtone, 2 notification, 3
     * alarm) and the list position across the permission dialog, the permission result and the
     * write-settings screen. -1 in either field means no request is waiting, and each flow resets
     * both to -1 when it finishes or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * These flags gate which context-menu entries are added and whether their handlers act;
     * shareOptionEnabled instead controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, either in refreshList or when the audio service connects, and reset to -1 so
     * the track is not started again.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once both playlist and service exist; it is checked only when
     * autoPlayTrack is -1, and cleared wherever it is consumed.
     */
    private boolean autoPlayPending;
    private boolean cacheServiceBound;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. updateSeekBar
     * and the broadcast handlers compare it with the "no track" string before replacing the title,
     * and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Starting tint for the controls. applyThemeColors replaces it with the title colour or the
     * toolbar theme's primary colour, and keeps it unchanged when neither is available.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat buttons in their off state. It starts as a copy of
     * primaryColor inside applyThemeColors and is then replaced by the toolbar theme's secondary
     * colour when that theme is set.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Set when a non-configuration instance is retained for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * A single Toast is created on first use and then re-used by showToast, so a quick series of
     * mode changes replaces the message on screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tick action for the paused state: each run toggles the current-time label's visibility. It
     * is started when the service reports Paused and stopped by stopBlinking, which also makes the
     * label visible again so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Moves the seek bar and current-time label along with playback. After each update it posts
     * itself again 1000 ms later, but only while the service reports playing, so the chain ends by
     * itself on pause or stop. A position of -1, which the service returns when none is known,
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            do {
                if (audioService != null && seekBar != null) {
                    int audioPos = audioService.getCurrentPosition();
                    if (audioPos != -1) {
                        seekBar.setProgress(audioPos);
                        setCurrentTime(TimeFormat.format(audioPos));
                    } else {
                        seekBar.setProgress(audioPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            } while (false);
        }
    };
    /**
     * The inflated body of the track info dialog (id 2); onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate, reapplied after layout in onPrepareDialog and reset to 0 whenever new
     * info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable so that, after recreation,
     * onCreate knows an info fetch was interrupted; the fetch is started by onPrepareDialog for
     * dialog 3.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel action and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml treats a URI equal to this value as already tried, and for a live stream
     * onPrepareDialog then shows empty stream info without fetching. Saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. It is reset by the dialog's OK button or by
     * cancelling it, saved with the instance state, and forces an immediate playlist reload in
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Theme id looked up once on first use; it is passed to AppInfo to get the app name used as
     * the fallback share text.
     */
    int themeId = -1;
    private int toolbarSwatchColor;
    /**
     * Connection to AudioService. On connect it publishes the service, syncs the UI, merges the
     * two playlists and carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference, so the result can be null; the
            // code below and the rest of the activity test audioService for null before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is brought in line with the service before the playlist is merged, so a track
            // already playing or paused on this playlist is shown at once.
            updateSeekBar();
            do {
                // Blinking starts only when the service is paused on this same playlist; any other
                // state, or another playlist, leaves the time label steady.
                if (audioService == null || !isPlayingCurrentPlaylist()) {
                    break;
                }
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                } else {
                    break;
                }
            } while (false);
            do {
                // Playlist merge: when the service already holds a non-empty playlist that is the
                // same as ours, the service's instance is adopted so the current index and player
                // state match what is really playing. When the service holds nothing, ours is
                // handed over. When it holds a different playlist, both are left alone and no swap
                // happens.
                if (playlist == null || audioService == null) {
                    break;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // The adapter must be pointed at the adopted instance, otherwise the rows
                        // would keep drawing the old object's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit track from the intent wins over the generic "play from the start"
                // request; both flags are cleared so a reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            } while (false);
            // The icons follow the saved preferences first, so they are correct even when the
            // service's playlist was not adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the stale audioService reference remains until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it merges the shared "audio_cache.dat" file into
     * memory, switches the service to this activity's own cache file, and then runs a
     * CacheSyncTask that compares the cache records with this playlist and the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1578545889_6833c1f013_47ddc27d9b_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task is a non-static inner class, but it reads all its state through this
            // explicit activity field.
            cacheSyncTask.activity = Audioplayer_1578545889_6833c1f013_47ddc27d9b.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // pendingLoader is cleared together with the cache binding.
            pendingLoader = null;
        }
    };

    /**
     * Static entry points that take the activity as an argument, so a helper holding only an
     * activity reference can show the info dialog or clear the fetch state; each simply forwards
     * to the instance.
     */
    static void showTrackInfo(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity, AudioItem item,
            ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfoScroll(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity) {
        activity.pendingItem = null;
    }

    static void clearTrackInfoTask(Audioplayer_1578545889_6833c1f013_47ddc27d9b activity) {
        activity.pendingTask = null;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. With a title, the text is the title, followed by
     * whichever of album, artist and year are non-empty in parentheses, comma-separated, and for a
     * remote item a space and its URI. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". Without a title, the URI alone is used. A null item gives an empty
     * description. The result is always wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        do {
            if (item == null) {
                break;
            }
            String title = item.title;
            // A missing or empty title drops album, artist and year and uses only the URI; when
            // the URI is empty too, the description stays empty.
            if (title == null || title.length() <= 0) {
                String filenameOrUrl = item.uri;
                if (filenameOrUrl != null && filenameOrUrl.length() > 0) {
                    desc = item.uri;
                }
            } else {
                desc = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    desc += " (";
                    if (haveAlbum) {
                        desc += album;
                        if (haveArtist) {
                            desc += ", " + artist;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveArtist) {
                        desc += artist;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // Remote items also get their stream URI so that a receiver of the shared text can
                // open the stream.
                if (item.isRemote()) {
                    String streamUrl = item.uri;
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += streamUrl;
                }
            }
        } while (false);
        return getString(R.string.listening_to, desc);
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed: it checks the
     * external-storage write permission. When granted, it calls setRingtoneFromItem with the
     * RingtoneManager type matching requestType and clears the pending fields. Otherwise it asks
     * for the permission, using requestType itself as the request code, so
     * onRequestPermissionsResult can map codes 1, 2 and 3 back to the sound type. Types other than
     * 1 to 3 do nothing when the permission is already granted.
     */
    private void setRingtoneWithPermission(final int requestType, final int requestItem) {
        pendingRequestType = requestType;
        pendingRequestItem = requestItem;
        final int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            // The mapping from 1, 2 and 3 to ringtone, notification and alarm must match the
            // context-menu group ids and the cases in onRequestPermissionsResult.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(requestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(requestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(requestItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try requesting the permission again.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener handles both buttons: OK goes on to the system permission
                        // request with the saved type as the request code, while Cancel and any
                        // other button drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1578545889_6833c1f013_47ddc27d9b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the explanation dialog without a button counts as declining,
                        // so the pending request is dropped.
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load this screen's saved playlist JSON, passing
     * maxAgeMillis as the allowed age. onCreate passes 0 when a track-info dialog is open or
     * pending and one day otherwise. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver adopts the loaded playlist, or starts
     * an expand when nothing was loaded.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578545889_6833c1f013_47ddc27d9b_playlist.json");
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called once an info lookup finishes. It clears the pending task and item at once, then does
     * the UI work in a Runnable posted to the handler, which was created on the main thread with
     * the activity. There it closes the progress dialog 3, fills the trackInfo fields and opens
     * dialog 2. Artist, album and year are cleared, so onPrepareDialog hides those rows for this
     * kind of info.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audioplayer_1578545889_6833c1f013_47ddc27d9b.this.removeDialog(3);
                    // The empty ShoutcastInfo instance is compared by reference and treated like
                    // null, so only real stream data produces the status block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        // When the stream reports a current song, the dialog title becomes the
                        // track title, a blank line, and the song title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br
                                    + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block is built from localized lines separated by the platform
                        // line separator: online or offline status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        String desc = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        desc += br;
                        desc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        desc += br;
                        desc += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        desc += br;
                        desc += getString(R.string.metadata_max_listeners, info.maxListeners);
                        desc += br;
                        desc += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = desc;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The result is not used here.
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the file name is non-empty and the file exists at
     * the path the service gives for it; false in every other case, including when the service is
     * not bound.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URI is never "new", so onPrepareDialog shows empty stream info for a live stream
     * without a URI instead of starting a fetch.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Installs a freshly loaded or expanded playlist in the audio service while keeping playback
     * in step. When the service's playlist no longer matches the activity's playlist field and is
     * a different playlist from newPlaylist, the method returns and the service keeps playing what
     * it has. When it is the same playlist, the index of the service's current track is located in
     * newPlaylist and made current there. Example: the track the service is playing moved from
     * index 3 to 5 in the reload, so indexOfItem finds 5 and newPlaylist's current index becomes
     * 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Static call made before the playlists are compared; its effect is defined by
                // Playlist.
                Playlist.syncState();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only when the item there really is the
                    // track the service is playing. Otherwise the track is searched in the new
                    // list, first as an item, then by URI, and -1 if the service has no current
                    // item.
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any other index out of range, leaves newPlaylist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows and saveListPosition describe the real
                // state of the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached both after a sync and when the service had no playlist at all, so a service
            // with an empty slot always receives the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Since API 23 (M), changing the system sound settings needs the user-granted write-settings
     * access, checked with Settings.System.canWrite; on older versions this is treated as always
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean hasSettingsAccess;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasSettingsAccess = Settings.System.canWrite(this);
        } else {
            hasSettingsAccess = true;
        }
        return hasSettingsAccess;
    }

    /**
     * A null TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE, as on devices without a
     * radio, returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Turns the refresh action into a progress spinner. If the menu item does not exist yet, the
     * request is kept in progressPending and applied by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and always clears any pending spinner request, even when
     * the menu item is gone.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar
     * is looked up again on each call because onStop drops the reference. When the service is
     * missing or playing another playlist, everything is reset to "no track" and the list is
     * redrawn. Otherwise the bar is enabled, set from duration and position once the player is
     * prepared, and the progress ticks are restarted while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        do {
            if (seekBar == null) {
                break;
            }
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int audioDur = 0;
                int audioPos = 0;
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text is used only when no title view has been looked
                // up yet, or nothing, or "no track", is shown; a title set by a broadcast or an
                // error message is not overwritten on every refresh. playTrackAt clears
                // trackTitleView to force this refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                audioPos = audioService.getCurrentPosition();
                String time;
                if (audioPos != -1) {
                    seekBar.setProgress(audioPos);
                    time = TimeFormat.format(audioPos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                // A duration of -1 means none is known and shows "0:00".
                audioDur = audioService.getDuration();
                time = "0:00";
                if (audioDur != -1) {
                    time = TimeFormat.format(audioDur);
                }
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on each call. A drag seeks the service only while it
            // plays this playlist, but the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        do {
                            if (!isPlayingCurrentPlaylist()) {
                                break;
                            }
                            audioService.seekTo(progress);
                        } while (false);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } while (false);
    }

    /**
     * The in-memory playlist is handed to the manager through its static setter before the SAVE
     * intent is sent; the intent itself carries only the target file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578545889_6833c1f013_47ddc27d9b_playlist.json");
        Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink ticks and leaves the time label visible, so pausing, stopping or resetting
     * never leaves it hidden halfway through a blink.
     */
    private void stopBlinking() {
        do {
            if (blinkTimer == null || currentTimeView == null) {
                break;
            }
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        } while (false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1578545889_6833c1f013_47ddc27d9b_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Uses the shared static checker with the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatch colour of -1 means no colour was extracted, and the controls bar keeps its
     * background. The text and icon tints are recomputed in any case, from titleColor or, when
     * that is -1, from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * Chooses the two tints and applies them. primaryColor comes from titleColor, or, for -1, from
     * the toolbar theme's primary colour; an attribute id of 0 means no toolbar theme, and the
     * previous primaryColor is kept. secondaryColor starts equal to primaryColor and takes the
     * theme's secondary colour when a theme exists. Buttons, title and times get the primary tint,
     * while shuffle and repeat get the secondary one, which updateShuffleIcon and updateRepeatIcon
     * then use as their off state.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int thId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (thId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, thId));
            }
        } else {
            primaryColor = titleColor;
        }
        this.secondaryColor = this.primaryColor;
        int tbThId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tbThId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tbThId), primaryColor);
        }
        // re-color the playback controls with the computed colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid index, a track
     * that is not a live stream, and telephony when the type is a ringtone. The first check that
     * fails shows a toast and stops. Only when all pass is SetRingtoneService started with the
     * item, the playlist's asset folder and the RingtoneManager type; its result arrives as a
     * broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        do {
            if (!isExternalStorageMounted()) {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Only the ringtone type needs telephony; notification and alarm sounds can still be
            // set on devices without a phone radio.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                break;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } while (false);
    }

    /**
     * The label is looked up on first use and cached; onStop does not drop it, so it stays cached
     * across stop and start.
     */
    private void setCurrentTime(String time) {
        do {
            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(time);
            }
        } while (false);
    }

    /**
     * Starts a track: the position becomes current in the activity's playlist, the playlist is
     * handed to the service with resume turned off, and a play intent carries the index as
     * TRACK_INDEX. The item is read from the adapter, so a position the adapter cannot resolve, or
     * a missing service, stops the method after the index has been set. Clearing trackTitleView
     * makes the next updateSeekBar take the service's now-playing text.
     */
    private void playTrackAt(int pos) {
        do {
            if (playlist != null) {
                playlist.setCurrentIndex(pos);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem item = adapter != null ? adapter.getItem(pos) : null;
            if (item == null || audioService == null) {
                break;
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX", pos);
            startService(intent);
            trackTitleView = null;
            // After a disconnect the service reference may still exist without a binding. In that
            // case the method binds again, and the UI refreshes when the connection arrives;
            // otherwise it refreshes now.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        } while (false);
    }

    private void setTotalTime(String time) {
        do {
            if (totalTimeView == null) {
                totalTimeView = (TextView) findViewById(R.id.time_total);
            }
            if (totalTimeView != null) {
                totalTimeView.setText(time);
            }
        } while (false);
    }

    /**
     * Maps a RingtoneManager type to its localized label for the toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated before the view is touched, so the title survives in the saved
     * instance state even when the controls layout lacks a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        do {
            if (trackTitleView == null) {
                trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                trackTitleView.setText(title);
            }
        } while (false);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the four resource arrays: files,
     * titles, descriptions and track types. A playlist shell with this screen's id, current modes
     * and class name is built and handed to the manager through its static setter, and
     * SAVE_AFTER_EXPANDING makes the manager write the JSON file as well. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.action.EXPAND",
                        null, this.getApplicationContext(),
                        Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1578545889_6833c1f013_47ddc27d9b/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist local = expander.build();
        Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.setCurrentPlaylist(local);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_files);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_titles);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_descriptions);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_types);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME",
                "Audioplayer_1578545889_6833c1f013_47ddc27d9b_playlist.json");
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist: the adapter is created on first call and only re-pointed later,
     * and the saved scroll position is reapplied. It then carries out any pending autoplay, but
     * only when the service is stopped, or paused on another playlist, so a track that is playing
     * or paused on this list is not restarted. The autoplay flags are cleared in either case.
     */
    private void refreshList() {
        do {
            if (recyclerView == null) {
                break;
            }
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audioplayer_1578545889_6833c1f013_47ddc27d9b));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist == null || audioService == null) {
                break;
            }
            if (autoPlayTrack >= 0) {
                // Example: when the intent asks for track 4 and the service is paused on this same
                // playlist, nothing starts and autoPlayTrack is still reset to -1.
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                break;
            }
            if (!autoPlayPending) {
                break;
            }
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrent)) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        } while (false);

    }

    /**
     * A fixed preferences file name, so the shuffle and repeat choices stored here are read back
     * by any screen using the same name. The list position, by contrast, is kept in this
     * activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renriria.rilexingmusicofflinee.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from the saved preference first, then from the playlist, then from
     * the service, and finally OFF. loadSavedRepeatMode falls back to OFF when the key is missing,
     * so the later fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name, with OFF as the default. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        do {
            if (prefs == null) {
                break;
            }
            String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        } while (false);
        return repeatMode;
    }

    /**
     * Reads the shuffle mode stored under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     * An unknown name makes valueOf throw, as for the repeat mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        do {
            if (prefs == null) {
                break;
            }
            String playlistModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeText);
        } while (false);
        return playlistMode;
    }

    /**
     * Scrolls back to the first fully visible row recorded by saveListPosition, or to row 0 when
     * nothing was saved. The layout manager is only null before onCreate has created it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        int listIndex = 0;
        do {
            if (prefs == null) {
                break;
            }
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        } while (false);
    }

    /**
     * Records the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index, in this activity's preferences. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        do {
            if (layoutManager == null) {
                break;
            }
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            do {
                if (prefs == null) {
                    break;
                }
                SharedPreferences.Editor editor = prefs.edit();
                do {
                    if (editor == null) {
                        break;
                    }
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                } while (false);
            } while (false);
        } while (false);

    }

    /**
     * The main gate for UI updates: false unless both the service and the playlist exist and the
     * service holds the same playlist. Broadcasts, seek drags and the play/pause state are all
     * ignored for other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrent = false;
        do {
            if (audioService == null || playlist == null) {
                break;
            }
            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        } while (false);
        return isCurrent;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Left empty, so leaving the screen through Home has no extra effect.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The class names of possible parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setup order matters. The controls stub is inflated before the buttons are looked up, the
     * RecyclerView and its layout manager exist before refreshList can run, and instance state is
     * restored before the playlist decision, which depends on showingTrackInfo and the pending
     * info item. The playlist then comes either from the PlaylistManager asynchronously or is
     * built here from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1578545889_6833c1f013_47ddc27d9b_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        do {
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // With NO_ID, the inflated view keeps the id from its own layout instead of taking
                // one from the stub.
                stub.setInflatedId(View.NO_ID);
                // When inflation yields nothing the stub is hidden; the button lookups below then
                // find nothing and are skipped by their null checks.
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                    break;
                }
            } else {
                break;
            }
        } while (false);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        // A restored pending info item means a track-info fetch was cut off by recreation, which
        // makes the playlist reload below use a maximum age of 0.
        boolean haveTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfoTask = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title through setTrackTitle also stores it in statusText again.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        do {
            if (intent == null) {
                break;
            }
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            @SuppressWarnings("unused")
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        } while (false);
        // A fresh onCreate never asks for autoplay from the first track; only an explicit
        // AutoPlayTrack index can start playback.
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent; its result will
        // arrive as a broadcast. Without saved state, the expandable and refresh flags are
        // recomputed from the track type and file arrays, and a running expand shows the spinner.
        if (!Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_types, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track-info dialog is open or pending and one day
                // otherwise.
                loadPlaylistIfStale(this.showingTrackInfo || haveTrackInfoTask ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without a round trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1578545889_6833c1f013_47ddc27d9b/playlist_5";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_files, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_titles, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_descriptions, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_types, R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_files);
            }
            if (Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys change the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded in lastRotation.
            lastRotation = display.getRotation();
        }
        // The controls are first tinted from the theme with -1; onToolbarSwatchReady tints them
        // again when a swatch is available.
        applyThemeColors(-1);
    }

    /**
     * Two managed dialogs are built here. Id 2 is the track info dialog, whose inflated body is
     * kept in trackInfoView for onPrepareDialog. Id 3 is an indeterminate progress dialog shown
     * while info is fetched; cancelling it cancels the running task and removes the dialog so it
     * is built fresh next time. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog provides the container; the
                // reference is kept so its rows can be filled on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag, so
                                        // onSaveInstanceState and onCreate no longer treat the
                                        // dialog as open.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share entry is shown as an always-visible action with a share icon, or removed when
     * sharing is disabled. The refresh entry is kept and remembered only for expandable playlists;
     * a spinner requested before the menu existed is applied now. The menu is then passed to the
     * base class's three-argument variant with false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task and drops the service reference, so callbacks arriving after
     * destruction find no service.
     */
    @Override
    public void onDestroy() {
        do {
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            this.pendingItem = null;
            audioService = null;
        } while (false);
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and then expands the playlist. Share prefers the service's
     * now-playing text, plus the URI for a remote track, when the player is prepared; otherwise it
     * describes the playlist's current item, and as a last resort it uses the app name. Stop sends
     * the stop action. The repeat entries act only when a playlist exists. The shuffle entries
     * leave mHandled false, so the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mHandled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                mHandled = true;
                break;
            case R.id.share: {
                String trackDesc = "";
                do {
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        // The "no track" placeholder is never shared as a title.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            trackDesc = getString(R.string.listening_to, title);
                        }
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.isRemote()) {
                            if (trackDesc.length() > 0) {
                                trackDesc += " ";
                            }
                            trackDesc += track.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDesc = describeTrack(playlist.getCurrentItem());
                    }
                } while (false);
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                mHandled = true;
                break;
            }
            case R.id.stop:
                do {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } while (false);
                mHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                mHandled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    mHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    mHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    mHandled = true;
                }
                break;
        }
        if (!mHandled) {
            mHandled = super.onOptionsItemSelected(item);
        }
        return mHandled;
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id;
     * onContextItemSelected reads both back. Example: a long press on row 7 with all flags on adds
     * group 6 (track info, only when the item exists), 1 (ringtone, only with telephony), 2
     * (notification), 3 (alarm) and 4 (share), all with item id 7. A null playlist or an invalid
     * position adds nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int position) {
        do {
            if (playlist == null || !playlist.isValidIndex(position)) {
                break;
            }
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null) {
                contextMenu.setHeaderTitle(listItem.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        } while (false);
    }

    @Override
    public void onItemClicked(int position) {
        // Negative positions, which the adapter may report for rows with no position, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the list position and the group id selects the action; -1, or an unknown
     * group, goes to the base class, and every handled group returns true. Groups 11 to 19 are
     * handled here as well, each acting on the position carried in the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            switch (item.getGroupId()) {
                // Group 6 records the track and shows the progress dialog; onPrepareDialog for id
                // 3 then starts the matching info task.
                case 6:
                    do {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedItem);
                            if (track != null) {
                                pendingItem = track;
                                showDialog(3);
                            }
                        }
                    } while (false);
                    break;
                // Group 13 cancels a running download of the track, and only when the cache
                // service is bound.
                case 13:
                    do {
                        if (playlist == null || audioCacheService == null) {
                            break;
                        }
                        AudioItem track = this.playlist.getItem(selectedItem);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    } while (false);
                    break;
                // Group 19 deletes the cached copy, directly when the cache service is bound and
                // otherwise through a DELETE intent to that service.
                case 19:
                    do {
                        if (playlist != null) {
                            AudioItem track = this.playlist.getItem(selectedItem);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(track.uri);
                                } else {
                                    Intent removeCacheService =
                                            new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.DELETE",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    removeCacheService.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", track.uri);
                                    startService(removeCacheService);
                                }
                            }
                        }
                    } while (false);
                    break;
                // Group 18 restarts the track from the beginning. If it is the current track of
                // the playlist the service is playing, the service seeks to 0 and the stored
                // progress is reset too; otherwise only the stored progress is reset, which needs
                // the cache service. The list is redrawn only if something changed.
                case 18:
                    do {
                        if (audioService == null || playlist == null) {
                            break;
                        }
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(this.playlist.getItemUri(selectedItem), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getItemUri(selectedItem), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } while (false);
                    break;
                // Group 17 stops playback, but only when the row is the current track of the
                // playlist the service holds; stopping any other row would stop an unrelated
                // track.
                case 17:
                    do {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedItem)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    } while (false);
                    break;
                // Group 16 pauses, with the same rule: only the current track of the playing
                // playlist can be paused from its row.
                case 16:
                    do {
                        if (audioService == null || playlist == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || !playlist.isCurrentIndex(selectedItem)) {
                            break;
                        }
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    } while (false);
                    break;
                // Groups 14 and 15 both play the selected row.
                case 14:
                case 15:
                    playTrackAt(selectedItem);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it afterwards. A
                // PendingIntent for the play action carries the index, player type, playlist id,
                // manager prefix, title, and a nested PendingIntent that reloads the playlist
                // file. It is given to the cache service's download, or sent in a DOWNLOAD intent
                // when that service is not bound.
                case 11:
                    do {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem track = this.playlist.getItem(selectedItem);
                        if (track == null || !track.isCacheable() || track.type.isLiveStream()) {
                            break;
                        }
                        // Extras do not count when Android matches PendingIntents, so each one
                        // gets a fresh request code; otherwise a later download could re-use an
                        // earlier PendingIntent with its old track index.
                        int requestCode = RequestCodes.next();
                        final Playlist current = playlist;
                        String title = track.title;
                        Intent serviceIntent = new Intent("com.renriria.rilexingmusicofflinee.audio.action.PLAY",
                                null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX", selectedItem);
                        serviceIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            serviceIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYLIST_ID", current.id);
                        }
                        serviceIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.createLoadIntent(
                                this,
                                "Audioplayer_1578545889_6833c1f013_47ddc27d9b_playlist.json");
                        serviceIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadPlaylistIntent,
                                        0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null PendingIntent ends the action with an error toast instead of
                            // a download.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    } while (false);
                    break;
                // Group 12 only downloads, without autoplay, and only for cacheable tracks that
                // are not live streams; it goes directly to the bound cache service or sends a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    do {
                        if (playlist == null) {
                            break;
                        }
                        AudioItem track = this.playlist.getItem(selectedItem);
                        if (track != null) {
                            if (track.isCacheable() && !track.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent =
                                            new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(track.uri);
                                }
                            }
                        }
                    } while (false);
                    break;
                // Groups 1 to 3 set a sound. With write-settings access the flow moves on to the
                // storage-permission step; without it, the user is first sent to the
                // write-settings screen and onActivityResult continues the same request.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;
                // Group 4 shares the selected row, not the playing track. A missing playlist or
                // item shows a toast with the reason instead of opening the share sheet.
                case 4:
                    do {
                        if (!shareMenuEnabled) {
                            break;
                        }
                        AudioItem track = null;
                        String message = null;
                        Intent shareIntent = null;
                        do {
                            if (playlist == null) {
                                message = getString(R.string.error_no_playlist);
                                break;
                            }
                            track = playlist.getItem(selectedItem);
                            if (track == null) {
                                message = getString(R.string.error_could_not_get_selected_item);
                                break;
                            }
                            String trackDesc = describeTrack(track);
                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } while (false);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } while (false);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * For id 2, each optional row (artist, album, year, stream info, description) is shown with
     * its heading and divider only when its text is non-empty, and hidden otherwise; the title
     * falls back to "track has no title". For id 3 it starts the info fetch for pendingItem,
     * choosing a stream, asset or URL task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                do {
                    if (!showingTrackInfo || trackInfoView == null) {
                        break;
                    }
                    TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (v != null) {
                        v.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoArtist);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    v = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoAlbum);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    v = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoYear);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoShoutcast);
                            v.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    v = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (v != null) {
                            v.setText(trackInfoDescription);
                            v.setVisibility(View.VISIBLE);
                            // The scroll position is reapplied in a posted Runnable because the
                            // ScrollView has no content height until layout, and an earlier
                            // scrollTo would be clamped to 0.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                    }
                } while (false);
                break;
            case 3:
                final AudioItem item = this.pendingItem;
                // Without a pending item there is nothing to fetch; the posted helper runs after
                // this prepare call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audioplayer15785458896833c1f01347ddc27d9bClosure19(this));
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // A live stream whose URI is not new, or is null, gets empty stream info at
                    // once instead of another lookup.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    this.pendingItem = item;
                    Audioplayer15785458896833c1f01347ddc27d9bClosure16 streamResponder =
                            new Audioplayer15785458896833c1f01347ddc27d9bClosure16(this, item);
                    StreamTrackInfoTask task = new StreamTrackInfoTask(streamResponder);
                    this.pendingTask = task;
                    task.execute(new String[]{item.uri});
                    break;
                }
                this.pendingItem = item;
                Audioplayer15785458896833c1f01347ddc27d9bClosure17 responder =
                        new Audioplayer15785458896833c1f01347ddc27d9bClosure17(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(responder);
                    this.pendingTask = task;
                    try {
                        String filename = item.uri;
                        // Asset tracks are opened from the playlist's asset folder when one is
                        // set. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                        String assetFolder = playlist != null ? playlist.assetFolder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            filename = assetFolder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer15785458896833c1f01347ddc27d9bClosure18(this, item));
                        }
                    }
                    break;
                }
                UrlTrackInfoTask task = new UrlTrackInfoTask(responder);
                this.pendingTask = task;
                task.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * Ticks the sub-menu entry that matches the current shuffle and repeat modes, read through the
     * same preference-first lookups the toggle buttons use; OFF and any unlisted mode tick the
     * "repeat off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        do {
            if (shuffleItem == null) {
                break;
            }
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu == null) {
                break;
            }
            MenuItem subItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
            if (subItem != null) {
                subItem.setChecked(true);
            }
        } while (false);
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        do {
            if (repeatItem == null) {
                break;
            }
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu == null) {
                break;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int subItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem subItem = subMenu.findItem(subItemId);
            if (subItem != null) {
                subItem.setChecked(true);
            }
        } while (false);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types passed to requestPermissions. An empty grant
     * array means the request was interrupted and is treated as denied. The pending fields are
     * cleared after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Only expandable playlists are refreshed when the user returns. An EXPANDED status triggers a
     * new expand, a SAVED one reloads the file if it is older than a day, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        do {
            if (playlistIsExpandable) {
                AdManager.refresh();
                PlaylistStatus status = Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
                }
            }
        } while (false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saving the list position here, rather than in onStop, keeps it even when the activity is
     * killed before it stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending info item, the track-info text and the dialog state so onCreate can
     * restore them. The scroll offset is taken from the live view only while the dialog is open;
     * otherwise it is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the playback type, binds the audio service once (bindingPending prevents doubles while
     * a bind is under way), and binds the cache service. Each local receiver is registered once
     * and unregistered in onStop. updateSeekBar then shows whatever state is known before the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.renriria.rilexingmusicofflinee.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's return value is stored, so a failed bind is not later passed to
            // unbindService in onStop.
            cacheServiceBound = bindService(new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renriria.rilexingmusicofflinee.broadcast.STATE_CHANGED");
            filter.addAction("com.renriria.rilexingmusicofflinee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renriria.rilexingmusicofflinee.broadcast.POSITION_CHANGED");
            filter.addAction("com.renriria.rilexingmusicofflinee.broadcast.TRACK_CHANGED");
            filter.addAction("com.renriria.rilexingmusicofflinee.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renriria.rilexingmusicofflinee.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        updateSeekBar();
    }

    /**
     * The first step of setting a sound when write-settings access is missing: an explanation
     * dialog. OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the request. Cancel, other buttons and dismissal drop the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int requestItem) {
        pendingRequestType = requestType;
        pendingRequestItem = requestItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renriria.rilexingmusicofflinee"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If access is now granted and a request is still
        // pending, the flow continues at the storage-permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the which argument,
     * so callers must handle BUTTON_POSITIVE and BUTTON_NEGATIVE in one switch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync task, unbinds both services, unregisters the three receivers, and
     * drops the cached title and seek bar views so they are looked up again after restart. Any
     * refresh spinner is hidden too.
     */
    @Override
    public void onStop() {
        super.onStop();
        do {
            if (playlistIsExpandable) {
                if (Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.isSavingOrExpanding(this)) {
                    break;
                }
                savePlaylist();
            } else {
                break;
            }
        } while (false);

        do {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
        } while (false);
        do {
            // bindingPending counts too, because a bind that has not connected yet still has to be
            // undone.
            if (serviceBound || bindingPending) {
                unbindService(audioConnection);
                serviceBound = false;
                bindingPending = false;
            }
            if (cacheServiceBound) {
                unbindService(cacheConnection);
                cacheServiceBound = false;
            }
            if (audioServiceReceiver != null) {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
            if (setRingtoneReceiver != null) {
                broadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }
            if (playlistManagerReceiver != null) {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }
            trackTitleView = null;
            seekBar = null;
        } while (false);
        hideRefreshProgress();
    }

    /**
     * Each control is handled in its own block that compares the view id, so at most one block
     * acts per click. Play hands the playlist to the service and starts at the playlist's current
     * index, or 0 without a playlist. Pause and stop need a connected service.
     */
    @Override
    public void onClick(View v) {
        do {
            if (v == null) {
                break;
            }
            int id = v.getId();
            do {
                if (id != R.id.play) {
                    break;
                }
                do {
                    if (audioService == null) {
                        break;
                    }
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } while (false);
            } while (false);
            do {
                if (id != R.id.pause) {
                    break;
                }
                do {
                    if (audioService == null) {
                        break;
                    }
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } while (false);
            } while (false);
            do {
                if (id != R.id.stop) {
                    break;
                }
                do {
                    if (audioService == null) {
                        break;
                    }
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } while (false);
            } while (false);
            do {
                if (id != R.id.prev) {
                    break;
                }
                do {
                    // When the service is not playing this playlist, previous and next only move
                    // the local current index and redraw the rows, so the marked track changes
                    // without starting playback.
                    if (!isPlayingCurrentPlaylist()) {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } while (false);
            } while (false);
            do {
                if (id != R.id.next) {
                    break;
                }
                do {
                    if (!isPlayingCurrentPlaylist()) {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceTrigger.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } while (false);
            } while (false);
            do {
                if (id != R.id.indicator_shuffle) {
                    break;
                }
                {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the
                    // new state in a toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                }
            } while (false);
            do {
                if (id != R.id.indicator_repeat) {
                    break;
                }
                {
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            } while (false);
        } while (false);

    }

    /**
     * The service's playing flag counts only when it plays this playlist; otherwise the play
     * button is shown. Exactly one of play and pause is visible whenever both buttons exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying ? isPlayingCurrentPlaylist() : false;
        do {
            if (this.playButton == null) {
                this.playButton = (ImageButton) findViewById(R.id.play);
            }
            if (this.playButton != null) {
                if (isPlaying) {
                    this.playButton.setVisibility(View.GONE);
                } else {
                    this.playButton.setVisibility(View.VISIBLE);
                }
            }
        } while (false);
        do {
            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                if (isPlaying) {
                    this.pauseButton.setVisibility(View.VISIBLE);
                } else {
                    this.pauseButton.setVisibility(View.GONE);
                }
            }
        } while (false);
    }

    /**
     * The new repeat mode goes to the service, the playlist, the icon and the saved preference, in
     * that order, so all of them agree. The toast appears only for a non-empty message, so menu
     * choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        do {
            if (prefs == null) {
                break;
            }
            SharedPreferences.Editor editor = prefs.edit();
            do {
                if (editor == null) {
                    break;
                }
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            } while (false);
        } while (false);
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Off (and any unlisted mode) shows the plain repeat icon in the secondary tint. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint, so the
     * colour tells on from off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        do {
            if (repeatIcon != null) {
                switch (repeatMode) {
                    case OFF:
                        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIcon.setColorFilter(ThemeUtils.getAttrColor(Audioplayer_1578545889_6833c1f013_47ddc27d9b.this, R.attr.colorPrimary));
                        repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        } while (false);
    }

    /**
     * Re-uses one Toast: the text is replaced and the toast shown again, so a fast series of taps
     * does not pile up messages. Null or empty text is ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The activity's playlist is shuffled when SHUFFLE is chosen. The service's playlist takes the
     * same mode and is shuffled separately only when there is no local playlist or when
     * hasSameOrder says its order differs from the local one. The mode is saved under
     * "PLAYLIST_MODE", and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        do {
            if (prefs == null) {
                break;
            }
            SharedPreferences.Editor editor = prefs.edit();
            do {
                if (editor == null) {
                    break;
                }
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            } while (false);
        } while (false);
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; SEQUENTIAL and
     * any other mode set the shuffle icon again with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this
                .findViewById(R.id.indicator_shuffle);
        do {
            if (shuffleButton != null) {
                switch (mode) {
                    case SHUFFLE:
                        shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SEQUENTIAL:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        } while (false);
    }

    /**
     * Receives the audio service's local broadcasts and updates the controls. Every broadcast is
     * ignored while the service plays another playlist. STATE_CHANGED is parsed with valueOf, so a
     * missing or unknown state name throws. After any state change the list is redrawn so each row
     * can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renriria.rilexingmusicofflinee.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.STATE");
                intent.getIntExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title and the pause button, and resets the
                    // bar and time to zero while the new track loads.
                    case Preparing:
                        if (Audioplayer_1578545889_6833c1f013_47ddc27d9b.this.audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing calls updateSeekBar, which sets the duration and restarts the
                        // one-second progress ticks.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The bar may have been dropped in onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, but a "no track" text is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renriria.rilexingmusicofflinee.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renriria.rilexingmusicofflinee.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.renriria.rilexingmusicofflinee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.renriria.rilexingmusicofflinee.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do, a state change follows
            } else if ("com.renriria.rilexingmusicofflinee.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage =
                        intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renriria.rilexingmusicofflinee.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the PlaylistManager's answers. LOADED and EXPANDED both adopt the manager's playlist
     * with the saved shuffle and repeat modes, sync it into the service, redraw the list and
     * refresh the icons. LOADED also saves the playlist back and refreshes the seek bar and
     * blinking; EXPANDED hides the spinner. NOT_LOADED starts an expand, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            do {
                boolean isCurrent = false;
                if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                    do {
                        // Worked out before the playlist is swapped, by comparing against the old
                        // one. A service without any playlist also counts as current, so it
                        // receives the new list.
                        isCurrent = audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist local = Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.getCurrentPlaylist();
                        if (local != null) {
                            playlist = local;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                        } else {
                            break;
                        }
                        savePlaylist();
                        // When the service was on this playlist, it receives the adopted object
                        // directly, even after syncServicePlaylist.
                        if (isCurrent) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        updateSeekBar();
                        // The blink restarts when the service is paused on this playlist, because
                        // the swap may have reset the time label.
                        do {
                            if (audioService == null || !isPlayingCurrentPlaylist()) {
                                break;
                            }
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            } else {
                                break;
                            }
                        } while (false);
                    } while (false);
                } else if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // Nothing saved could be loaded, so the playlist is built again from the
                    // resource arrays.
                    expandPlaylist();
                } else if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    do {
                        isCurrent = audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist local = Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.getCurrentPlaylist();
                        if (local != null) {
                            playlist = local;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            updateShuffleIcon(getShuffleMode());
                            updateRepeatIcon(getRepeatMode());
                        } else {
                            break;
                        }
                        if (isCurrent) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    } while (false);
                    hideRefreshProgress();
                } else if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
                    // do nothing
                } else if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String statusString = intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS");
                    do {
                        if (statusString == null) {
                            break;
                        }
                        // An unknown status name makes valueOf throw.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    } while (false);
                }
            } while (false);

        }

    }

    /**
     * Background pass that compares the cache records with this playlist and with the files on
     * disk, run once each time the cache service connects. For each track the cache knows, a
     * download flag whose file is gone, or whose cache is disabled, is cleared, and a DOWNLOADED
     * state becomes cached or NONE depending on the file. With the audio service connected, queued
     * items are also prefetched and playback states are corrected. onStop cancels it, and the loop
     * checks isCancelled each round.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1578545889_6833c1f013_47ddc27d9b activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean bDidUpdate = false;
            // Nothing is done without both a playlist and the cache service; with no audio
            // service, only the on-disk check in the else branch runs.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean preFetchEnabled = CachePolicy.isPrefetchEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison item,
                    // and isCurrent is only used together with playlistPlaying below.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // the downloaded file must still be there
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    bDidUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                bDidUpdate = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With prefetch on, a queued, cacheable, non-live track starts
                            // downloading. A PLAYING or STREAMING mark left on a track that is not
                            // the current one of the playing playlist becomes STOPPED.
                            if (preFetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playlistPlaying || !isCurrent)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                bDidUpdate = true;
                            }
                        }
                        // The current track of the playing playlist is marked STREAMING, PLAYING
                        // or PAUSED from the service's live state, whether or not the cache
                        // already knew it.
                        if (playlistPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                bDidUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                bDidUpdate = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.contains(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // Example: a record flagged downloaded whose file no longer exists, or
                        // whose cache is disabled, is set as not cached; with the file present the
                        // record is left unchanged.
                        if (cacheItem.downloaded) {
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setCached(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setCached(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        bDidUpdate = true;
                    }
                }
            }
            // True when any record was changed, which tells onPostExecute to redraw the list.
            return bDidUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Runs on the main thread; after a cancel, or when nothing changed, the list is left
            // as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}

/*
 * Shows a playlist in a RecyclerView and drives playback by sending action intents to a bound
 * AudioService, mirroring its state in the seek bar, time labels, title line and play/pause
 * buttons. A second bound AudioCacheService holds per-track cache records that CacheSyncTask
 * reconciles with files after each bind. A PlaylistManager service loads, expands and saves the
 * playlist, passing it through a static slot and reporting back by local broadcast to
 * PlaylistManagerReceiver. Long-press actions set sounds after permission steps, share, manage
 * caching or fetch track info. onStart binds and registers everything and onStop undoes it, so
 * services may be null in between.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Implements the list adapter's click and context-menu callbacks, so the adapter reports a row
 * position and this class turns it into playback or menu actions; that position is used directly
 * as a playlist index throughout.
 */
public class Audioplayer_1578546188_ce8795a971_47822ec62c extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun;
    /**
     * Shared checker, created in the static block, that isParentReachable asks whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private int toolbarColor;
    /**
     * Last text written to the title line through setTrackTitle; it is saved in the instance state
     * and compared against the no_track string to decide when the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first bind completes, so every user checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService call in onStart until onStop or a disconnect; it keeps
     * the cache service from being bound twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records, started on each cache bind and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields below are filled by showTrackInfo, read by onPrepareDialog for dialog
     * 2, and round-tripped through the saved instance state so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3), read by onPrepareDialog to
     * pick a loader, and cleared once the info arrives or loading is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isDifferentHtml against a stream URI; a match makes live-stream info fall back
     * to empty metadata instead of starting a fetch. Being volatile, writes from another thread
     * are visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand
     * rather than one built in place; it decides whether loading, saving and refreshing run at
     * all.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; onServiceConnected or
     * refreshList consumes it, whichever gets there first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees the flag.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; the dialog's OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingLoader cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate reads the theme id from AppInfo; the share fallback uses it to look
     * up the app name.
     */
    int themeId;
    /**
     * A pendingRequestType of 1, 2 or 3 picks ringtone, notification or alarm; together with
     * pendingTrackIndex it remembers the request across the settings screen and the permission
     * prompt, and -1 in either field means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackType playerType;
    private Toast toast;
    /**
     * Both icon colours are replaced by applyThemeColors once onCreate finishes, and again when
     * the toolbar swatch is ready.
     */
    private int primaryIconColor;
    private int secondaryIconColor;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect;
     * bindRequested covers the gap after bindService is called but before the connection arrives,
     * so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Flags for which long-press actions are offered and honoured; all start true and are checked
     * both when the menu is built and when it is handled.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to defer UI work.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is played once the service and
     * playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    
    /**
     * Sets defaults and builds the callbacks: the two service connections, the blinking runnable
     * and the progress updater. Nothing here touches views, because the layout does not exist
     * until onCreate.
     */
    public Audioplayer_1578546188_ce8795a971_47822ec62c() {
        this.themeId = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlaybackType.STREAM;
        this.toast = null;
        this.primaryIconColor = -536870913;
        this.secondaryIconColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service. This assignment and the
                // serviceBound flag must come before refreshPlaybackUi, which reads both.
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.serviceBound = true;
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.refreshPlaybackUi();
                // When the service is paused on this same playlist, the elapsed-time label starts
                // blinking, matching what the Paused broadcast does.
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null && Audioplayer_1578546188_ce8795a971_47822ec62c.this.isPlayingCurrentPlaylist() && Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkTimer != null) {
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkTimer.start();
                }
                // Reconciles the two playlists. A service with no tracks takes the local playlist.
                // A service holding the same playlist wins instead: its instance replaces the
                // local one and is given to the adapter, so the rows show the service's current
                // track. A service playing a different playlist is left alone.
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist != null && Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null) {
                    final Playlist servicePlaylist = Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.setPlaylist(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.startPosition = 0;
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.setResumePlayback(false);
                    }
                    else if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist = servicePlaylist;
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.startPosition = 0;
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.setResumePlayback(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audioplayer_1578546188_ce8795a971_47822ec62c.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The explicit track from the intent takes priority over the pending track-0
                    // request, and both are cleared, so autoplay happens once.
                    if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.autoPlayTrack >= 0) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.playTrackAt(Audioplayer_1578546188_ce8795a971_47822ec62c.this.autoPlayTrack);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.autoPlayTrack = -1;
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.autoPlayPending = false;
                    }
                    else if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.autoPlayPending) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.playTrackAt(0);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.autoPlayPending = false;
                    }
                }
                // Both mode icons are redrawn from getShuffleMode and getRepeatMode after every
                // bind.
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.updateShuffleIcon(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getShuffleMode());
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.updateRepeatIcon(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Binding the cache service merges the shared cache file into the service, points
                // the service at this screen's own file, then starts CacheSyncTask. activity must
                // be assigned before execute, because doInBackground reads the playlist and both
                // services through it.
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.cacheBound = true;
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioCacheService.loadAndMerge("audio_cache.dat");
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioCacheService.setCurrentFile("Audioplayer_1578546188_ce8795a971_47822ec62c_cache.dat");
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.cacheSyncTask = new CacheSyncTask();
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.cacheSyncTask.activity = Audioplayer_1578546188_ce8795a971_47822ec62c.this;
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.cacheSyncTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.cacheBound = false;
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.cacheCallback = null;
            }
        };
        // Each run flips currentTimeView between visible and invisible and toggles blinkVisible,
        // so successive runs make the elapsed time blink while paused; stopBlinking leaves the
        // label visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.currentTimeView != null) {
                    if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkVisible) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkVisible = !Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkVisible;
                }
            }
        });
        // Polls the service position into the seek bar and the time label, then reposts itself
        // after 1000 ms only while the service is playing, so the loop ends by itself after a
        // pause or stop. A position of -1 shows "0:00".
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null && Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar != null) {
                    final int position = Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar.setProgress(position);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar.setProgress(position);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.setCurrentTimeText("0:00");
                    }
                    if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.isPlaying()) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar.postDelayed(Audioplayer_1578546188_ce8795a971_47822ec62c.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Returns "audio_event", built from "Audio" lower-cased plus "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1578546188_ce8795a971_47822ec62c_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Passes the label "material" to the shared checker together with this activity.
        return Audioplayer_1578546188_ce8795a971_47822ec62c.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Static package-level entry points that let other classes in this package update the
     * track-info state of a given activity instance.
     */
    static void showTrackInfo(Audioplayer_1578546188_ce8795a971_47822ec62c activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
    
    static void resetTrackInfoScroll(Audioplayer_1578546188_ce8795a971_47822ec62c activity) {
        activity.trackInfoScrollY = 0;
    }
    
    static void clearTrackInfoItem(Audioplayer_1578546188_ce8795a971_47822ec62c activity) {
        activity.gettingTrackInfo = null;
    }
    
    static void clearTrackInfoTask(Audioplayer_1578546188_ce8795a971_47822ec62c activity) {
        activity.trackInfoLoader = null;
    }
    
    /**
     * Clears the loader and the pending item at once, then posts the UI work so it runs on the
     * handler's thread whatever thread calls it. The posted work removes progress dialog 3, fills
     * the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.trackInfoLoader = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // When the info is neither null nor the info type's empty() value, the title
                    // gets the song title after a blank line, for example "Radio One", separator,
                    // separator, "Morning Show", and five status lines are built. Otherwise only
                    // the item title is kept and the status text is empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status picks the online string; the listener counts and the
                        // bitrate are formatted into the other four resource strings, one per
                        // line.
                        trackInfoShoutcast = Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections; only title, status and description can appear.
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoArtist = "";
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoAlbum = "";
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoYear = "";
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoDescription = audioItem.description;
                    // The scroll offset resets so a new info dialog opens at the top;
                    // onPrepareDialog applies this value after layout.
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoScrollY = 0;
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.showingTrackInfo = true;
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.showDialog(2);
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.isDifferentHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * True when uri is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri passes.
     */
    private boolean isDifferentHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * The main guard for service commands and UI sync: true only when the service exists, a local
     * playlist exists, and the service's playlist is the same one according to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * A cache file counts as available when the cache service is bound, the name is non-empty, and
     * a file exists at the path the service builds for it.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the return from the write-settings screen opened by
        // showWriteSettingsDialog. If access was granted, the pending request resumes through
        // setRingtoneWithPermission; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Below API level M there is no runtime grant, so writing system settings counts as allowed;
     * from M on it needs Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Stores the request first so the result handler can resume it, then asks the user. OK opens
     * the system write-settings page for this package with request code 50; Cancel or dismissing
     * the dialog clears the pending request.
     */
    private void showWriteSettingsDialog(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renriria.rilexingmusicofflinee"));
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingRequestType = -1;
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingRequestType = -1;
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Reuses one Toast, so quick successive messages replace each other instead of queueing; null
     * or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Builds the share line: the title, then artist, album and year in parentheses as present,
     * then the URI for remote items. For example, title "Song", artist "Ann" and album "Live" give
     * "Song (Ann, Live)", and album alone gives "Song (Live)". With no title, the URI alone is
     * used, or an empty string if there is none.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final int hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                final int hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
                final int hasYear = (year != null && year.length() > 0) ? 1 : 0;
                description = title;
                // The last else branch runs only when the year alone is present, giving the title,
                // " (", the year and ")".
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    if (hasArtist != 0) {
                        String details = title + " (" + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                        description = details + ")";
                    }
                    else if (hasAlbum != 0) {
                        String details = title + " (" + album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                        description = details + ")";
                    }
                    else {
                        String details = title + " (";
                        if (hasYear != 0) {
                            details = details + year;
                        }
                        description = details + ")";
                    }
                }
                // For remote items the URI is appended after a space, for example "Song (Ann) "
                // followed by the uri.
                if (audioItem.isRemote()) {
                    String prefix;
                    if (description.length() == 0) {
                        prefix = description;
                    }
                    else {
                        prefix = description + " ";
                    }
                    description = prefix + audioItem.uri;
                }
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when description is empty.
        return this.getString(R.string.listening_to, description);
    }
    
    /**
     * Records the request, then makes sure storage write permission is held. If it is not, this
     * shows a rationale dialog when the platform asks for one, or requests the permission
     * directly. The request type 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. With permission held, the sound is
     * set now and the pending request is cleared.
     */
    private void setRingtoneWithPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestType as the request code, because
                                // this dialog callback runs later than the call that set it.
                                ActivityCompat.requestPermissions(Audioplayer_1578546188_ce8795a971_47822ec62c.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingRequestType = -1;
                                Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingRequestType = -1;
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.pendingTrackIndex = -1;
                    }
                });
                // Returning here keeps the pending fields, so the permission result can still use
                // pendingTrackIndex.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            return;
        }
        // Maps request types to RingtoneManager types; any other value does nothing but still
        // clears the pending request.
        switch (requestType) {
            case 1: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Validates before handing off to SetRingtoneService. External storage must be mounted, a
     * playlist and a valid item must exist, live streams are refused, and a ringtone is refused on
     * devices without telephony. Each failure shows a long toast, most of them naming the sound
     * type.
     */
    private void startSetRingtone(final int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type as extras; results come back as local broadcasts to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                    intent.putExtra("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Turns a RingtoneManager type into its display label; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeLabel(final int type) {
        int labelId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                labelId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelId = R.string.notification_sound;
                break;
            }
        }
        return this.getString(labelId);
    }
    
    /**
     * Routes the music-control buttons by view id. Play hands the local playlist to the service
     * and sends its play action for the playlist's current index, or 0 with no playlist. Pause and
     * stop forward the service's actions, and shuffle and repeat cycle the modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Without a bound service the play button does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is the value used by every intent in this class that sets the
                    // extra.
                    intent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service only while it plays this playlist;
                // otherwise they just move the local playlist cursor and redraw the rows, without
                // starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-state toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is
                // persisted and announced by a toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Negative positions are ignored; otherwise the tapped row is played.
     */
    @Override
    public final void onItemClicked(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for one row. The row position is stored as each item's id and the
     * action as its group id: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
     * Ringtone also needs telephony. An invalid position or a missing playlist leaves the menu
     * empty.
     */
    @Override
    public final void populateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dispatches by group id, with the item id as the track position. Group 6 fetches track info;
     * groups 1 to 3 pass a write-settings check before the permission flow; 4 shares; 11 to 19
     * cover caching, download-then-play, playback and resetting progress. An id of -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // When settings cannot yet be written, the request is parked and the user
                        // is sent to the settings screen first; onActivityResult resumes it.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        }
                        else {
                            this.showWriteSettingsDialog(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        }
                        else {
                            this.showWriteSettingsDialog(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        }
                        else {
                            this.showWriteSettingsDialog(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                final String listeningText = this.describeNowPlaying(selected);
                                // Shares the selected track's line as plain text through
                                // ACTION_SEND, naming the app instead when the line is empty.
                                final String shareText = listeningText.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : listeningText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Downloads a cacheable, non-live track and plays it when done. The play intent
                // carries the index, the playlist id, the manager prefix, the title if any, and a
                // nested PendingIntent that loads this screen's playlist file; it is then wrapped
                // in a PendingIntent that the download receives as its autoplay action.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), so the platform's PendingIntent matching does
                            // not merge the load and play intents for different tracks.
                            final int requestCode = RequestCodes.next();
                            final Playlist selectedPlaylist = this.playlist;
                            final String title = selected.title;
                            final Intent playIntent = new Intent("com.renriria.rilexingmusicofflinee.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
                            if (selectedPlaylist != null) {
                                playIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYLIST_ID", selectedPlaylist.id);
                            }
                            playIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.actionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.createLoadIntent(this, "Audioplayer_1578546188_ce8795a971_47822ec62c_playlist.json");
                            playIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent starts the service with
                                // the same URI, autoplay flag and PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(selected.uri, false, true, service);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only, with no autoplay: the bound service is called directly, otherwise
                // the service is started with a DOWNLOAD intent.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                            else {
                                this.audioCacheService.download(selected.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; while it is unbound this does nothing.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                // Both groups play the given track.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service holds; the start position and resume flag are reset first.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Resets progress to the start. For the current track of the service's playlist it
                // also seeks to 0; in either case a bound cache service records progress 0 for the
                // URI. Rows are redrawn only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, either directly through the bound service or by
                // starting the service with a DELETE intent.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            }
                            else {
                                this.audioCacheService.deleteCache(selected.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else if (this.playlist != null) {
            // Track info works in two phases: the item is stored and progress dialog 3 is shown;
            // onPrepareDialog for dialog 3 then starts the loader, whose result leads to
            // showTrackInfo and dialog 2.
            final AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null) {
                this.gettingTrackInfo = selected;
                this.showDialog(3);
            }
        }
        return true;
    }
    
    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state, then loads, expands or builds the playlist. Services are not touched here; they
     * are bound in onStart.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1578546188_ce8795a971_47822ec62c_activity_title);
        // The control bar comes from a ViewStub; if inflation yields nothing, the stub is hidden.
        // NO_ID as the inflated id lets the inflated layout keep its own id.
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote, so the keys must match there. A saved
        // gettingTrackInfo counts as pending track info, which later makes the playlist load pass
        // a maximum age of 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored status text goes to the title view now, before any service state
            // arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores the spinner and refresh-item flags, so a spinner requested before
            // recreation comes back once the menu exists.
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Three paths are possible here. If the PlaylistManager is idle and the playlist is
        // expandable, a saved copy is loaded, accepting one up to a day old, or passing 0 while
        // track info is shown or pending. If it is idle and the playlist is not expandable, the
        // playlist is built here from resource arrays. If the manager is busy, its broadcast will
        // deliver the playlist, so only the flags and the spinner are set.
        if (!Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_types, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Builds the playlist with id
                // "Audioplayer_1578546188_ce8795a971_47822ec62c/playlist_6" from the files,
                // titles, descriptions and types arrays, using the saved shuffle and repeat modes
                // and this class name; expandPlaylist uses the same id.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1578546188_ce8795a971_47822ec62c/playlist_6";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_files, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_titles, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_descriptions, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.activityClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        }
        else {
            // On a fresh start with the manager busy, the expandable flag comes from the
            // resources; after recreation the restored value is kept.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_types, R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_files);
            }
            if (Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColors take its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 is the track-info view, inflated here and kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach its children; dialog 3 is an indeterminate progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader, clears the pending
                // item and removes dialog 3, so a later request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoLoader != null) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoLoader.cancel(true);
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoLoader = null;
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.gettingTrackInfo = null;
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Share is pinned to the action bar or removed. Refresh stays only for expandable playlists,
     * and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running track-info loader, then drops the pending item and the service reference
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the options menu: refresh saves the scroll position and re-expands the playlist; the
     * repeat items need a playlist; share builds a now-playing line; stop forwards the stop
     * action. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the prepared service's now-playing text, ignored when it equals no_track,
            // plus the URI for remote items; otherwise it describes the playlist's current item;
            // with nothing to describe, it names the app.
            case R.id.share: {
                String listeningText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                final String shareText = listeningText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId)) : listeningText;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Saves the list position on every pause, so restoreScrollPosition returns there after the
     * playlist is reloaded.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        // Reset here and set again in onRetainCustomNonConfigurationInstance, so it is true only
        // after a retain request since the last pause.
        this.retainingInstance = false;
    }
    
    /**
     * Scrolls to the saved first visible row, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, mapping RecyclerView.NO_POSITION to 0, plus the
     * playlist's player state name and current index; commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * For dialog 2, fills each section from the track-info fields and hides its heading, divider
     * and text when the value is null or empty; for example, an empty trackInfoYear hides all
     * three year views. A missing title shows track_has_no_title. For dialog 3, starts a loader.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the dialog has laid out its
                            // content, using the offset saved or reset earlier.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audioplayer_1578546188_ce8795a971_47822ec62c.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks a loader. Live streams use StreamTrackInfoTask on the URI unless
            // isDifferentHtml rejects it, which shows empty metadata at once. Asset items use
            // AssetTrackInfoTask on an opened asset descriptor, and all other items use
            // UrlTrackInfoTask. Each loader is kept in trackInfoLoader so the cancel handler and
            // onDestroy can stop it.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isDifferentHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        final Audioplayer1578546188Ce8795a97147822ec62cClosure16 receiver = new Audioplayer1578546188Ce8795a97147822ec62cClosure16(this, item);
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(receiver);
                        this.trackInfoLoader = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                final Audioplayer1578546188Ce8795a97147822ec62cClosure17 receiver = new Audioplayer1578546188Ce8795a97147822ec62cClosure17(this, item);
                if (item.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
                    this.trackInfoLoader = assetTask;
                    try {
                        final String uri = item.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.assetFolder : null;
                        // The asset path is the folder, "/" and the uri when the playlist has a
                        // non-empty asset folder, so "audio" and "a.mp3" give "audio/a.mp3";
                        // otherwise the uri is used alone.
                        final String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the loader and item are cleared and a
                        // follow-up runnable is posted to the handler.
                        ex.printStackTrace();
                        this.trackInfoLoader = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Audioplayer1578546188Ce8795a97147822ec62cClosure18(this, item));
                        }
                        return;
                    }
                }
                final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(receiver);
                this.trackInfoLoader = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, a different runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audioplayer1578546188Ce8795a97147822ec62cClosure19(this));
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; for repeat, any
     * value other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and name the sound type; on a grant
     * the stored track index is used. The pending request is cleared afterwards in every case,
     * including a denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * When the screen restarts with an expandable playlist, ads are refreshed and the manager
     * status is read: EXPANDED re-expands, SAVED reloads a copy up to a day old, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads. The scroll offset is taken from the live dialog view
     * only while the dialog is showing; otherwise the key is not written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Reads the playback type, binds the audio and cache services with BIND_AUTO_CREATE, and
     * registers three local receivers for service state, ringtone results and playlist manager
     * events. Each step is guarded, so a second onStart without an onStop does not repeat it.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind uses the START action with PLAYER_TYPE 0; the connection callback does the
            // playlist handoff.
            final Intent intent = new Intent("com.renriria.rilexingmusicofflinee.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next onStart.
            this.cacheBound = this.bindService(new Intent("com.renriria.rilexingmusicofflinee.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renriria.rilexingmusicofflinee.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the controls at once from the current service state; while the service is not yet
        // bound this shows the idle state until onServiceConnected redraws.
        this.refreshPlaybackUi();
    }
    
    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops view references so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is included, so a bind that has not connected yet is also unbound.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so they are found again later: refreshPlaybackUi sets seekBar itself and
        // setTrackTitle looks up the title view.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }
    
    /**
     * Looks up and caches the elapsed-time view on first use; does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Same lazy lookup for the total-time view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Always records the text in statusText, even when no view is found, so the text still reaches
     * the saved state.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Named preference file holding the shuffle and repeat modes; it is separate from
     * getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.renriria.rilexingmusicofflinee.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the stored REPEAT_MODE, or OFF when none was stored; a stored string that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    
    /**
     * The saved preference wins; the playlist, service and OFF fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    /**
     * Same order as getRepeatMode: the saved PLAYLIST_MODE first, then the playlist, then the
     * service, then SEQUENTIAL, with the fallbacks reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * SEQUENTIAL and unknown values redraw the plain icon in the secondary colour; SHUFFLE keeps
     * the current drawable and tints it with the primary colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * turning shuffle on; the service's list is not reshuffled when it already has the local
     * order. Then it redraws the icon, persists PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF uses the plain icon in the secondary colour; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the primary colour; unknown values get OFF's look.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Updates the service first, then the local playlist, the icon, the persisted REPEAT_MODE and
     * the optional toast. The options menu passes a null message, so no toast appears from there.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Binds the playlist to the list, creating the adapter on the first call and swapping its
     * playlist afterwards, then restores the scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1578546188_ce8795a971_47822ec62c));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist; && binds tighter than ||, so a service paused on this playlist, or one
                // that is playing, keeps going. The request is consumed either way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without an explicit track or a pending request there is nothing to do, and the
                // flag is left as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * Syncs the controls with the service. While it plays this playlist, the seek bar is enabled
     * with the track duration as its maximum, position and times are shown, the title is filled
     * when empty or no_track, the progress loop starts while playing, and a seek listener is
     * attached. Otherwise everything resets to idle, blinking stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String currentTime;
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the thumb either way.
                        if (fromUser && Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null) {
                            if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.isPlayingCurrentPlaylist()) {
                                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.seekTo(progress);
                            }
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The playlist is passed through the manager's static slot rather than the intent, then the
     * SAVE action runs with this screen's JSON file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.action.SAVE", null, this, Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.class);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", "Audioplayer_1578546188_ce8795a971_47822ec62c_playlist.json");
        Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Starts a fresh expansion: an empty playlist with this screen's id, modes and class is placed
     * in the manager's slot, the resource array ids and file name are passed, and the manager is
     * told to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1578546188_ce8795a971_47822ec62c/playlist_6";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_files);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_titles);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_descriptions);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1578546188_ce8795a971_47822ec62c_track_types);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", "Audioplayer_1578546188_ce8795a971_47822ec62c_playlist.json");
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; the outcome
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.action.LOAD", null, this, Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.class);
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.FILENAME", "Audioplayer_1578546188_ce8795a971_47822ec62c_playlist.json");
        intent.putExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Moves the local cursor; then, if the adapter has an item at that position and the service
     * exists, hands the playlist over and sends play for that index. Without a service nothing
     * plays, though the cursor has already moved.
     */
    private void playTrackAt(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX", position);
            this.startService(intent);
            // The title view is dropped so that refreshPlaybackUi looks it up again and fills in
            // the new track's title.
            this.trackTitleView = null;
            // If the service is not yet bound, this binds with the same play intent and lets
            // onServiceConnected redraw; otherwise it redraws now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    
    /**
     * Stops the blink and forces the label visible, because the timer may have stopped on the
     * hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shows pause only while playing this playlist and play otherwise; one button is shown and the
     * other is gone.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        int showPause;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * A color of -1 means take the toolbar theme's primary colour; other values are used directly.
     * The secondary colour is derived from the primary one through the toolbar theme, or equals it
     * when no theme is set. The transport buttons, title and times get the primary colour; shuffle
     * and repeat get the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryIconColor = color;
            }
        }
        else {
            this.primaryIconColor = color;
        }
        this.secondaryIconColor = this.primaryIconColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryIconColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackView = (TextView) this.findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.primaryIconColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryIconColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryIconColor);
        }
    }
    
    /**
     * A background of -1 leaves the control bar's colour unchanged; the icon colour goes straight
     * to applyThemeColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(iconColor);
    }
    
    /**
     * If the refresh item exists, it shows the progress layout now; otherwise progressWhenReady
     * defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean progressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            // The menu item is not created yet; start the spinner once it is.
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }
    
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    static {
        Audioplayer_1578546188_ce8795a971_47822ec62c.firstRun = true;
        Audioplayer_1578546188_ce8795a971_47822ec62c.parentChecker = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Handles local broadcasts from the audio service; every one is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audioplayer_1578546188_ce8795a971_47822ec62c.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.renriria.rilexingmusicofflinee.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.STATE");
                intent.getIntExtra("com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. Preparing
                // resets the progress and shows pause; Stopped resets and clears the title unless
                // it shows no_track; Playing does a full refresh; Paused shows play and starts
                // blinking. Every state change redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.setTrackTitle(Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getNowPlayingText());
                        }
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.updatePlayPauseButtons(true);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.stopBlinking();
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar != null) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar == null) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar = (SeekBar) Audioplayer_1578546188_ce8795a971_47822ec62c.this.findViewById(R.id.seekbar);
                        }
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar != null) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar.setProgress(0);
                        }
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.setCurrentTimeText("0:00");
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.updatePlayPauseButtons(false);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.stopBlinking();
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.statusText != null && !Audioplayer_1578546188_ce8795a971_47822ec62c.this.statusText.equals(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.no_track))) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.refreshPlaybackUi();
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.updatePlayPauseButtons(true);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.updatePlayPauseButtons(false);
                        if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkTimer != null) {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audioplayer_1578546188_ce8795a971_47822ec62c.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renriria.rilexingmusicofflinee.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks made by the service update the bar and the label; a missing extra gives
                // position 0.
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.renriria.rilexingmusicofflinee.extra.SEEK_POSITION", 0);
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.seekBar.setProgress(seekPosition);
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.renriria.rilexingmusicofflinee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While the service is stopped and the title is not
                // no_track, the text is replaced by "", so a stopped track shows a blank title.
                String nowPlayingText = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.no_track);
                }
                else if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null && Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audioplayer_1578546188_ce8795a971_47822ec62c.this.statusText != null && !Audioplayer_1578546188_ce8795a971_47822ec62c.this.statusText.equals(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.renriria.rilexingmusicofflinee.broadcast.TRACK_CHANGED".equals(action) && "com.renriria.rilexingmusicofflinee.broadcast.ERROR".equals(action)) {
                // The error text replaces the title line; TRACK_CHANGED takes no action.
                final String errorMessage = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renriria.rilexingmusicofflinee.SetRingtoneService.RINGTONE_SET".equals(action) || "com.renriria.rilexingmusicofflinee.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
    /**
     * Applies PlaylistManager results. LOADED and EXPANDED replace the local playlist with the
     * manager's, keep the saved modes, sync it with the service, redraw the list and icons, and
     * give the service the new playlist if it held this one or none. LOADED also saves again;
     * EXPANDED and ERROR_EXPANDING stop the spinner; NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = true;
                // isCurrent is decided before the swap: false without a service or when the
                // service holds a different playlist, and true when it holds none.
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService == null || (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaylist() != null && !Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist))) {
                    isCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = Audioplayer_1578546188_ce8795a971_47822ec62c.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audioplayer_1578546188_ce8795a971_47822ec62c.this.getShuffleMode();
                final Playlist currentPlaylist = Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist = currentPlaylist;
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist);
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.refreshList();
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.updateShuffleIcon(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getShuffleMode());
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.updateRepeatIcon(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getRepeatMode());
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.savePlaylist();
                    if (isCurrent) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.setPlaylist(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.startPosition = 0;
                    }
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.refreshPlaybackUi();
                    // Blinking resumes when the service is paused on the new playlist.
                    if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null && Audioplayer_1578546188_ce8795a971_47822ec62c.this.isPlayingCurrentPlaylist() && Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkTimer != null) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.expandPlaylist();
            }
            else if ("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = true;
                if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService == null || (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaylist() != null && !Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaylist().isSamePlaylist(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist))) {
                    isCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = Audioplayer_1578546188_ce8795a971_47822ec62c.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audioplayer_1578546188_ce8795a971_47822ec62c.this.getShuffleMode();
                final Playlist currentPlaylist = Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist = currentPlaylist;
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist);
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.refreshList();
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.updateShuffleIcon(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getShuffleMode());
                    Audioplayer_1578546188_ce8795a971_47822ec62c.this.updateRepeatIcon(Audioplayer_1578546188_ce8795a971_47822ec62c.this.getRepeatMode());
                    if (isCurrent) {
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.setPlaylist(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist);
                        Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.startPosition = 0;
                    }
                }
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.stopRefreshSpinner();
            }
            else if (!"com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.renriria.rilexingmusicofflinee.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING acts, by
                    // stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audioplayer_1578546188_ce8795a971_47822ec62c.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        
        /**
         * Carries the playback position from the service's playlist into a newly delivered one. If
         * the two differ in content but are the same playlist, the current index comes from the
         * service's current item. The service's playback state is then copied and the service
         * takes the new playlist. A different playlist returns early and leaves the service alone.
         */
        private void syncWithAudioService(final Playlist playlist) {
            if (Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService != null && playlist != null) {
                final Playlist servicePlaylist = Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.syncState();
                    if (!servicePlaylist.matches(Audioplayer_1578546188_ce8795a971_47822ec62c.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept when it still points at the current
                        // item; otherwise the item is searched for first as an item, then by URI.
                        // For example, with the service index at 4 and the item now at 6, index 4
                        // fails sameTrack, indexOfItem finds 6, and the cursor moves there.
                        if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getCurrentItem())) {
                            final AudioItem currentItem = Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = playlist.indexOfItem(currentItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one outside the list leaves the new playlist's cursor
                        // where it was.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    playlist.playerState = Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.getPlaybackState();
                }
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.setPlaylist(playlist);
                Audioplayer_1578546188_ce8795a971_47822ec62c.this.audioService.startPosition = 0;
            }
        }
    }
    
    /**
     * Background pass over the playlist that makes the cache service's records agree with the
     * files on disk and, when the audio service is bound, with what is playing. It returns whether
     * any record changed, and onPostExecute then redraws the rows unless the task was cancelled.
     * onStop cancels it, and it checks isCancelled once per track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; every step reads the playlist and the services
         * through it.
         */
        Audioplayer_1578546188_ce8795a971_47822ec62c activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean autoDownload = CachePolicy.isPrefetchEnabled();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrentTrack = track.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A record marked downloaded is unmarked when its file is missing
                                // or caching is off. A record in state DOWNLOADED but not yet
                                // marked becomes cached if the file exists and caching is on, and
                                // otherwise resets to NONE. For example, deleting a cached file
                                // turns downloaded from true to false.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With prefetch on, QUEUED tracks that are cacheable and not live
                                // start downloading. Otherwise, a PLAYING or STREAMING record that
                                // is not the current track here is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED; when the service is neither playing nor paused, the loop
                            // moves on without marking a change.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file reconciliation runs, and playback
                    // states are left untouched.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem track = this.activity.playlist.getItem(j);
                        if (track != null) {
                            final String uri = track.uri;
                            if (this.activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        /**
         * Redraws the rows only when the task was not cancelled, something changed, and the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Plays a playlist's tracks one at a time with a MediaPlayer, driven by start intents (play,
 * pause, stop, previous, next) and by clients bound through the binder. Each track gets a fresh
 * player that prepares asynchronously; completion advances the playlist, and an error stops
 * playback and broadcasts a message. State, track, now-playing text, seek position and errors go
 * out as local broadcasts, and the service stays in the foreground only while playing. A PLAY for
 * a playlist not held here sends that playlist's load intent and waits. Playlists arrive through
 * the static running reference and are posted to the main thread.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.renriria.rilexingmusicofflinee.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.renriria.rilexingmusicofflinee.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.renriria.rilexingmusicofflinee.audio.action.STOP";
    private static final String ACTION_PREV = "com.renriria.rilexingmusicofflinee.audio.action.PREV";
    private static final String ACTION_NEXT = "com.renriria.rilexingmusicofflinee.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.renriria.rilexingmusicofflinee.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.renriria.rilexingmusicofflinee.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.renriria.rilexingmusicofflinee.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.renriria.rilexingmusicofflinee.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.renriria.rilexingmusicofflinee.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.renriria.rilexingmusicofflinee.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.renriria.rilexingmusicofflinee.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.renriria.rilexingmusicofflinee.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.renriria.rilexingmusicofflinee.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.renriria.rilexingmusicofflinee.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.renriria.rilexingmusicofflinee.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.renriria.rilexingmusicofflinee.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.renriria.rilexingmusicofflinee.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.renriria.rilexingmusicofflinee.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here. It is volatile so
     * a read from any thread sees the latest instance.
     */
    static volatile AudioService running;

    /**
     * A position in milliseconds, applied once at the next prepare and then reset to zero.
     */
    public int startPosition;
    /**
     * Set on a transient focus loss while playing, or by setResumePlayback. A later focus gain
     * resumes only if this is set and the state is Paused.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until releasePlayer. Until then the position and duration getters
     * return -1 and seekTo does nothing.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    /**
     * Id of the playlist a PLAY is waiting for, with pendingTrackIndex as the index to play. It is
     * cleared when that playlist arrives or when the manager reports a failed load.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver managerReceiver;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Handler on the main looper, which moves playlists offered through the static hooks onto the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Notification channels exist from Android 8 on, and the channel must exist before
        // startForeground shows the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        // A newer instance may have replaced this one, so the reference is cleared only while it
        // still points here.
        if (running == this) {
            running = null;
        }
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Only PLAY changes the player type; every other action keeps it, and it is echoed in
            // every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // Unlike play(), previous always goes through playTrack, so the track restarts even
            // when the playlist stays on the same item.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceTrigger.MANUAL);
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        // -1 means no index was given; play() then falls back to the current index or to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id plays from the playlist already held, or reports that there
        // is none.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // not the playlist held here: have it loaded, and play once it arrives
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // The id and index are stored before the load is sent, so takePlaylist can
                // recognise the playlist when it arrives and play the right index.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                if (managerPrefix != null) {
                    watchPlaylistManager(managerPrefix);
                }
                try {
                    // On success nothing is played yet; takePlaylist starts playback once the
                    // playlist with this id is offered.
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending id. It then falls through to the
                    // error broadcast, as a missing load intent does.
                    pendingPlaylistId = null;
                }
            }
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        play(index);
    }

    /** Gives up the pending play when the playlist manager cannot load the playlist. */
    private void watchPlaylistManager(String prefix) {
        // Only one manager receiver is kept, so watching a new prefix drops the previous one.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
        }
        // The prefix from the PLAY intent names the manager's PLAYLIST_NOT_LOADED and ERROR
        // broadcasts.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either broadcast unregisters the receiver, even when nothing is pending. An
                // error is reported only if the PLAY is still waiting.
                broadcastManager.unregisterReceiver(this);
                managerReceiver = null;
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with 5 items, index -1 and current index 2, item 2 plays; if the current index
        // is also invalid, item 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Playing the track already loaded does not restart it. A paused track resumes, or stays
        // paused if focus is refused; a preparing or playing track is left alone; only a stopped
        // one starts afresh.
        if (player != null && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        playTrack(item);
    }

    private void advance(Playlist.AdvanceTrigger trigger) {
        // When there is no playlist or next reports false, playback stops and the service stops
        // itself.
        if (playlist != null && playlist.next(trigger)) {
            playTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void playTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // Releasing the old player also resets prepared, so position queries return -1 until the
        // new player is prepared.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The uri is shown when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(changed);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's asset folder when that folder is set
                // and non-empty: folder "music" with uri "a.mp3" opens "music/a.mp3".
                String folder = playlist != null ? playlist.assetFolder : null;
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing leaves the foreground state as it was, so changing track while playing
            // keeps the notification up.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable asset or a bad data source stops playback and broadcasts the exception
            // message, or the uri when there is no message.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    private void resume() {
        // If focus is refused, the player stays paused and the state does not change.
        if (requestFocus()) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Pause acts only while Playing, so a track that is still preparing goes on to start.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; bound clients keep it alive until they unbind.
        stopSelf();
    }

    private void fail(String message) {
        // Unlike stop(), fail keeps audio focus and does not stop the service.
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private boolean requestFocus() {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The start position is used once, so later tracks start at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // Without focus, the prepared track waits in Paused; a later focus gain resumes it only if
        // resumePlayback is set.
        if (requestFocus()) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        advance(Playlist.AdvanceTrigger.TRACK_END);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        fail("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumePlayback && state == PlaybackState.Paused) {
                resumePlayback = false;
                resume();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumePlayback = false;
            pause();
        } else if (state == PlaybackState.Playing) {
            // a transient loss: carry on when the focus comes back
            pause();
            resumePlayback = true;
        }
    }

    /**
     * The state is mirrored into the held playlist, and takePlaylist copies it into a fresh copy,
     * so the playlist always carries the player's state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Playing enters the foreground with a freshly built notification, so its text follows the
        // current track. Paused and Stopped leave the foreground and remove the notification, and
        // Preparing keeps whatever is shown.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        // Tapping the notification opens the playlist's activity by class name with
        // fromNotification set; without a class name, tapping does nothing. Request code 0 with
        // FLAG_UPDATE_CURRENT makes each build replace the extras of the same pending intent.
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Takes the fresh copy of the playlist being played, or the one a PLAY is waiting for. */
    private void takePlaylist(Playlist fresh) {
        // The playlist a PLAY is waiting for is taken as it is, replacing any held one, and plays
        // from the saved index.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(fresh.id)) {
            pendingPlaylistId = null;
            playlist = fresh;
            play(pendingTrackIndex);
            return;
        }
        // Otherwise a fresh copy replaces the held playlist only when isSamePlaylist says it is
        // the same playlist and it is a different object; anything else is ignored.
        if (playlist == null || playlist == fresh || !playlist.isSamePlaylist(fresh)) {
            return;
        }
        // The current track is looked up in the fresh copy, first by full match and then by uri,
        // so the copy points at the track being played. If neither lookup finds it, the copy keeps
        // its own current index.
        if (currentItem != null) {
            int index = fresh.indexOfItem(currentItem);
            if (index == -1) {
                index = fresh.indexOfUri(currentItem.uri);
            }
            if (fresh.isValidIndex(index)) {
                fresh.setCurrentIndex(index);
            }
        }
        fresh.playerState = state;
        playlist = fresh;
    }

    private static void offerPlaylist(final Playlist fresh) {
        final AudioService service = running;
        if (service != null && fresh != null) {
            // Posting to the main looper runs takePlaylist on the thread that runs onStartCommand,
            // so the playlist fields are not changed from the caller's thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(fresh);
                }
            });
        }
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        // the managers hand over the playlist they expanded from, not the result: it replaces nothing here,
        // the player hands the expanded one over
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /**
     * Returns -1 until the current player is prepared; getDuration does the same.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return player != null && currentItem != null && currentItem.isRemote();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Seeks before preparing are ignored, and the position broadcast goes out only for a seek
     * actually sent to the player.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * The action getters let bound clients build the start intents that onStartCommand handles.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}

/*
 * Tests AudioService, bound through a ServiceHost with its START action, with ShadowMediaPlayer
 * giving every data source a length of 5000 ms. A local receiver records the STATE extra of each
 * STATE_CHANGED broadcast in states and the message of each ERROR broadcast in errors, so tests
 * can assert the exact sequence of states. Commands go in as startService intents followed by a
 * run of the host. playFor idles the main looper, which is how tracks reach their end. The last
 * test covers loading a playlist the service does not hold, through the static onPlaylistLoaded
 * hook and a manager's PLAYLIST_NOT_LOADED broadcast.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.renriria.rilexingmusicofflinee.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // the device's media: every track lasts 5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("STATE_CHANGED")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        service = host.bind(AudioService.class, "com.renriria.rilexingmusicofflinee.audio.action.START");
    }

    /**
     * Passes the files as each of the first three arrays and "URL" as every type, so each entry's
     * uri is its file.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "URL");
        return new Playlist.PlaylistExpander(id, "com.renriria.rilexingmusicofflinee.Dashboard")
                .expand(files, files, files, types).build();
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra; NEXT and PAUSE are sent with -1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        app.startService(intent);
        host.run();
    }

    private static void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void playOfAnIndexPlaysItWithNotificationAndGoesOnAtTrackEnd() {
        Playlist list = playlist("test/one", "http://127.0.0.1/rain.mp3", "http://127.0.0.1/ocean.mp3", "http://127.0.0.1/forest.mp3");
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1/ocean.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        assertEquals(5000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Six seconds is past the 5 s length of ocean.mp3, so playback must have moved on to index
        // 2 and still be playing.
        playFor(6);
        assertEquals("http://127.0.0.1/forest.mp3", service.getCurrentItem().uri);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAtLastTrackStopsUnlessRepeatingAll() {
        Playlist list = playlist("test/two", "http://127.0.0.1/rain.mp3", "http://127.0.0.1/ocean.mp3");
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        // With repeat off, NEXT on the last of two tracks must end in Stopped, with position -1
        // and the foreground state ended. With ALL_TRACKS, the same NEXT wraps around to index 0.
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1/rain.mp3", service.getCurrentItem().uri);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        service.setPlaylist(playlist("test/three", "http://127.0.0.1/rain.mp3", "http://127.0.0.1/ocean.mp3"));
        send(service.getPlayAction(), 0);
        playFor(2);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        // Two seconds of idling put the position at 2000 ms or later. PLAY after PAUSE must resume
        // from there, with no second Preparing in states.
        assertTrue(pausedAt >= 2000);

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertTrue(service.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void failingDataSourceBroadcastsError() throws Exception {
        // The shadow player throws this IOException when given the URL as its data source; its
        // message must reach the ERROR broadcast unchanged, and the service must stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/broken.mp3"),
                new IOException("cannot open"));
        service.setPlaylist(playlist("test/four", "http://127.0.0.1/broken.mp3"));
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("cannot open"), errors);
        assertTrue(service.isStopped());
    }

    /**
     * A PLAY for a playlist id the service does not hold. It carries the manager's broadcast
     * prefix and a PendingIntent that broadcasts test.LOAD_PLAYLIST to ask for the playlist.
     */
    private void playFromOtherPlaylist(String id, int index) {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYLIST_ID", id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "test.PlaylistManager.");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 1, new Intent("test.LOAD_PLAYLIST"), 0));
        app.startService(play);
        host.run();
    }

    @Test
    public void hooksHandTheServiceFreshCopiesAndPendingPlays() {
        // a PLAY for a playlist the service does not hold has it loaded, then plays it
        playFromOtherPlaylist("test/five", 1);
        assertEquals("test.LOAD_PLAYLIST", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A loaded playlist with a different id must not start the pending play.
        AudioService.onPlaylistLoaded(playlist("test/other", "http://127.0.0.1/rain.mp3"));
        host.run();
        assertTrue(service.isStopped());
        Playlist loaded = playlist("test/five", "http://127.0.0.1/rain.mp3", "http://127.0.0.1/ocean.mp3");
        AudioService.onPlaylistLoaded(loaded);
        host.run();
        assertSame(loaded, service.getPlaylist());
        assertEquals("http://127.0.0.1/ocean.mp3", service.getCurrentItem().uri);

        // a fresh copy of the playlist being played takes its place, at the same track
        Playlist expanded = playlist("test/five", "http://127.0.0.1/forest.mp3", "http://127.0.0.1/rain.mp3",
                "http://127.0.0.1/ocean.mp3");
        AudioService.onPlaylistLoaded(expanded);
        host.run();
        assertSame(expanded, service.getPlaylist());
        // Ocean was index 1 in the old copy and is index 2 in the expanded one: the service keeps
        // playing the same track under its new index.
        assertEquals(2, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.playerState);

        // a playlist its manager could not load is not played when it turns up later
        playFromOtherPlaylist("test/six", 0);
        // The manager's prefix from the PLAY extras plus broadcast.PLAYLIST_NOT_LOADED. The
        // service must report error_no_playlist and drop the pending play, so test/six turning up
        // later leaves the playlist unchanged.
        Intent notLoaded = new Intent("test.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        host.run();
        assertEquals(Arrays.asList(app.getString(R.string.error_no_playlist)), errors);
        AudioService.onPlaylistLoaded(playlist("test/six", "http://127.0.0.1/rain.mp3"));
        host.run();
        assertSame(expanded, service.getPlaylist());
    }
}

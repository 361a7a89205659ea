/*
 * Drives the Audioplayer_1578546188_ce8795a971_47822ec62c activity under Robolectric against
 * services bound through a ServiceHost, and checks playlist loading, playback controls, menu modes
 * and cache sync. setUp fakes the device's media, then start builds the activity. run then idles
 * the loopers and hands every started-service intent to the host, recording the actions sent to
 * the PlaylistManager. Tests compare those action lists, the visible views, the playlist file in
 * the files directory and the service's state. restart tears the activity down, replaces the host
 * and its services, and starts again, so that settings must survive in storage rather than in
 * memory.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer2Test {
    /**
     * Name of the playlist file the player's manager writes into the app's files directory; tests
     * assert it exists after an expansion.
     */
    private static final String FILE = "Audioplayer_1578546188_ce8795a971_47822ec62c_playlist.json";
    /**
     * Expected row titles in list order; the three entries also match the service playlist size of
     * 3 asserted later.
     */
    private static final List<String> TRACKS = Arrays.asList("Piano", "Night", "Dream");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * host, service and cache are replaced together in setUp and restart, so they always belong to
     * the same ServiceHost.
     */
    private ServiceHost host;
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1578546188_ce8795a971_47822ec62c> controller;
    private Audioplayer_1578546188_ce8795a971_47822ec62c player;

    @Before
    public void setUp() {
        // the device's media: every track lasts a minute; assets are told apart by their place in the package
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The transform is static, so it applies to every MediaPlayer the services create during
        // the test.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new ServiceHost();
        service = host.bindPlayerServices();
        // The cache service is taken from the same host as the player service, so statuses set
        // here are seen by that host's services.
        cache = host.get(AudioCacheService.class);
    }

    /** Opens the player as the launcher does; returns what its PlaylistManager was asked to do. */
    private List<String> start() {
        Intent intent = new Intent().setClassName(app, Audioplayer_1578546188_ce8795a971_47822ec62c.class.getName());
        // setup() drives the activity from creation to visible, so the services it starts at
        // launch are queued before run() drains them.
        controller = Robolectric.buildActivity(Audioplayer_1578546188_ce8795a971_47822ec62c.class, intent).setup();
        player = controller.get();
        // Returning run()'s record lets a test assert, for example, that a first start produced
        // LOAD then EXPAND.
        return run();
    }

    /** The app starts again, with new services. */
    private void restart() {
        // The old activity is destroyed and its pending intents drained before the host is
        // replaced, so those intents reach the old services and not the new ones.
        controller.pause().stop().destroy();
        run();
        host = new ServiceHost();
        service = host.bindPlayerServices();
        cache = host.get(AudioCacheService.class);
        start();
    }

    /** ServiceHost.run(), noting the actions sent to the player's PlaylistManager. */
    private List<String> run() {
        List<String> actions = new ArrayList<>();
        // At most 50 rounds stops a chain of intents that keep starting further services; the loop
        // ends early once none is pending.
        for (int round = 0; round < 50; round++) {
            // Loopers are idled first so that work posted by the last delivery gets to start its
            // services before the queue is read.
            ServiceHost.idleLoopers();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                break;
            }
            // Only intents to a class ending in _PlaylistManager are recorded, reduced to the text
            // after the last dot; an action ending ".EXPAND" is recorded as "EXPAND".
            if (next.getComponent().getClassName().endsWith("_PlaylistManager")) {
                actions.add(next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
            }
            // Every intent, recorded or not, is delivered, so services other than the manager
            // still run.
            host.deliver(next);
        }
        return actions;
    }

    private RecyclerView list() {
        RecyclerView recycler = (RecyclerView) player.findViewById(R.id.recycler);
        // Measuring and laying out at 480x2000 makes the RecyclerView create its row views;
        // without this getChildCount stays 0.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private List<String> titles() {
        RecyclerView recycler = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private void startAndPlayFirst() {
        start();
        // Row 0 is "Piano", so after this the service is playing piano.wav.
        list().getChildAt(0).performClick();
        run();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(player).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private ColorFilter filter(int id) {
        return ((ImageButton) player.findViewById(id)).getColorFilter();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the drawable resource the icon was set from, which the repeat
        // tests compare against the repeat drawables.
        return shadowOf(((ImageButton) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartExpandsThePlaylistEntryAndSavesIt() {
        // With no saved file yet, the manager is asked to LOAD and then to EXPAND the playlist
        // from resources.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), start());

        assertEquals(TRACKS, titles());
        assertEquals(View.VISIBLE, player.findViewById(R.id.music_controls).getVisibility());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.readStatus(player));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() {
        start();
        // Destroying and draining leaves the saved playlist file in place for the next start.
        controller.pause().stop().destroy();
        run();

        // The second start reads the file, so the manager gets LOAD then SAVE and no EXPAND.
        assertEquals(Arrays.asList("LOAD", "SAVE"), start());
        assertEquals(TRACKS, titles());
    }

    @Test
    public void refreshExpandsAgain() {
        start();
        // The file is deleted first, so its existence afterwards proves the refresh wrote it
        // again.
        new File(app.getFilesDir(), FILE).delete();

        shadowOf(player).clickMenuItem(R.id.refresh);

        // A refresh asks only for EXPAND, with no LOAD before it.
        assertEquals(Arrays.asList("EXPAND"), run());
        assertEquals(TRACKS, titles());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void refreshThenLeavingKeepsTheServicePlayingItsTracks() {
        start();
        // Row 1 is "Night", so the next track in order is "Dream".
        list().getChildAt(1).performClick();
        run();
        shadowOf(player).clickMenuItem(R.id.refresh);

        // the manager finishes the EXPAND before the main thread has handled what it sent
        Intent expand = shadowOf(app).getNextStartedService();
        // The intent goes straight to the manager's onStartCommand instead of through run(), so
        // the main looper has not yet handled anything the manager sends back.
        host.get(Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.class).onStartCommand(expand, 0, 1);
        // Only background loopers are idled, which lets the manager's work finish while its
        // replies to the main thread stay queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // The activity is paused and stopped first; the main looper then handles the queued
        // replies while the activity is in the background.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, service.getPlaylist().size());
        // Advancing 61 s, past the 60000 ms length every track is given in setUp, ends "Night", so
        // the service must move on to "Dream" by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Dream", service.getCurrentItem().title);
        // After coming back, the list and the service still hold all three tracks.
        controller.restart().resume();
        run();
        assertEquals(TRACKS, titles());
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void tappingATrackPlaysIt() {
        startAndPlayFirst();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("piano.wav", service.getCurrentItem().uri);
        assertEquals("Piano", text(R.id.track_title));
        // The 60000 ms duration from the media info provider is shown as minutes:seconds, "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsActOnTheService() {
        startAndPlayFirst();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        click(R.id.next);
        assertEquals("Night", service.getCurrentItem().title);
        assertEquals("Night", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Piano", service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and progress 30000 ms; the service
        // position and the "0:30" label must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreRemembered() {
        startAndPlayFirst();
        // The shuffle filter while shuffle is off also serves as the "off" reference for the
        // repeat indicator.
        ColorFilter off = filter(R.id.indicator_shuffle);

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(off, filter(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, filter(R.id.indicator_shuffle));

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(off, filter(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        // Shuffle is turned back on before the restart, so a non-default shuffle mode and
        // ALL_TRACKS repeat must both be restored by the new services.
        menu(R.id.shuffle_mode_on);

        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertNotEquals(off, filter(R.id.indicator_shuffle));
        assertNotEquals(off, filter(R.id.indicator_repeat));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        startAndPlayFirst();

        menu(R.id.share);

        // The share intent is captured by the shadow and not launched; its text is the
        // listening_to string filled with the current title.
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(player.getString(R.string.listening_to, "Piano"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        startAndPlayFirst();

        menu(R.id.goto_current_track);

        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheSyncRunsWhenTheCacheServiceConnects() {
        start();
        // marked downloaded, but the file is not in the cache directory
        cache.setStatus("piano.wav", CacheItem.CacheState.DOWNLOADED);
        // Stopping and draining sends the activity to the background before it is brought back
        // with the cache service running.
        controller.pause().stop();
        run();

        controller.restart().resume();
        // The host is driven until the piano.wav entry returns to NONE, with 5000 as the limit
        // given to runUntil; the sync only gets there by finding the file missing.
        host.runUntil(() -> cache.getItem("piano.wav").state == CacheItem.CacheState.NONE, 5000);
    }
}

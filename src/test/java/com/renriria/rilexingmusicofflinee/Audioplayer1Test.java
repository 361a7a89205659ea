/*
 * Tests the player activity Audioplayer_1578545889_6833c1f013_47ddc27d9b the way the user reaches
 * it. The launcher is built and its first tile clicked, and the intent that click started is built
 * into the activity, with the services coming from ServiceHost.bindPlayerServices.
 * ShadowMediaPlayer gives every source a length of 125000 ms. Asset descriptors become data
 * sources named by their offset, so tags and failures can be attached to a single asset. Helpers
 * click views, menu items and context-menu entries and then run the host. Track-info tests wait
 * for the dialog and read its fields, and the stream tests serve statistics from a local
 * HttpServer.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer1Test {
    /**
     * Class name the launcher's first tile must start.
     */
    private static final String PLAYER = "com.renriria.rilexingmusicofflinee.Audioplayer_1578545889_6833c1f013_47ddc27d9b";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * startServices replaces it, so a test can start the app again with a fresh service.
     */
    private ServiceHost host = new ServiceHost();
    private AudioService audio;
    private ActivityController<Audioplayer_1578545889_6833c1f013_47ddc27d9b> controller;
    private Audioplayer_1578545889_6833c1f013_47ddc27d9b player;
    private HttpServer server;

    @Before
    public void setUp() {
        // the device's media: every track lasts 2:05; assets are told apart by their place in the package
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // asset() builds the same key from the descriptor's start offset, so tags or exceptions
        // registered on that key are the ones found for the matching asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        startServices();
    }

    @After
    public void tearDown() {
        // Only the stream tests start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private void startServices() {
        host = new ServiceHost();
        audio = host.bindPlayerServices();
    }

    /** Opens the player as the launcher does: its first tile. */
    private void open() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        layout(tiles);
        // Tile 0 belongs to this player; the list is laid out first so that it has a child view to
        // click.
        tiles.getChildAt(0).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PLAYER, intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audioplayer_1578545889_6833c1f013_47ddc27d9b.class, intent).setup();
        player = controller.get();
        host.run();
    }

    /**
     * A fixed 480 by 800 pixels gives the rows child views. getChildAt(position) then matches the
     * adapter position only while every row fits and the list has not scrolled.
     */
    private static void layout(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) player.findViewById(R.id.recycler);
        layout(recycler);
        return recycler.getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(player).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a track and picks a context menu entry. */
    private void contextMenu(int position, int title) {
        // The long press opens the context menu as an AlertDialog, and idling the main looper lets
        // it show before the test reads it.
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Clicks each entry whose title equals the wanted string; if none matches, nothing is
        // clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (player.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.clickOnItem(i);
            }
        }
        host.run();
    }

    /** Waits for the track info dialog and returns it. */
    private Dialog trackInfo() {
        // Runs the host until a support AlertDialog is showing, up to the 5000 limit.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, which the tests use to check that a tag was left out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void playFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    @Test
    public void opensWithItsPlaylistAndTheMusicControls() {
        open();
        assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Rain", ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Birds in the forest", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.music_controls).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(player.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(player.getString(R.string.Audioplayer_1578545889_6833c1f013_47ddc27d9b_activity_title),
                player.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tapPlaysAndTheControlsDriveTheService() {
        open();
        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Ocean", audio.getCurrentItem().title);
        assertEquals("Ocean", text(R.id.track_title));
        // 125000 ms is 125 s, that is 2 min 5 s, shown as 2:05.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
        playFor(3);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        // One key step must carry the bar from about 3000 to past 8000, the service's position
        // must follow to within 100 ms, and the current-time label must show the bar's value.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run();
        assertTrue(seekBar.getProgress() > 8000);
        assertEquals(seekBar.getProgress(), audio.getCurrentPosition(), 100);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        click(R.id.next);
        assertEquals("Forest", audio.getCurrentItem().title);
        assertEquals("Forest", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Ocean", audio.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        // Stop must reset the current-time label to 0:00 and show the play button again.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreRememberedOnTheNextStart() {
        open();
        ImageView shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
        ImageView play = (ImageView) player.findViewById(R.id.play);
        // The shuffle indicator shares the play button's color filter only while shuffle is on;
        // after a restart this shows that the mode was remembered.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        // Takes the activity all the way down before the app is started again.
        controller.pause().stop().destroy();

        // the app starts again, with a new audio service
        startServices();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        shuffle = (ImageView) player.findViewById(R.id.indicator_shuffle);
        assertEquals(((ImageView) player.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        assertNotEquals(((ImageView) player.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) player.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds the data source from the asset's descriptor, start offset and length, giving the same
     * offset-based key that the transform set up in setUp produces.
     */
    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws IOException {
        DataSource rain = asset("rain.wav");
        ShadowMediaMetadataRetriever.addMetadata(rain, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nature");
        ShadowMediaMetadataRetriever.addMetadata(rain, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata(rain, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Rain", text(dialog, R.id.title_text));
        assertEquals("Nature", text(dialog, R.id.artist_text));
        assertEquals("Sounds", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("Soft rain", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfUnreadableTagsShowsTheTrackWithoutThem() throws IOException {
        // Reading the tags of ocean.wav throws. The dialog must still show the title and
        // description, with the artist and year fields hidden.
        ShadowMediaMetadataRetriever.addException(asset("ocean.wav"), new IllegalArgumentException("no tags"));
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Ocean", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.year_text));
        assertEquals("Ocean waves", text(dialog, R.id.description_text));
    }

    /** A Shoutcast server on 127.0.0.1 that answers 7.html with the given status and body. */
    private String shoutcast(int status, String body, AtomicInteger requests) throws IOException {
        return shoutcast(0, status, body, requests);
    }

    /**
     * Port 0 takes a free port, and a given port lets a test start the server again at the same
     * address. The returned URL points at the stream path /;stream.mp3 on the same host and port
     * as /7.html, and each request to /7.html is counted.
     */
    private String shoutcast(int port, int status, String body, AtomicInteger requests) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** The player's data holds no stream: the service holds its playlist with one, as after a playlist update. */
    private void holdStreamPlaylist(String url) {
        // The service holds a playlist with this id and one STREAM item.
        audio.setPlaylist(new Playlist.PlaylistExpander("Audioplayer_1578545889_6833c1f013_47ddc27d9b/playlist_5", PLAYER)
                .expand(new String[]{url}, new String[]{"Night radio"}, new String[]{"Live"}, new String[]{"STREAM"})
                .build());
    }

    @Test
    public void trackInfoOfAStreamShowsTheListenerFigures() throws IOException {
        holdStreamPlaylist(shoutcast(200,
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Calm, Waves</body></html>",
                new AtomicInteger()));
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        String br = System.getProperty("line.separator");
        // The title field joins the track title and the song title from the statistics with a
        // blank line between them.
        assertEquals("Night radio" + br + br + "Calm, Waves", text(dialog, R.id.title_text));
        // From the body "12,1,30,100,9,128,Calm, Waves" the expected lines take 12 and 9 as
        // current listeners, 30 as peak, 100 as maximum and 128 as bitrate. The song title "Calm,
        // Waves" keeps its comma, so everything after the sixth comma belongs to the title.
        assertEquals(player.getString(R.string.metadata_status_online) + br
                + player.getString(R.string.metadata_current_listeners, 12, 9) + br
                + player.getString(R.string.metadata_peak_listeners, 30) + br
                + player.getString(R.string.metadata_max_listeners, 100) + br
                + player.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatsIsNotAskedAgain() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        holdStreamPlaylist(shoutcast(404, "not here", requests));
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Night radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        // (Robolectric prepares a managed dialog only when it creates it: the server tells what was asked)
        contextMenu(0, R.string.audio_context_menu_track_info);
        trackInfo();
        // After a 404, the second opening must not query the server again: the count stays at 1.
        assertEquals(1, requests.get());
    }

    @Test
    public void aStreamThatCouldNotBeReachedIsAskedAgain() throws IOException {
        String url = shoutcast(200, "<body>3,1,3,50,2,64,Rain song</body>", new AtomicInteger());
        int port = server.getAddress().getPort();
        // Stopped before the player asks, so the first query cannot connect.
        server.stop(0); // the server is down
        holdStreamPlaylist(url);
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = trackInfo();
        assertEquals("Night radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        AtomicInteger requests = new AtomicInteger();
        shoutcast(port, 200, "<body>3,1,3,50,2,64,Rain song</body>", requests); // and up again
        contextMenu(0, R.string.audio_context_menu_track_info);
        trackInfo();
        // The server restarted on the same port, so the same URL is valid again. A failed
        // connection is not remembered the way a 404 is, and this time the server must be queried.
        assertEquals(1, requests.get());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        row(2).performClick();
        host.run();
        menu(R.id.share);
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Share from the options menu names the playing track (row 2, Forest). Share from the
        // context menu names the long-pressed row, here Rain, not the track that is playing.
        assertEquals(player.getString(R.string.listening_to, "Forest"), sent.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(0, R.string.audio_context_menu_share);
        sent = shadowOf(player).getNextStartedActivity();
        assertEquals(player.getString(R.string.listening_to, "Rain"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        open();
        menu(R.id.goto_current_track);
        // Nothing has been played yet, so a toast must say there is no current track.
        assertEquals(player.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        open();
        ActionBar actionBar = player.getSupportActionBar();
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        menu(android.R.id.home);
        Intent up = shadowOf(player).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // The home item must start the launcher and finish the player.
        assertTrue(player.isFinishing());
    }
}

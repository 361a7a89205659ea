/*
 * Exercises Playlist under Robolectric: saving and reloading through PlaylistStorage, walking a
 * shuffled order with next and previous under each repeat mode, and turning playlist files into
 * their tracks with PlaylistExpander. The playlist helper builds an in-memory list of asset
 * tracks. The serve helper starts a local HttpServer whose handler waits on a latch before it
 * answers, so a test can let the reply go at once or hold the expander in the middle of a
 * download. The server goes into a shared field so tearDown can stop it after each test.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero stops at once, so a handler still parked on its latch does not hold
            // up the next test.
            server.stop(0);
        }
    }

    /**
     * Builds count ASSET tracks and passes one array as uris, titles and descriptions, so count 3
     * gives track0.wav, track1.wav and track2.wav; "test.Owner" is what the load test expects back
     * as activityClassName.
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/list", "test.Owner");
        return expander.expand(files, files, files, types).build();
    }

    /**
     * Reads getItemUri for each index in order, so an expanded playlist can be compared with a
     * plain list.
     */
    private List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItemUri(i));
        }
        return uris;
    }

    private String serve(String path, String body, CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL uses the real port read back
        // from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // Counted down before the wait, so a test knows the expander's request has reached the
            // server while the reply is still held.
            requested.countDown();
            try {
                // A latch already at zero passes straight through; the wait's result is ignored,
                // so after ten seconds the handler answers anyway.
                release.await(10, TimeUnit.SECONDS);
                byte[] bytes = body.getBytes("UTF-8");
                // The content length is the UTF-8 byte count, not the character count of body.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                // On any failure in the handler, such as a client that has gone away, the exchange
                // is closed rather than left open.
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistAndMissingFileIsNotFound() throws Exception {
        Playlist saved = playlist(3);
        saved.getItem(1).artist = "Artist";
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistStorage(saved).save(app, "test_playlist.json");

        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // A fresh, empty storage does the loading, so every asserted value has to come from the
        // file.
        storage.load(app, "test_playlist.json");
        assertFalse(storage.isFailed());
        // The timestamp must fall within the last minute, so a value of zero would fail.
        assertTrue(System.currentTimeMillis() - storage.timestamp < 60000);
        Playlist loaded = storage.buildPlaylist(app);
        assertTrue(loaded.matches(saved));
        assertEquals("test.Owner", loaded.activityClassName);
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // A name that was never saved makes load throw FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistStorage().load(app, "none_playlist.json"));
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist(10);
        // Index 4 is made current before shuffle, so the shuffled order has to begin at that
        // track.
        list.setCurrentIndex(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(list.getCurrentIndex());
        // Steps forward with the repeat mode left as built until next returns false; ten distinct
        // entries out of ten steps means each track played exactly once.
        while (list.next(Playlist.AdvanceTrigger.MANUAL)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(10, new HashSet<>(played).size());
        assertEquals(10, played.size());
        assertEquals(4, (int) played.get(0));

        // repeating all wraps to the start of the order; repeating one replays a track that ended
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Past the end of the order, ALL_TRACKS wraps to its first entry, which is track 4.
        assertTrue(list.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(4, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceTrigger.TRACK_END));
        assertEquals(4, list.getCurrentIndex());
        // At the start of the order previous has nowhere to go and returns false.
        assertFalse(list.previous());
    }

    @Test
    public void expandingReplacesPlaylistFilesByTheirTracks() throws Exception {
        // A latch at zero lets the server reply without waiting.
        CountDownLatch open = new CountDownLatch(0);
        // The EXTINF line titles the relative first.mp3, which resolves against the playlist's own
        // URL; the blank line yields no track; the absolute URL is kept as it is.
        String url = serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,First\nfirst.mp3\n\nhttp://127.0.0.1/second.mp3\n",
                new CountDownLatch(1), open);
        Playlist expanded = new Playlist.PlaylistExpander("test/web", "test.Owner")
                .expand(new String[]{"a.wav", url}, new String[]{"A", "Radio"}, new String[]{"", "Web"},
                        new String[]{"ASSET", "URL_PLAYLIST"}).build();
        // a.wav stays in place, and the URL_PLAYLIST entry is replaced by its two tracks, giving
        // three items.
        assertEquals(Arrays.asList("a.wav", url.replace("radio.m3u", "first.mp3"), "http://127.0.0.1/second.mp3"),
                uris(expanded));
        assertEquals("First", expanded.getItem(1).title);
        assertEquals(AudioItem.TrackType.URL, expanded.getItem(2).type);

        // the second player's arrays list an asset playlist, sleep.m3u
        String prefix = "Audioplayer_1578546188_ce8795a971_47822ec62c_track_";
        int files = app.getResources().getIdentifier(prefix + "files", "array", app.getPackageName());
        int types = app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName());
        // Both resources are passed by id, the types array first, and the check must hold before
        // the asset playlist is expanded.
        assertTrue(Playlist.isExpandable(app, types, files));
        Playlist assets = new Playlist.PlaylistExpander(app).addTracks(app, files,
                app.getResources().getIdentifier(prefix + "titles", "array", app.getPackageName()),
                app.getResources().getIdentifier(prefix + "descriptions", "array", app.getPackageName()), types).build();
        // The asset playlist in those arrays expands to three wav files in its own order.
        assertEquals(Arrays.asList("piano.wav", "night.wav", "dream.wav"), uris(assets));
        assertEquals("Night", assets.getItem(1).title);
    }

    @Test
    public void cancelStopsAnExpansionUnderWay() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // release is held, so the server stalls after the request arrives and the expander stays
        // blocked on the download.
        String url = serve("/slow.pls", "[playlist]\nFile1=http://127.0.0.1/a.mp3\n", requested, release);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/slow", "test.Owner");
        Thread worker = new Thread(() -> expander.expand(new String[]{url}, new String[]{"Slow"}, new String[]{""},
                new String[]{"URL_PLAYLIST"}));
        worker.start();
        try {
            // Once the request is seen, the expander is known to be running and waiting on the
            // server.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());
            expander.cancel();
            // The worker has to end within five seconds while the reply is still held, so cancel
            // must end the blocked expansion.
            worker.join(5000);
            assertFalse(worker.isAlive());
        } finally {
            // Released in finally so the handler thread ends even when an assertion fails.
            release.countDown();
        }
        assertTrue(expander.isCancelled());
        // After a cancel, build gives null rather than a partial playlist.
        assertNull(expander.build());
    }
}

/*
 * Runs the same playlist scenarios against each of eight PlaylistManager services, plus two cases
 * against one of them. Manager wraps one manager class. It finds the class's static helpers by
 * return type and argument count, builds LOAD and EXPAND intents with the class's own action
 * prefix, sends them through a ServiceHost, and records every local broadcast the manager sends
 * back. Tests then check the order of broadcasts, their STATUS and PLAYLIST_ID extras, the status
 * helper, the current playlist and the file in the files directory. EachManager is parameterized
 * over the classes; Cases covers a stale file and a cancellation made while a download is in
 * progress.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(Enclosed.class)
public class PlaylistManagersTest {
    /**
     * The extra-name prefix is the same for every manager; only the action and broadcast prefix
     * comes from each class.
     */
    static final String EXTRA = "com.renriria.rilexingmusicofflinee.PlaylistManager.extra.";
    static final String PLAYER = "Audioplayer_1578545889_6833c1f013_47ddc27d9b";
    /**
     * Every manager is driven with this player's track resources and playlist file name.
     */
    static final String FILE = PLAYER + "_playlist.json";

    /** A manager as the players reach it: its own static helpers, its intents and its local broadcasts. */
    static class Manager {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceHost host = new ServiceHost();
        /**
         * Every broadcast received, in arrival order; names() and last() both read this list.
         */
        final List<Intent> heard = new ArrayList<>();
        final Class<?> cls;
        final String prefix;
        final String actions;

        Manager(Class<?> cls, String actionSegment) {
            this.cls = cls;
            // The prefix comes from the class's static helper that takes no arguments and returns
            // a String.
            this.prefix = (String) helper(String.class);
            // actionSegment is "" for the first manager and "action." for the rest, so actions is
            // the prefix with or without "action.".
            this.actions = prefix + actionSegment;
            IntentFilter filter = new IntentFilter();
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // The receiver listens for five broadcast names; anything else the manager sends
                // is not recorded.
                filter.addAction(prefix + "broadcast." + b);
            }
            // An intent only matches if all its categories are in the filter, so adding DEFAULT
            // lets broadcasts carrying that category still be heard.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, filter);
        }

        /** Calls the manager's static helper that returns {@code returns} from these arguments (names differ per manager). */
        Object helper(Class<?> returns, Object... args) {
            // A method matches on being static and non-synthetic, on its return type and on its
            // argument count; the first match is invoked with a null receiver. For example,
            // helper(PlaylistStatus.class, app) finds the one-argument static that returns a
            // PlaylistStatus.
            for (Method m : cls.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && !m.isSynthetic() && m.getReturnType() == returns
                        && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(null, args);
                    } catch (ReflectiveOperationException e) {
                        // Reflective failures are turned into assertion failures so the test
                        // reports them directly.
                        throw new AssertionError(e);
                    }
                }
            }
            throw new AssertionError("no helper returning " + returns + " in " + cls);
        }

        PlaylistStatus status() {
            return (PlaylistStatus) helper(PlaylistStatus.class, app);
        }

        Playlist current() {
            return (Playlist) helper(Playlist.class);
        }

        void setCurrent(Playlist playlist) {
            // Reaches the one-argument static returning void, which sets the manager's current
            // playlist.
            helper(void.class, playlist);
        }

        /**
         * Max age is in milliseconds; Cases passes 86400000 for one day.
         */
        Intent load(String filename, long maxAgeMillis) {
            return new Intent(actions + "LOAD", null, app, cls).putExtra(EXTRA + "FILENAME", filename)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        }

        /** As the player's expandPlaylist(): the current playlist is the unexpanded one, the tracks come from resources. */
        Intent expand(int files, int titles, int descriptions, int types) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
            // This id is what the PLAYLIST_ID extras are later compared with.
            expander.id = PLAYER + "/playlist_5";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.activityClassName = "com.renriria.rilexingmusicofflinee." + PLAYER;
            setCurrent(expander.build());
            return new Intent(actions + "EXPAND", null, app, cls).putExtra(EXTRA + "FILES_RES_ID", files)
                    .putExtra(EXTRA + "TITLES_RES_ID", titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types).putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        Intent expandPlayerTracks() {
            return expand(R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_files,
                    R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_titles,
                    R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_descriptions,
                    R.array.Audioplayer_1578545889_6833c1f013_47ddc27d9b_track_types);
        }

        void send(Intent intent) {
            // startService only queues the intent under Robolectric; host.run() delivers it and
            // drains the work it causes.
            app.startService(intent);
            host.run();
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            for (Intent intent : heard) {
                // Strips prefix plus "broadcast.", leaving names such as "PLAYLIST_SAVED".
                names.add(intent.getAction().substring((prefix + "broadcast.").length()));
            }
            return names;
        }

        Intent last() {
            // The newest broadcast; tests call this only after checking that something was heard.
            return heard.get(heard.size() - 1);
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EachManager {
        /**
         * "{0}" names each run after its manager class.
         */
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        public static List<Object[]> managers() {
            return Arrays.asList(new Object[][] {
                    {Audioplayer_1578542412_31fe873200_c5051dc8a4_PlaylistManager.class, ""},
                    {Audioplayer_1578543624_05f9005128_20de06b3c1_PlaylistManager.class, "action."},
                    {Audioplayer_1578543953_d037b669ca_9810dd6f1f_PlaylistManager.class, "action."},
                    {Audioplayer_1578545213_653503160a_9d8de6a7e0_PlaylistManager.class, "action."},
                    {Audioplayer_1578545446_11ab2d0046_8819b411b2_PlaylistManager.class, "action."},
                    {Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class, "action."},
                    {Audioplayer_1578546188_ce8795a971_47822ec62c_PlaylistManager.class, "action."},
                    {Audioplayer_1578546376_9ca0cbfdab_754939e7ba_PlaylistManager.class, "action."},
            });
        }

        private final Class<?> cls;
        private final String actionSegment;

        public EachManager(Class<?> cls, String actionSegment) {
            this.cls = cls;
            this.actionSegment = actionSegment;
        }

        @Test
        public void loadMissingThenExpandSaveAndReload() {
            Manager m = new Manager(cls, actionSegment);
            // The manager's own two-argument helper builds the load intent; with no file yet, the
            // reply is PLAYLIST_NOT_LOADED with status NOT_FOUND.
            m.send((Intent) m.helper(Intent.class, m.app, FILE));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), m.names());
            assertEquals("NOT_FOUND", m.last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status());

            m.send(m.expandPlayerTracks());
            // names() accumulates across sends, so the earlier NOT_LOADED is still first.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), m.names());
            assertEquals(PLAYER + "/playlist_5", m.heard.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, m.status());
            assertTrue(new File(m.app.getFilesDir(), FILE).isFile());

            // Clearing the current playlist means the later load can only get its tracks from the
            // saved file.
            m.setCurrent(null);
            m.send((Intent) m.helper(Intent.class, m.app, FILE));
            // Index 3 is the fourth broadcast overall, the reply to this second load.
            assertEquals("PLAYLIST_LOADED", m.names().get(3));
            assertEquals(PLAYER + "/playlist_5", m.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status());
            Playlist loaded = m.current();
            // "Rain" and "Birds in the forest" come from the player's track resources, written out
            // and read back.
            assertEquals(3, loaded.size());
            assertEquals("Rain", loaded.getItem(0).title);
            assertEquals("Birds in the forest", loaded.getItem(2).description);
        }

        @Test
        public void unreadablePlaylistFileEndsInALoadingError() throws Exception {
            Manager m = new Manager(cls, actionSegment);
            // Truncated JSON makes a file that exists but cannot be parsed, so the result is
            // ERROR_LOADING rather than NOT_FOUND.
            Files.write(new File(m.app.getFilesDir(), FILE).toPath(), "{\"tracks\": [".getBytes("UTF-8"));
            m.send((Intent) m.helper(Intent.class, m.app, FILE));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), m.names());
            assertEquals("ERROR_LOADING", m.last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Cases {
        private final Manager m = new Manager(Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class, "action.");

        @Test
        public void playlistSavedLongerAgoThanMaxAgeIsStale() throws Exception {
            m.send(m.expandPlayerTracks());
            Path file = new File(m.app.getFilesDir(), FILE).toPath();
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
            // The timestamp is set to two days back (2 × 86400000 ms), while the load allows one
            // day, so the file counts as older than the max age.
            saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file, saved.toString().getBytes("UTF-8"));

            m.send(m.load(FILE, 86400000L));
            // Index 2 comes after EXPANDED and SAVED from the first send.
            assertEquals("PLAYLIST_NOT_LOADED", m.names().get(2));
            assertEquals("STALE", m.last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, m.status());
        }

        @Test
        public void cancelDuringExpansionEndsItCancelled() throws Exception {
            // requested signals that the manager's request reached the server; respond holds back
            // the reply until after CANCEL has been sent.
            CountDownLatch requested = new CountDownLatch(1);
            CountDownLatch respond = new CountDownLatch(1);
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
            server.createContext("/slow.m3u", exchange -> {
                requested.countDown();
                try {
                    // The handler blocks for up to 10 s before it answers with a one-entry M3U
                    // body.
                    respond.await(10, TimeUnit.SECONDS);
                    byte[] body = "#EXTM3U\nhttp://127.0.0.1:18089/rain.mp3\n".getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception e) {
                    // the client went away
                } finally {
                    exchange.close();
                }
            });
            // A cached thread pool means the blocked handler does not hold up the server's other
            // work.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            try {
                Intent expand = m.expand(R.array.url_playlist_track_files, R.array.url_playlist_track_titles,
                        R.array.url_playlist_track_descriptions, R.array.url_playlist_track_types);
                Service service = m.host.get(Audioplayer_1578545889_6833c1f013_47ddc27d9b_PlaylistManager.class);
                // Calling onStartCommand directly, with start ids 1 and 2, lets the test act while
                // the expansion is still waiting for its response.
                service.onStartCommand(expand, 0, 1);
                assertTrue(requested.await(10, TimeUnit.SECONDS));
                assertEquals(PlaylistStatus.EXPANDING, m.status());

                // CANCEL arrives while the download is blocked, and the server is then released so
                // the expansion can finish its request and notice the cancel.
                service.onStartCommand(new Intent(m.actions + "CANCEL", null, m.app, m.cls), 0, 2);
                respond.countDown();
                // The host is driven until both the CANCELLED_EXPANDING status and at least one
                // broadcast are present, with 10000 as the limit.
                m.host.runUntil(() -> m.status() == PlaylistStatus.CANCELLED_EXPANDING && !m.heard.isEmpty(), 10000);
                assertEquals("ERROR", m.names().get(0));
                assertEquals("CANCELLED_EXPANDING", m.last().getStringExtra(EXTRA + "STATUS"));
                assertEquals(PLAYER + "/playlist_5", m.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
                // No file is written, even though SAVE_AFTER_EXPANDING was set.
                assertFalse(new File(m.app.getFilesDir(), FILE).exists());
            } finally {
                // Counting down again frees the handler if an assertion failed before the release;
                // stop(0) closes the server without waiting.
                respond.countDown();
                server.stop(0);
            }
        }
    }
}

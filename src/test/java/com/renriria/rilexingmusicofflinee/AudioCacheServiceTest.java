package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name built in this class.
     */
    private static final String P = "com.renriria.rilexingmusicofflinee.";
    /**
     * Body served for the audio paths; the cached file's bytes are compared against it.
     */
    private static final byte[] SONG = "RIFF....WAVEfmt not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every service fetched through cacheService, so that tearDown can call onDestroy on each one.
     */
    private final List<AudioCacheService> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * One latch serves two handlers: /held.wav waits on it for up to 20 s before answering, and
     * /slow.wav keeps writing only while it is closed. tearDown opens it so that no handler thread
     * is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/x-wav", SONG);
        });
        // Answers a .wav request with an HTML content type, and the test expects an error whose
        // message names text/html.
        server.createContext("/page.wav", ex -> reply(ex, "text/html; charset=utf-8", "<html>moved</html>".getBytes()));
        server.createContext("/held.wav", ex -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(ex, "audio/x-wav", SONG);
        });
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Announces 1 << 20 = 1048576 bytes but sends 1024 bytes every 20 ms, at most 1024
            // times (about 20 s in all), so a download is still running when the test cancels it.
            // Write failures after the client drops the connection are swallowed.
            ex.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1024 && release.getCount() > 0; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        // A cached thread pool, so a handler blocked on the latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts carrying DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton: leave no receiver behind for the next test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (AudioCacheService acs : started) {
            acs.onDestroy();
        }
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Fetches the service from the given host and records it for tearDown.
     */
    private AudioCacheService cacheService(ServiceHost on) {
        AudioCacheService acs = on.get(AudioCacheService.class);
        started.add(acs);
        return acs;
    }

    /**
     * The extra's key is built from the prefix: "FROM_URI" becomes P + "extra.FROM_URI".
     */
    private void send(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    private Intent find(String action, String extra, String value) {
        for (Intent intent : received) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())
                    && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the host until find succeeds or the 15000 limit is reached, then looks again. If the
     * broadcast never came the result is null, and callers that read an extra from it throw
     * NullPointerException.
     */
    private Intent await(ServiceHost on, String action, String extra, String value) {
        on.runUntil(() -> find(action, extra, value) != null, 15000);
        return find(action, extra, value);
    }

    /**
     * Sends DOWNLOAD for the URL and returns the TO_PATH extra of the DOWNLOADED broadcast for
     * that same URL.
     */
    private String download(AudioCacheService acs, String url) {
        send("DOWNLOAD", "FROM_URI", url);
        return await(host, "DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadLandsInCacheDirectoryAndSecondDownloadAnswersAlreadyInCache() throws IOException {
        AudioCacheService acs = cacheService(host);
        String url = base + "/song.wav";
        String path = download(acs, url);

        assertEquals(acs.getDirectory(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(acs.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(url).state);
        assertEquals(path, acs.getCachePath(acs.getFileName(url)));
        assertTrue(shadowOf(acs).isForegroundStopped());

        // The second request for a URL that is already cached must answer ALREADY_IN_CACHE with
        // the same path.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await(host, "ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsAsErrorWithItsMessage() {
        AudioCacheService acs = cacheService(host);
        String url = base + "/page.wav";
        send("DOWNLOAD", "FROM_URI", url);

        // Error broadcasts carry the URL under the FILE extra, not FROM_URI.
        Intent error = await(host, "ERROR", "FILE", url);
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, acs.getItem(url).state);
        // No partial file may be left at the item's path.
        assertFalse(new File(acs.getPath(url)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void httpErrorStatusEndsAsError() {
        AudioCacheService acs = cacheService(host);
        String url = base + "/missing.wav";
        send("DOWNLOAD", "FROM_URI", url);

        // No context is registered for /missing.wav, so HttpServer's default answer is 404, and
        // the message must contain that status.
        assertTrue(await(host, "ERROR", "FILE", url).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, acs.getItem(url).state);
    }

    @Test
    public void fullMapEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // A map with capacity 2; its callback records the key and success flag of each file it
        // deletes.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {base + "/a.wav", base + "/b.wav", base + "/c.wav"}) {
            String path = map.getTempPath(key);
            Files.write(new File(path).toPath(), SONG);
            map.setPath(key, path);
            map.setCached(key, true);
            // Reading a.wav after every insert keeps it the most recently used. When c.wav goes in
            // as the third entry, the order is b, a, c, so b.wav is the least recently used entry
            // and is the one evicted.
            map.getItem(base + "/a.wav");
        }
        // The temp path of the same key b.wav, used to check that its file is gone.
        String evicted = map.getTempPath(base + "/b.wav");
        // The deletion comes back through the callback, so the host runs until the callback has
        // fired.
        host.runUntil(() -> !deleted.isEmpty(), 15000);

        assertEquals("[" + base + "/b.wav true]", deleted.toString());
        assertFalse(new File(evicted).exists());
        assertFalse(map.contains(base + "/b.wav"));
        assertTrue(map.isDownloaded(base + "/a.wav"));
        assertTrue(map.isDownloaded(base + "/c.wav"));
    }

    @Test
    public void cancelDownloadStopsASlowDownload() {
        AudioCacheService acs = cacheService(host);
        String url = base + "/slow.wav";
        send("DOWNLOAD", "FROM_URI", url);
        // Waits until some bytes have landed, so that the cancel hits a download that is still
        // running.
        host.runUntil(() -> new File(acs.getPath(url)).length() > 0, 15000);

        acs.cancelDownload(url);
        host.runUntil(() -> acs.getItem(url).state == CacheItem.CacheState.CANCELLED, 15000);
        assertFalse(acs.isDownloaded(url));
        assertFalse(new File(acs.getPath(url)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService acs = cacheService(host);
        String url = base + "/song.wav";
        String path = download(acs, url);

        send("DELETE", "FROM_URI", url);
        assertEquals(path, await(host, "DELETED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isDownloaded(url));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceInstance() {
        AudioCacheService acs = cacheService(host);
        acs.setCurrentFile("saved_cache.dat");
        host.run();
        String played = base + "/played.wav";
        String fetched = base + "/fetched.wav";
        acs.setProgress(played, 4200, CacheItem.CacheState.PAUSED);
        acs.setStatus(fetched, CacheItem.CacheState.DOWNLOADED);
        acs.setCached(fetched, true);
        // An empty FILENAME still saves to the current file: the SAVED broadcast is awaited under
        // saved_cache.dat.
        send("SAVE_CACHE", "FILENAME", "");
        await(host, "SAVED", "FILENAME", "saved_cache.dat");
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());
        acs.onDestroy();
        // Clears the static map stored under that name, so the LOAD_CACHE below must fill it again
        // from the file.
        AudioCacheService.putCacheMap("saved_cache.dat", null);

        ServiceHost host2 = new ServiceHost();
        AudioCacheService acs2 = cacheService(host2);
        send("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        host2.runUntil(() -> AudioCacheService.getCacheMap("saved_cache.dat") != null, 15000);
        acs2.setCurrentFile("saved_cache.dat");

        // The paused item keeps its state and its progress of 4200 without counting as downloaded;
        // only the item marked cached does.
        assertEquals(CacheItem.CacheState.PAUSED, acs2.getItem(played).state);
        assertEquals(4200, acs2.getItem(played).progress);
        assertFalse(acs2.isDownloaded(played));
        assertTrue(acs2.isDownloaded(fetched));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs2.getItem(fetched).state);
    }

    @Test
    public void loadAndMergeTakesInASecondFileAndDeletesIt() {
        AudioCacheService acs = cacheService(host);
        String onlyThere = base + "/old.wav";
        String inBoth = base + "/both.wav";
        String onlyHere = base + "/new.wav";
        // Builds other_cache.dat with two STOPPED items and saves it. It then switches to
        // live_cache.dat, where one of those two items is PLAYING and a third is QUEUED.
        acs.setCurrentFile("other_cache.dat");
        host.run();
        acs.setStatus(onlyThere, CacheItem.CacheState.STOPPED);
        acs.setStatus(inBoth, CacheItem.CacheState.STOPPED);
        send("SAVE_CACHE", "FILENAME", "other_cache.dat");
        await(host, "SAVED", "FILENAME", "other_cache.dat");

        acs.setCurrentFile("live_cache.dat");
        host.run();
        acs.setStatus(inBoth, CacheItem.CacheState.PLAYING);
        acs.setStatus(onlyHere, CacheItem.CacheState.QUEUED);
        acs.loadAndMerge("other_cache.dat");
        await(host, "LOADED", "FILENAME", "other_cache.dat");

        // Merge rule: an item only in the loaded file is added, an item in both keeps its live
        // state (PLAYING, not STOPPED), and an item only in the live map stays. After the merge,
        // the merged file has to disappear.
        assertEquals(CacheItem.CacheState.STOPPED, acs.getItem(onlyThere).state);
        assertEquals(CacheItem.CacheState.PLAYING, acs.getItem(inBoth).state);
        assertEquals(CacheItem.CacheState.QUEUED, acs.getItem(onlyHere).state);
        host.runUntil(() -> !app.getFileStreamPath("other_cache.dat").exists(), 15000);
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedThereByTheUpdater() {
        AudioCacheService acs = cacheService(host);
        String url = base + "/held.wav";
        acs.setCurrentFile("first_cache.dat");
        host.run();
        send("DOWNLOAD", "FROM_URI", url);
        // Waits until the download is under way; the server will not answer until the latch opens.
        host.runUntil(() -> acs.getItem(url).state == CacheItem.CacheState.DOWNLOADING, 15000);

        // Switching files mid-download saves first_cache.dat, and the new current map does not
        // hold the URL.
        acs.setCurrentFile("second_cache.dat");
        await(host, "SAVED", "FILENAME", "first_cache.dat");
        assertFalse(acs.contains(url));
        // Opens the latch so /held.wav answers, letting the download finish while second_cache.dat
        // is current.
        release.countDown();
        String path = await(host, "DOWNLOADED", "FROM_URI", url).getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // Drops the in-memory map of first_cache.dat so that switching back reloads it from the
        // file. The item must be there as DOWNLOADED with the same path, which shows the finished
        // download was written into the first file.
        AudioCacheService.putCacheMap("first_cache.dat", null);
        acs.setCurrentFile("first_cache.dat");
        await(host, "LOADED", "FILENAME", "first_cache.dat");
        assertTrue(acs.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getItem(url).state);
        assertEquals(path, acs.getPath(url));
    }
}

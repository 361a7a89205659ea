/*
 * Downloads files requested by intents and reports each step as local broadcasts. onStartCommand
 * either queues a Download keyed by its source URI on a single-thread executor, so downloads run
 * one at a time in arrival order, or cancels the matching one. A Download that starts uncancelled
 * broadcasts DOWNLOADING and then PROGRESS while copying. It ends with DOWNLOADED, CANCELLED or
 * ERROR and removes itself from the shared map. Once that map is empty the service stops itself
 * from the main thread with the latest start id.
 */
package com.renriria.rilexingmusicofflinee;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader extends Service {
    /**
     * A new request for the same URI replaces the entry while the older download keeps running.
     * The map is concurrent because the worker thread removes entries while the main thread adds
     * and reads them.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private Handler handler;
    /**
     * stopSelf(int) with this id only stops the service if no newer start request has arrived
     * since.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
        if ("com.renriria.rilexingmusicofflinee.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final Download download = (fromUri != null) ? downloads.get(fromUri) : null;
            // A cancel only applies to a download stamped no later than the cancel's TIMESTAMP; a
            // missing extra means Long.MAX_VALUE and cancels any. Example: a cancel stamped 90
            // leaves a download stamped 100 running.
            if (download != null && download.timestamp <= intent.getLongExtra("com.renriria.rilexingmusicofflinee.extra.TIMESTAMP", Long.MAX_VALUE)) {
                download.cancel();
            } else if (downloads.isEmpty()) {
                stopSelf(startId);
            }
        } else if (fromUri != null && fromUri.length() > 0) {
            final Download download = new Download(intent);
            downloads.put(fromUri, download);
            executor.execute(download);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        executor.shutdown();
        super.onDestroy();
    }

    private void finished(final Download download) {
        // Two-argument remove drops the entry only if it still maps to this download, so an older
        // finished download never evicts a newer one for the same URI.
        downloads.remove(download.fromUri, download);
        // The emptiness check runs on the main thread, where onStartCommand also runs, so a
        // request added meanwhile keeps the service alive.
        handler.post(() -> {
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        });
    }

    final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        final long timestamp;
        /**
         * Volatile because cancel() runs on the main thread while run() reads these on the
         * executor thread; connection lets cancel() disconnect mid-transfer.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.fromUri = request.getStringExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI");
            this.toPath = request.getStringExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH");
            this.timestamp = request.getLongExtra("com.renriria.rilexingmusicofflinee.extra.TIMESTAMP", 0);
        }

        void cancel() {
            cancelled = true;
            final HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        @Override
        public void run() {
            try {
                // A download cancelled while still queued reports CANCELLED without touching the
                // network or the file.
                if (cancelled) {
                    broadcast("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.CANCELLED");
                    return;
                }
                broadcast("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.DOWNLOADING");
                final File file = new File(toPath);
                // An existing file counts as downloaded unless OVERWRITE is set; nothing is
                // fetched and the file is kept.
                if (file.exists() && !request.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.OVERWRITE", false)) {
                    broadcastDownloaded();
                    return;
                }
                final String error = download(file);
                // Cancellation is checked before the error, so whatever sits at toPath is deleted
                // and only CANCELLED is sent.
                if (cancelled) {
                    file.delete();
                    broadcast("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.CANCELLED");
                } else if (error != null) {
                    file.delete();
                    final Intent broadcast = newBroadcast("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.ERROR");
                    broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.ERROR_MESSAGE", error);
                    LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
                } else {
                    broadcastDownloaded();
                }
            } finally {
                finished(this);
            }
        }

        /**
         * Returns null on success and also on cancellation, otherwise an error message; run()
         * tells the two null cases apart through the cancelled flag.
         */
        private String download(File file) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(fromUri).openConnection();
                // Published before the check, so a cancel from here on can disconnect it, and one
                // that came earlier is caught by the check.
                connection = conn;
                if (cancelled) {
                    return null;
                }
                // 15 s to connect and 30 s between reads; a timeout arrives as an IOException and
                // becomes the error text.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                final String accept = request.getStringExtra("com.renriria.rilexingmusicofflinee.extra.ACCEPT_HEADER");
                if (accept != null && accept.length() > 0) {
                    conn.setRequestProperty("Accept", accept);
                }
                final int code = conn.getResponseCode();
                // Any status outside 200-299 fails, e.g. 404 gives "HTTP 404", the server's reason
                // text and the URI.
                if (code < 200 || code >= 300) {
                    return "HTTP " + code + " " + conn.getResponseMessage() + ": " + fromUri;
                }
                String mimeType = conn.getContentType();
                if (mimeType != null) {
                    // Parameters after ';' are dropped and the type lowercased, so "Text/HTML;
                    // charset=UTF-8" is compared as "text/html"; with no Content-Type header the
                    // blocklist is skipped.
                    final int semicolon = mimeType.indexOf(';');
                    mimeType = ((semicolon >= 0) ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
                    final ArrayList<String> unacceptable = request.getStringArrayListExtra("com.renriria.rilexingmusicofflinee.extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable != null) {
                        for (String type : unacceptable) {
                            if (mimeType.equalsIgnoreCase(type)) {
                                return "Unacceptable content type " + mimeType + ": " + fromUri;
                            }
                        }
                    }
                }
                final long total = conn.getContentLength();
                long done = 0;
                long lastProgress = 0;
                final InputStream in = conn.getInputStream();
                final OutputStream out = new FileOutputStream(file);
                try {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel ends the copy before the
                    // next buffer is read.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        final long now = System.currentTimeMillis();
                        // At most one PROGRESS per 250 ms; lastProgress starts at 0, so the first
                        // chunk broadcasts at once.
                        if (now - lastProgress >= 250) {
                            lastProgress = now;
                            broadcastProgress(done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Sends the final count, which the throttle may have held back.
                if (!cancelled) {
                    broadcastProgress(done, total);
                }
                return null;
            } catch (IOException e) {
                // A null here would read as success in run(), so a message-less exception falls
                // back to toString.
                return (e.getMessage() != null) ? e.getMessage() : e.toString();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * Every broadcast carries the source URI, the target path and the request's
         * AUDIO_CACHE_FILENAME, which identify its download.
         */
        private Intent newBroadcast(String action) {
            final Intent broadcast = new Intent(action);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.TO_PATH", toPath);
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME",
                    request.getStringExtra("com.renriria.rilexingmusicofflinee.extra.AUDIO_CACHE_FILENAME"));
            return broadcast;
        }

        private void broadcast(String action) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(newBroadcast(action));
        }

        private void broadcastProgress(long done, long total) {
            final Intent broadcast = newBroadcast("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.PROGRESS");
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.PROGRESS_BYTES", done);
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.TOTAL_BYTES", total);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }

        private void broadcastDownloaded() {
            final Intent broadcast = newBroadcast("com.renriria.rilexingmusicofflinee.FileDownloader.broadcast.DOWNLOADED");
            // AUTOPLAY (default false) and, when present, AUTOPLAY_INTENT are copied unchanged
            // from the request.
            broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY",
                    request.getBooleanExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY", false));
            final Parcelable autoplayIntent = request.getParcelableExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.renriria.rilexingmusicofflinee.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }
    }
}

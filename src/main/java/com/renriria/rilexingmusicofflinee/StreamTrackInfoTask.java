/*
 * Derives the statistics page address from a stream URL, downloads it and parses seven
 * comma-separated fields into a ShoutcastInfo. A failure records one of the error codes, and
 * onPostExecute then reports it to the listener followed by the shared empty info. The url and
 * errorCode fields are set in doInBackground and read afterwards in onPostExecute.
 */
package com.renriria.rilexingmusicofflinee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a Shoutcast stream's statistics from its server's 7.html page:
 * <code>&lt;body&gt;currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle&lt;/body&gt;</code>.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The page is not a statistics page (or the address is not usable). */
    static final int ERROR_BAD_HTML = -1;
    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with an error status. */
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Every run ends with exactly one onResult call, which comes after onError when the run
     * failed.
     */
    public interface DownloadListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamTrackInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) stats.openConnection();
            // Shoutcast servers answer browsers with the page, players with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A cancel stops reading, and the partial body is still parsed.
            while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                body.write(buffer, 0, n);
            }
            in.close();
            ShoutcastInfo info = parse(body.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return info;
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            errorCode = ERROR_BAD_HTML;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tags are matched in any case. The split limit of 7 keeps commas inside the song title, e.g.
     * "<body>3,1,10,100,5,128,Artist - Song, Live</body>" gives the title "Artist - Song, Live".
     * Fewer fields or a non-numeric count give null.
     */
    static ShoutcastInfo parse(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo result) {
        if (result != null) {
            listener.onResult(result);
        } else {
            // Listeners get the shared empty info after the error, so they can clear any shown
            // values.
            listener.onError(url, errorCode);
            listener.onResult(ShoutcastInfo.empty());
        }
    }
}

/*
 * Holds an ordered list of audio tracks with a current index, repeat and shuffle modes, and steps
 * through them with next and previous along a play order that is either list order or a shuffled
 * permutation of indices. PlaylistStorage writes a playlist to JSON in the app's files directory
 * and reads it back; its state field can be set to CANCELLED from another thread to stop a load.
 * PlaylistExpander builds a playlist from string arrays, replacing each asset or URL playlist
 * entry with the tracks parsed from its M3U or PLS text. Asset playlists are opened through the
 * application context that rememberContext stored, so a context-taking call must run before
 * expanding one. Methods that read or move the current index synchronize on the playlist.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

public class Playlist {
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC,
        MANUAL
    }

    public enum AdvanceTrigger {
        MANUAL,
        TRACK_END
    }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();
    /**
     * Application context remembered from the last non-null context passed in; addListedTracks
     * opens asset playlists through it.
     */
    private static volatile Context appContext;

    public String id;
    public String activityClassName;
    public String assetFolder;
    public PlaylistSource source;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Updated from the running service by syncState.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The constructor keeps the list it is given, so later changes the caller makes to that list
     * show here; PlaylistExpander.build hands over a fresh copy.
     */
    private final List<AudioItem> items;
    /**
     * Shuffled permutation of item indices; null until the first shuffle, and rebuilt by playOrder
     * once its length no longer matches the item count.
     */
    private int[] order;
    /**
     * -1 means no track is current; getItem returns null for it.
     */
    private int currentIndex = -1;

    Playlist(String id, String activityClassName, String assetFolder, PlaylistSource source,
            ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.activityClassName = activityClassName;
        this.assetFolder = assetFolder;
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = items;
    }

    /**
     * A null context is ignored, keeping the earlier one; the application context is stored rather
     * than the one passed in.
     */
    private static void rememberContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with a null id never count as the same, not even a playlist compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True for the same id, same size and the same track at every position; the modes and the
     * shuffled order are not compared.
     */
    public boolean matches(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first track whose uri equals the given one, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The order tracks are played in: shuffled in SHUFFLE mode, list order otherwise. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // List order is built anew on each call, e.g. three items give {0, 1, 2}.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Linear search; -1 when the index is not in the order, as for currentIndex -1.
     */
    private static int positionOf(int index, int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back one track; at the first track wraps only when repeating all tracks. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = positionOf(currentIndex, playOrder);
        // With no current track, the first track in play order is chosen. Example: order {2, 0, 1}
        // and currentIndex 2 give position 0, then -1; with ALL_TRACKS this wraps to position 2
        // and currentIndex becomes 1, otherwise false is returned and currentIndex stays 2.
        int previous = position == -1 ? 0 : position - 1;
        if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = playOrder.length - 1;
        }
        currentIndex = playOrder[previous];
        return true;
    }

    /**
     * Moves to the track to play next. A track that ended is played again when repeating one
     * track; after the last track, wraps only when repeating all tracks, else returns false.
     */
    public synchronized boolean next(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats the track; a manual next still moves on in ONE_TRACK
        // mode.
        if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // A current index of -1 gives position -1, so next starts at position 0. Example: order
        // {2, 0, 1} and currentIndex 1 give position 2 and next 3, which wraps to currentIndex 2
        // with ALL_TRACKS and returns false otherwise.
        int next = positionOf(currentIndex, playOrder) + 1;
        if (next >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder[next];
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public synchronized void shuffle() {
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        // Fisher-Yates: each slot from the last down swaps with a random slot in 0..i, so every
        // permutation is equally likely.
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // Swaps the current track into the first slot so playing goes on from it. Example: {1, 2,
        // 0} with currentIndex 0 at position 2 becomes {0, 2, 1}.
        if (isValidIndex(currentIndex)) {
            int position = positionOf(currentIndex, shuffled);
            shuffled[position] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        order = shuffled;
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        // Compares the shuffled orders only; two playlists that were never shuffled both hold null
        // and compare equal.
        return other != null && Arrays.equals(order, other.order);
    }

    private static boolean isPlaylistType(AudioItem.TrackType type) {
        return type == AudioItem.TrackType.ASSET_PLAYLIST || type == AudioItem.TrackType.URL_PLAYLIST;
    }

    /** True when a track of the arrays is a playlist file, to be expanded into the tracks it lists. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        rememberContext(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArr);
        String[] files = res.getStringArray(filesArr);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isPlaylistType(AudioItem.TrackType.valueOf(types[i])) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Brings the playlist held by the running audio service up to the service's playback state. */
    public static void syncState() {
        // Does nothing when no service is running or the service holds no playlist.
        AudioService service = AudioService.running;
        if (service != null) {
            Playlist playlist = service.getPlaylist();
            if (playlist != null) {
                playlist.playerState = service.getPlaybackState();
            }
        }
    }

    private static String valueAt(String[] values, int index) {
        // Null when the array is missing or shorter than index, so titles and descriptions may
        // have fewer entries than files.
        return values != null && index < values.length ? values[index] : null;
    }

    private static String assetPath(String folder, String name) {
        // Example: folder "music" and name "a.m3u" give "music/a.m3u"; a null or empty folder
        // gives the name alone.
        return folder != null && !"".equals(folder) ? folder + "/" + name : name;
    }

    /** Reads and writes a playlist as JSON in the app's files directory. */
    public static class PlaylistStorage {
        public enum StorageState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: setting it to CANCELLED from another thread is seen by the loops in
         * load and readText.
         */
        public volatile StorageState state = StorageState.IDLE;
        /**
         * Milliseconds read from the file on load, or the time written on save.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StorageState.LOADING;
        }

        public boolean isSaving() {
            return state == StorageState.SAVING;
        }

        public boolean isFailed() {
            return state == StorageState.FAILED;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Reads the whole file first, then parses it; an I/O failure sets FAILED and rethrows, and
         * a JSON or enum-name failure sets FAILED and is rethrown wrapped in IOException.
         */
        public void load(Context context, String fileName) throws IOException {
            rememberContext(context);
            state = StorageState.LOADING;
            String text;
            try {
                FileInputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
            // Cancelled while reading: returns with state CANCELLED and the previously held
            // playlist kept.
            if (text == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && state != StorageState.CANCELLED; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required, so a missing one throws JSONException; the text
                    // fields fall back to null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // source is optional, but shuffleMode, repeatMode and currentIndex must be
                // present. The loaded playlist replaces the held one only if no cancel arrived, so
                // a cancelled load never yields a partial list.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("activityClassName", null),
                        json.optString("assetFolder", null),
                        json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null,
                        ShuffleMode.valueOf(json.getString("shuffleMode")),
                        RepeatMode.valueOf(json.getString("repeatMode")), items);
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                if (state != StorageState.CANCELLED) {
                    playlist = loaded;
                    state = StorageState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            }
        }

        /** Reads the stream, or returns null once cancelled. */
        private String readText(InputStream in) throws IOException {
            // Cancellation is checked after each read, so the bytes of that last read are dropped;
            // the text is decoded as UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (state == StorageState.CANCELLED) {
                    return null;
                }
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }

        public Playlist buildPlaylist(Context context) {
            rememberContext(context);
            // Returns a playlist only after a load that reached LOADED; otherwise null.
            return state == StorageState.LOADED ? playlist : null;
        }

        /**
         * Needs the playlist given to the constructor. The JSON goes to fileName.tmp, which is
         * then renamed over the target, so a failure while writing leaves the earlier file in
         * place.
         */
        public void save(Context context, String fileName) throws IOException {
            state = StorageState.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    // Putting a null value leaves the key out, which load's optString reads back
                    // as null.
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                json.put("id", playlist.id);
                json.put("activityClassName", playlist.activityClassName);
                json.put("assetFolder", playlist.assetFolder);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                // Null modes are written as SEQUENTIAL and OFF, because load requires both keys.
                json.put("shuffleMode", (playlist.shuffleMode != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL).name());
                json.put("repeatMode", (playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF).name());
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("timestamp", now);
                File file = new File(context.getFilesDir(), fileName);
                File temp = new File(context.getFilesDir(), fileName + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                timestamp = now;
                state = StorageState.SAVED;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from arrays of files, titles, descriptions and track types; a track that is
     * a playlist file (.m3u or .pls, asset or URL) is replaced by the tracks it lists.
     */
    public static class PlaylistExpander {
        private enum ExpanderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String id;
        public String activityClassName;
        public String assetFolder;
        /**
         * Defaults used by build unless the caller sets these fields.
         */
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Tracks gathered over every expand call; build copies them.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so cancel from another thread stops the loops in expand and readText.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The connection being read, so cancel can disconnect it and unblock a read that is
         * waiting on the network.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            rememberContext(context);
        }

        public PlaylistExpander(String id, String activityClassName) {
            this.id = id;
            this.activityClassName = activityClassName;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            // The state is set before the connection is read, and addListedTracks publishes the
            // connection before it checks the state, so either cancel disconnects it or the reader
            // sees CANCELLED.
            state = ExpanderState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            rememberContext(context);
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions),
                    res.getStringArray(types));
        }

        /**
         * Has no effect after CANCELLED or FAILED; otherwise it appends to the tracks gathered so
         * far and can be called again. The loop stops as soon as another thread or a failure moves
         * the state away from RUNNING.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return this;
            }
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                AudioItem item = new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
                        AudioItem.TrackType.valueOf(types[i]));
                if (!isPlaylistType(item.type)) {
                    items.add(item);
                    continue;
                }
                try {
                    addListedTracks(item);
                } catch (IOException e) {
                    // An IOException after a cancel comes from the disconnect and is expected, so
                    // only other failures set FAILED, which skips the remaining files.
                    if (state != ExpanderState.CANCELLED) {
                        e.printStackTrace();
                        state = ExpanderState.FAILED;
                    }
                }
            }
            // Only a run that is still RUNNING becomes DONE; CANCELLED and FAILED are kept.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /** The playlist built so far; null when cancelled or when a playlist file could not be read. */
        public Playlist build() {
            // A PENDING expander still builds, giving an empty playlist. The copy keeps later
            // expand calls from changing a playlist already built.
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return null;
            }
            return new Playlist(id, activityClassName, assetFolder, source, shuffleMode, repeatMode,
                    new ArrayList<AudioItem>(items));
        }

        private void addListedTracks(AudioItem list) throws IOException {
            String text;
            URL base = null;
            if (list.type == AudioItem.TrackType.ASSET_PLAYLIST) {
                InputStream in = appContext.getAssets().open(assetPath(assetFolder, list.uri));
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
            } else {
                base = new URL(list.uri);
                HttpURLConnection current = (HttpURLConnection) base.openConnection();
                // Connecting and each read may wait up to 15 seconds.
                current.setConnectTimeout(15000);
                current.setReadTimeout(15000);
                connection = current;
                try {
                    if (state == ExpanderState.CANCELLED) {
                        return;
                    }
                    InputStream in = current.getInputStream();
                    try {
                        text = readText(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    // Cleared before disconnecting, so a later cancel no longer touches this
                    // connection.
                    connection = null;
                    current.disconnect();
                }
            }
            // Null means the read stopped on cancel; no tracks are added.
            if (text == null) {
                return;
            }
            String name = list.uri.toLowerCase(Locale.US);
            // PLS is chosen by the extension or by text that starts with "[playlist]", in any
            // case; anything else is parsed as M3U.
            boolean pls = name.endsWith(".pls") || text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            List<String[]> entries = pls ? parsePls(text) : parseM3u(text);
            int slash = list.uri.lastIndexOf('/');
            // Relative entries of an asset playlist resolve against its folder. Example:
            // "radio/list.m3u" gives "radio/", and an entry "a.mp3" becomes the asset
            // "radio/a.mp3".
            String folder = list.type == AudioItem.TrackType.ASSET_PLAYLIST && slash != -1 ? list.uri.substring(0, slash + 1) : "";
            for (String[] entry : entries) {
                String location = entry[0];
                String title = entry[1];
                if (title == null || title.length() == 0) {
                    title = location.substring(location.lastIndexOf('/') + 1);
                }
                AudioItem item;
                if (location.contains("://")) {
                    item = new AudioItem(location, title, list.description, AudioItem.TrackType.URL);
                } else if (base != null) {
                    item = new AudioItem(new URL(base, location).toString(), title, list.description, AudioItem.TrackType.URL);
                } else {
                    item = new AudioItem(folder + location, title, list.description, AudioItem.TrackType.ASSET);
                }
                items.add(item);
            }
        }

        /** Reads the stream, or returns null once cancelled. */
        private String readText(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }

        /**
         * An #EXTINF title, the text after its first comma, applies to the next non-comment line
         * and is then cleared; other # lines are skipped. Example: "#EXTINF:123,Song" then "a.mp3"
         * gives {"a.mp3", "Song"}.
         */
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new String[]{line, title});
                    title = null;
                }
            }
            return entries;
        }

        /**
         * Keys are matched case-insensitively and grouped by the number after "file" or "title";
         * the TreeMap hands entries back in number order, and those without a file are dropped.
         * Example: "File2=b.mp3", "File1=a.mp3" and "Title1=A" give {a.mp3, A} then {b.mp3, null}.
         */
        private static List<String[]> parsePls(String text) {
            TreeMap<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                if (equals == -1) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field == -1) {
                    continue;
                }
                try {
                    // A key with no number after the prefix, such as a bare "file", throws
                    // NumberFormatException and is skipped.
                    Integer number = Integer.valueOf(key.substring(field == 0 ? 4 : 5));
                    String[] entry = numbered.get(number);
                    if (entry == null) {
                        entry = new String[2];
                        numbered.put(number, entry);
                    }
                    entry[field] = value;
                } catch (NumberFormatException e) {
                    // not a numbered entry
                }
            }
            List<String[]> entries = new ArrayList<String[]>();
            for (String[] entry : numbered.values()) {
                if (entry[0] != null) {
                    entries.add(entry);
                }
            }
            return entries;
        }
    }
}

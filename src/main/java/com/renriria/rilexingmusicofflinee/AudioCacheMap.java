/*
 * Keeps a bounded, access-ordered map from keys to cache entries, each with a path, file name,
 * downloaded flag, state and progress. Once the size passes capacity, the least recently used
 * entry is dropped and its downloaded file is deleted in the background. Each method locks the map
 * instance, and status changes notify a listener outside the lock. save and load write and read a
 * count followed by each entry's fields in a fixed order, so the two must change together.
 */
package com.renriria.rilexingmusicofflinee;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity zero, every entry put into EMPTY is evicted straight after insertion.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;
    public PendingLoader.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // Passing true selects access order, so each get or put moves an entry to the end and the
        // eldest entry is the least recently touched. removeEldestEntry runs after every put. With
        // capacity 2 and keys a then b, a get of a followed by putting c evicts b.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(final String key, CacheItem item) {
        final String path = item.path;
        // The file is deleted only for entries marked downloaded whose file still exists. The
        // entry leaves the map either way.
        if (item.downloaded && path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask((deleted) -> {
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * Entries are copied by reference, so both maps share the same CacheItem objects afterwards.
     * Copying can evict this map's own entries once capacity is passed.
     */
    public final synchronized void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Never returns null: a null or unknown key gives CacheItem.empty(). In access order, a get
     * also counts as a use and moves the entry to the end.
     */
    public final synchronized CacheItem getItem(String key) {
        final CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public final synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public final synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public final synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public final synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renriria.rilexingmusicofflinee/files/audio_cache").getAbsolutePath();
    }

    public final String getTempPath(String key) {
        String name = key;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getAbsolutePath();
    }

    /**
     * The caller holds the lock. An unknown key gets a new empty entry, and inserting it may evict
     * the eldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * path must not be null, because the File constructor throws on null.
     */
    public final synchronized void setPath(String key, String path) {
        final CacheItem item = obtain(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /**
     * The listener is read into a local and called after the lock is released, so it runs without
     * holding this map.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            obtain(key).state = status;
        }
        final PendingLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public final synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public final synchronized void setCached(String key, boolean cached) {
        obtain(key).downloaded = cached;
    }

    public final synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress and status are set under two separate locks, so another thread can briefly see the
     * new progress with the old status.
     */
    public final void setProgress(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Entries are written in access order, so load puts them back with the same recency. writeUTF
     * and name() throw on null, so every entry needs a path, file name and state before saving.
     */
    final synchronized void save(File file) throws IOException {
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The loaded map has no delete listener. If the file holds more entries than capacity, the
     * eldest are evicted during loading and their downloaded files deleted. A truncated file
     * throws EOFException, and an unknown state name throws IllegalArgumentException.
     */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}

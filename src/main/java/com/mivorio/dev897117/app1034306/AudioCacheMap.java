/*
 * Maps track URIs to mutable CacheItem records in a LinkedHashMap kept in access order: each get
 * or insert moves a key to the most recently used end, and an insert past the capacity evicts from
 * the other end. Callers change one key's fields at a time through synchronized methods, and the
 * setters create a missing entry while the getters never do. write and read turn the map into a
 * JSON array and back in that order. Both listeners are called while the map's lock is held.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio download cache index: one CacheItem per track URI, least recently used first. Past its capacity the
 * least recently used entry is dropped, and its downloaded file is deleted and reported to the DeleteListener.
 * The loader, saver and updater services use it on their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Gets the evicted key, its file path and the File.delete result, on the thread whose insert
     * caused the eviction.
     */
    public interface DeleteListener {
        void onDeleteFinished(String fromUri, String toPath, boolean success);
    }

    /**
     * Capacity 0 makes every insert evict the entry it just added, so EMPTY keeps nothing; that
     * entry's empty fileName means no file is touched.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheHolder.StatusListener statusListener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insert; with capacity 2, a third distinct key makes size() 3
                // and drops the least recently used entry.
                if (size() <= capacity) {
                    return false;
                }
                final String path = eldest.getValue().fileName;
                // The entry is removed in every case, but only an existing file at a non-empty
                // path is deleted and reported.
                if (path.length() > 0 && new File(path).exists()) {
                    final boolean success = new File(path).delete();
                    final DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteFinished(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The files go to the app's folder on external storage.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev897117.app1034306/files/audio").getPath();
    }

    /**
     * The name comes from the URI, prefixed with the URI's hash so that tracks with the same file name do not share
     * a file.
     */
    String createFilePath(final String key) {
        final String name = URLUtil.guessFileName(key, null, null);
        // A negative hash prints as its two's-complement digits, e.g. -1 as ffffffff, so the
        // prefix has one to eight hex digits.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The entries of other are copied in; on equal keys other's entry wins.
     */
    void merge(final AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Copying under other's lock and applying under this lock, never holding both at once,
            // keeps two maps that merge into each other from deadlocking.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem source = entry.getValue();
                // Each merged key moves to the most recently used end in other's order, so entries
                // only this map holds grow older and may be evicted, deleting their files.
                final CacheItem item = obtain(entry.getKey());
                item.state = source.state;
                item.pinned = source.pinned;
                item.fileName = source.fileName;
                item.progress = source.progress;
            }
        }
    }

    synchronized boolean isInCache(final String key) {
        // containsKey is not an access, so unlike getItem it leaves the order unchanged.
        return items.containsKey(key);
    }

    /**
     * Ready means the track has been downloaded and its file is kept.
     */
    synchronized boolean isReady(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key yields a fresh unstored item whose changes are lost; an existing item is
        // returned live and sees later setters.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(final String key) {
        return getItem(key).fileName;
    }

    /**
     * HttpDownloader writes a download to this path and renames it to the file path once it is complete.
     */
    synchronized String getTempPath(final String key) {
        final String path = getFilePath(key);
        // A file path ending in song.mp3 gives song.mp3.part; no file path gives an empty result
        // rather than a bare suffix.
        return path.length() > 0 ? path + ".part" : "";
    }

    synchronized CacheItem.CacheState getState(final String key) {
        return getItem(key).state;
    }

    synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setProgressAndState(final String key, final int progress, final CacheItem.CacheState s) {
        obtain(key).progress = progress;
        setState(key, s);
    }

    synchronized void setState(final String key, final CacheItem.CacheState s) {
        obtain(key).state = s;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, s);
        }
    }

    synchronized void setDownloaded(final String key, final boolean b) {
        obtain(key).pinned = b;
    }

    synchronized void setFilePath(final String key, final String path) {
        obtain(key).fileName = path;
    }

    /**
     * Callers must hold the lock; putting a new key can evict the least recently used entry.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The index file, in the app's private files, is a JSON array of the entries, least recently used first.
     */
    synchronized void write(final Context context, final String filename) throws IOException, JSONException {
        final JSONArray array = new JSONArray();
        // Iterating does not reorder, so the array starts with the least recently used entry.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    synchronized void read(final Context context, final String filename) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            // Entries are applied in file order, each moved to the most recently used end, which
            // restores the saved order; beyond the capacity the first ones are evicted and their
            // files deleted. Entries applied before a parse error stay, and an unknown state name
            // throws IllegalArgumentException.
            final CacheItem item = obtain(o.getString("key"));
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.pinned = o.getBoolean("pinned");
            item.fileName = o.getString("fileName");
            item.progress = o.getInt("progress");
        }
    }
}

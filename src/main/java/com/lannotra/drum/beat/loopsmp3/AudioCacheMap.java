/*
 * Holds the entries of one cache file in memory and converts them to and from the file's JSON
 * text. Setters create an entry on first use through obtain. Getters never create one and fall
 * back to null, false, an empty path or a fresh empty item. setState is the only setter that tells
 * statusListener, and maps built by readFrom start without a listener, so loading fires no
 * callbacks.
 */
package com.lannotra.drum.beat.loopsmp3;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by URL. The cache file itself is a JSON object that maps
 * each key to its path, flag, state and progress.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheListener.StatusCallback statusListener;
    RemovalListener removalListener;
    /**
     * Concurrent, since the cache-file services read and write maps on their worker threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * ConcurrentHashMap.get throws on a null key, so a null key is answered as absent instead.
     */
    private CacheItem find(String key) {
        return key == null ? null : items.get(key);
    }

    /**
     * computeIfAbsent makes create-if-missing a single atomic step, so two threads setting fields
     * of a new key end up on the same CacheItem.
     */
    private CacheItem obtain(String key) {
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    public boolean isReady(String key) {
        final CacheItem item = find(key);
        return item != null && item.flag;
    }

    public CacheItem.CacheItemState getState(String key) {
        final CacheItem item = find(key);
        return item == null ? null : item.state;
    }

    /**
     * The listener runs on the caller's thread after the new state is stored, so it sees the
     * updated item.
     */
    public void setState(String key, CacheItem.CacheItemState state) {
        obtain(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setFlag(String key, boolean flag) {
        obtain(key).flag = flag;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public String getPath(String key) {
        final CacheItem item = find(key);
        return item == null ? "" : item.path;
    }

    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * For an unknown key this returns a new item that is not stored, so changing it does not
     * change the map.
     */
    public CacheItem getCacheItem(String key) {
        final CacheItem item = find(key);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Android sets java.io.tmpdir to the app's cache folder.
     */
    public String getDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public String buildPath(String url) {
        return getDirectory() + "/" + Uri.parse(url).getLastPathSegment();
    }

    /**
     * The other map's entries win over this map's for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects, and a
        // later change through either map shows in both.
        items.putAll(other.items);
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        // Every top-level key becomes an entry. A missing field makes the JSON getters below throw
        // JSONException.
        final JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = map.obtain(key);
            item.path = entry.getString("path");
            item.flag = entry.getBoolean("flag");
            // valueOf throws IllegalArgumentException for a name that is not a CacheItemState,
            // which is why the loader and the updater catch that exception.
            item.state = CacheItem.CacheItemState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    void writeTo(File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("flag", item.flag)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        // FileOutputStream truncates an existing file, so the text written replaces the old
        // content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

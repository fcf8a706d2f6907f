/*
 * Keeps one CacheItem per track URI in an access-ordered LinkedHashMap, so each get or put moves
 * an entry to the young end and eviction takes the least recently touched one. The setters create
 * missing entries on demand, and that can push an old entry and its file out. save and load turn
 * the map into a line-per-entry JSON file in the app's private storage and back, keeping recency
 * order. Both poll a Cancelable between entries. mergeFrom folds a map loaded elsewhere into this
 * one.
 */
package com.norrimex.Quranurduapp;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by track location. Past its capacity the least recently used entry goes, and its
 * file with it. The methods are synchronized, because the saver reads the map on a worker thread.
 */
final class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Told of each eviction that had a file path, and whether deleting the file worked; may be
     * null.
     */
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * capacity counts entries, not bytes. With capacity 2, putting a third key evicts the least
     * recently used one.
     */
    AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;

        // access order: the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; only a size above capacity evicts, one entry per put.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                // Entries without a path are dropped silently. The listener hears only of entries
                // that had a file, even when the delete fails.
                if (path != null && path.length() > 0) {
                    boolean success = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Unlike hasItem, this needs the complete flag. An entry that is still downloading exists but
     * is not in the cache.
     */
    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.complete);
    }

    /**
     * A missing key yields CacheItem.empty() without adding it, so reads never grow the map or
     * evict. A present key counts as used.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    synchronized String getFilePath(String key) {
        String path = getItem(key).filePath;
        return (path != null ? path : "");
    }

    String getCachePath() {
        // Android points java.io.tmpdir at the app's cache folder.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file in the cache folder named by a UUID of the key, keeping the track's extension: ".mp3"
     * for ".../a.mp3?x=1".
     */
    String createFilePath(String key) {
        String extension = "";
        // getLastPathSegment leaves out the query, and is null for a URI with no path, which
        // leaves the extension empty.
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        // nameUUIDFromBytes is deterministic, so the same key always maps to the same file name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString() + extension;
        return new File(getCachePath(), name).getPath();
    }

    /**
     * Callers hold this map's lock. Inserting a new key may evict the eldest entry.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    synchronized void setFilePath(String key, String path) {
        obtainItem(key).filePath = path;
    }

    synchronized void setFlag(String key, boolean complete) {
        obtainItem(key).complete = complete;
    }

    /**
     * The listener runs while this map is locked, so it must not wait on another thread that needs
     * this map.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setValue(String key, int value) {
        obtainItem(key).value = value;
    }

    synchronized void setStatusAndValue(String key, int value, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        item.value = value;
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Puts in other's entries, overwriting entries of the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies other under its lock and releases it before locking this map, so both locks are
        // never held together. The copy holds the same CacheItem objects as other.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Merged keys become the most recent. If the total passes capacity, older entries are
            // evicted and their files deleted.
            items.putAll(entries);
        }
    }

    /**
     * Writes one JSON object per line, least recently used first. The text is built before the
     * file is opened, so a cancelled save leaves the old file whole.
     */
    synchronized void save(Context context, String name, Cancelable task) throws IOException {
        StringBuilder text = new StringBuilder();
        try {
            // Iterating values does not count as access, so saving leaves the recency order
            // unchanged.
            for (CacheItem item : items.values()) {
                if (task.isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject();
                json.put("key", item.key);
                json.put("filePath", item.filePath);
                json.put("complete", item.complete);
                json.put("status", item.status.name());
                json.put("value", item.value);
                text.append(json.toString()).append('\n');
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        if (task.isCancelled()) {
            return;
        }

        OutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            output.close();
        }
    }

    /**
     * Reads what save wrote. A missing file throws FileNotFoundException.
     */
    synchronized void load(Context context, String name, Cancelable task) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), StandardCharsets.UTF_8));
        try {
            String line;
            // Checked before each line. A cancelled load stops with the entries read so far
            // already in the map.
            while (!task.isCancelled() && (line = reader.readLine()) != null) {
                JSONObject json = new JSONObject(line);
                CacheItem item = new CacheItem();
                item.key = json.getString("key");
                item.filePath = json.getString("filePath");
                item.complete = json.getBoolean("complete");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.value = json.getInt("value");
                // Lines come oldest first, so these puts rebuild the recency order. Past capacity,
                // the oldest are evicted and their files deleted.
                items.put(item.key, item);
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        } finally {
            reader.close();
        }
    }
}

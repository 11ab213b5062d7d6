/*
 * Keeps the audio cache's per-URI items in an access-ordered LinkedHashMap bounded by capacity.
 * Each insertion through put evicts the least recently accessed entries and deletes their
 * downloaded files, telling removalListener of each deletion. Setters create a missing item
 * through item, so they can add and evict; getters look up without adding. Status changes and
 * merged items are reported to statusListener outside the lock. read and write convert the map to
 * and from a JSON array of items in app-private storage.
 */
package com.solvelor.music;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI, at most {@code capacity} of them: the least recently used item goes first, and
 * its file is deleted. Thread-safe.
 */
public class AudioCacheMap {

    /** Told when an evicted item's file has been deleted, or could not be. */
    public interface FileRemovalListener {
        void onFileRemoved(String key, String filename, boolean deleted);
    }

    /**
     * With a capacity of zero, any item added through a setter is evicted as soon as it is put, so
     * this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String CACHE_DIRECTORY = "Android/data/com.solvelor.music/cache/audio";

    public AudioCacheApi.StatusListener statusListener;
    public FileRemovalListener removalListener;

    private final int capacity;
    /**
     * The third argument true orders entries by access, so a get as well as a put moves an entry
     * to the end, and the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getCacheItem(String key) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // Callers never get null: a missing key gives CacheItem.empty(). The lookup also
            // counts as an access for the eviction order.
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // The listener is told only of a real change. It is called after the synchronized
            // block, so listener code never runs while this map is locked.
            changed = item.state != state;
            item.state = state;
        }
        if (changed) {
            statusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemInCache(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setItemSize(String key, int contentLen) {
        item(key).contentLength = contentLen;
    }

    /**
     * The two setters take the lock separately, so another thread may see the new size before the
     * new state.
     */
    public void updateItem(String key, int contentLen, CacheItem.CacheState state) {
        setItemSize(key, contentLen);
        setItemStatus(key, state);
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /** The file path of an item by its URI; a stored file path, or a file name in the cache, gives its full path. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        // A key with no item is treated as a path. An absolute path is returned as is, and a
        // relative one such as song.mp3 is resolved under the cache directory.
        if (key == null || key.length() == 0) {
            return "";
        }
        return new File(key).isAbsolute() ? key : new File(getCacheDirectory(), key).getPath();
    }

    /** Where an item's file is to be downloaded: its URI's file name, made unique, under the cache directory. */
    public String buildFilePath(String key) {
        // Takes the text after the last slash, or the whole key if there is none, and turns every
        // character outside letters, digits, dot, underscore and hyphen into an underscore. For a
        // key ending in /a b.mp3 the name is a_b.mp3. The key's hex hash prefix keeps two URIs
        // with the same file name apart.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getPath();
    }

    /** Adds the other map's items, keeping this map's own unless the other holds a cached file for them. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock first, so this method never holds both maps'
        // locks at once.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            boolean take;
            synchronized (this) {
                CacheItem own = items.get(entry.getKey());
                // An incoming item wins when this map lacks the key, or when only the incoming one
                // has its file cached. For example, own cached=false against other cached=true
                // replaces the own item, while own cached=true is kept whatever the other holds.
                take = own == null || (!own.cached && entry.getValue().cached);
                if (take) {
                    put(entry.getKey(), entry.getValue().copy());
                }
            }
            if (take) {
                statusChanged(entry.getKey(), entry.getValue().state);
            }
        }
    }

    /**
     * Creates and inserts an empty item for an unknown key, which is how a setter adds an entry
     * and can trigger eviction.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        // Evicts from the front, the least recently used end, until the size is within capacity.
        // The just-put item sits at the back, so it goes only when capacity is zero.
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = eldest.getValue().filePath;
            // Only cached items with a recorded path have a file to delete, and a file that is
            // already gone counts as deleted.
            if (eldest.getValue().cached && path.length() > 0) {
                boolean deleted = !new File(path).exists() || new File(path).delete();
                if (removalListener != null) {
                    removalListener.onFileRemoved(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    private void statusChanged(String key, CacheItem.CacheState state) {
        // The public field is read once into a local, so a reassignment between the null check and
        // the call cannot change which listener is used.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Reads a cache file from the app's storage; throws FileNotFoundException when there is none. */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent, which lets callers
        // tell a missing file from other read errors.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The new map takes the service's current capacity and no removal listener. Entries go
        // straight into items, bypassing put, so loading never evicts or deletes files, even when
        // the file holds more entries than the capacity.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.cached = entry.getBoolean("cached");
                item.filePath = entry.getString("filePath");
                item.contentLength = entry.getInt("contentLength");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    /** Writes the map to a cache file in the app's storage. */
    public void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are read under the lock, but the file is written after the lock is released,
            // so storage writes do not block other threads using the map.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                            .put("filePath", item.filePath).put("contentLength", item.contentLength)
                            .put("state", item.state.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Cannot write cache file " + filename, e);
        }
        // MODE_PRIVATE replaces any existing file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}

/*
 * Keeps the entries of one cache file in insertion order, with at most capacity entries after each
 * new key. item() is the only place entries are created; it evicts the oldest entry and deletes
 * that entry's finished file. Setters go through item() and then take the lock briefly, while
 * readers take the lock and never create entries. Paths come from the key's MD5, and toJson and
 * fromJson carry the entries to and from the file that AudioCacheLoader and AudioCacheSaver
 * handle.
 */
package net.calsazo.idreesabkar;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The entries of one cache file, keyed by source uri, oldest first. Every member is synchronized,
 * as the loader, saver and updater reach a map from their own threads. Listeners are called
 * outside the lock.
 */
public class AudioCacheMap {

    /** Told when an entry's file is deleted to make room. */
    public interface DeleteListener {
        /**
         * path is where the deleted file was, and success is what File.delete returned.
         */
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** A placeholder, compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because the listeners are set and read on different threads without the lock;
     * callers copy the field to a local before the null check, so it cannot change in between.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * The number of entries kept after item() inserts one.
     */
    private final int capacity;
    /**
     * Keeps insertion order, and get() does not reorder it, so eviction follows creation rather
     * than last use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The entry for key, created if needed. Beyond capacity the oldest entry is dropped and a
     * completed file of it is deleted. */
    private CacheItem item(String key) {
        CacheItem item;
        CacheItem evicted = null;
        // Lookup, insert and eviction happen under one lock, so two threads cannot create the same
        // key twice.
        synchronized (this) {
            item = items.get(key);
            if (item != null) {
                return item;
            }
            item = new CacheItem(key);
            items.put(key, item);
            // Example: with capacity 2 and a and b held, item("c") makes three entries, so a is
            // removed.
            if (items.size() > capacity) {
                Iterator<CacheItem> oldest = items.values().iterator();
                evicted = oldest.next();
                oldest.remove();
            }
        }
        // The file is deleted and the listener called after the lock is released, which keeps disk
        // work and outside code out of it.
        if (evicted != null && evicted.downloaded) {
            // Rebuilds the path from the evicted entry's fileName, the name the entries are filed
            // under.
            String path = getCachedPath(evicted.fileName);
            boolean success = new File(path).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(evicted.fileName, path, success);
            }
        }
        return item;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives -1, the same value as unknown progress.
        return item != null ? item.progress : -1;
    }

    /**
     * Creates the entry when it is missing, which can evict another.
     */
    public void setProgress(String key, int progress) {
        CacheItem item = item(key);
        synchronized (this) {
            item.progress = progress;
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Runs as two separate locked steps; the status listener fires only after both values are
        // stored.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        synchronized (this) {
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            // Called with the key and the new status on every set, even when the status is
            // unchanged.
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /** The entry's file is complete. */
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public String getCachedPath(String key) {
        // The path depends only on the key, so the same uri always maps to the same file in the
        // cache directory.
        return getCacheDirectory() + "/" + getCacheKey(key);
    }

    public String getCacheDirectory() {
        return StorageUtils.getCacheDirectory().getAbsolutePath();
    }

    public String getTempPath(String key) {
        // A partial download sits next to the finished file, with .tmp appended.
        return getCachedPath(key) + ".tmp";
    }

    public void setTempPath(String key, String tempPath) {
        CacheItem item = item(key);
        synchronized (this) {
            item.tempPath = tempPath;
        }
    }

    public void setComplete(String key, boolean complete) {
        CacheItem item = item(key);
        synchronized (this) {
            item.downloaded = complete;
        }
    }

    public synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /** The cached file's name: the uri's MD5 in hex plus the extension of its last path segment. */
    public String getCacheKey(String uri) {
        String key;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x pads the leading zeros that BigInteger
            // drops, so the hash is always 32 hex digits.
            key = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return dot >= 0 ? key + segment.substring(dot) : key;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // Returns CacheItem.empty() rather than null for an unknown key.
        return item != null ? item : CacheItem.empty();
    }

    /** Copies the entries of other that this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        CacheItem[] others;
        // Copies the other map's entries out under its own lock first, so the two locks are never
        // held together.
        synchronized (other) {
            others = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // Entries already here win; merged entries are the same objects as in other, and
                // capacity is not applied.
                if (!items.containsKey(item.fileName)) {
                    items.put(item.fileName, item);
                }
            }
        }
    }

    /** The entries as written to a cache file, oldest first. */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // org.json leaves a null tempPath out of the object, and fromJson reads that back as
            // null.
            array.put(new JSONObject()
                    .put("key", item.fileName)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress)
                    .put("tempPath", item.tempPath));
        }
        return array;
    }

    /** A map holding the entries of a cache file, as toJson wrote them. */
    static AudioCacheMap fromJson(JSONArray array, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("key"));
            // valueOf throws IllegalArgumentException for an unknown name, which the callers
            // catch.
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            item.tempPath = object.optString("tempPath", null);
            // Stored directly rather than through item(), so loading never evicts, deletes files
            // or calls listeners.
            map.items.put(item.fileName, item);
        }
        return map;
    }
}

package net.calsazo.idreesabkar;

/**
 * Told of every status set on an entry of an AudioCacheMap.
 */
public interface StatusListener {
    /** key is the entry's source uri. */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}

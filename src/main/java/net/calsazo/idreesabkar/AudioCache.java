package net.calsazo.idreesabkar;

/**
 * Read access to the download cache's entries, by source uri.
 */
public interface AudioCache {
    /** Playback position in ms, -1 when unknown. */
    int getProgress(String uri);

    /** NONE when the uri is not in the cache. */
    CacheItem.CacheStatus getStatus(String uri);
}

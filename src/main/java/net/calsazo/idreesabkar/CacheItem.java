/*
 * Holds one cache entry's mutable state: a status that maps to a display string resource, plus the
 * key, a completion flag, the playback position and the temp download path. One shared empty entry
 * stands for keys that are absent.
 */
package net.calsazo.idreesabkar;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a remote file in the download cache.
 */
public class CacheItem {

    /** What is happening to the entry's file; also the label of the screens' status line. */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        READY(R.string.cache_status_ready),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /**
         * Resolves the label through the given context on every call, rather than caching a
         * string.
         */
        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    /**
     * Built once with an empty key; empty() always returns this same instance, so every caller
     * sees the same object and its public fields.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public CacheStatus status = CacheStatus.NONE;
    /** The key the entry is stored under: the source uri. */
    public String fileName;
    /** True once the file is complete in the cache. */
    public boolean downloaded;
    /** Playback position in ms, -1 when unknown. */
    int progress = -1;
    /** Where the file is downloaded to before it is complete. */
    String tempPath;

    /**
     * Status starts as NONE, progress as -1 and downloaded as false; only the key is set here.
     */
    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The shared entry with status NONE, for keys that are not in the cache. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

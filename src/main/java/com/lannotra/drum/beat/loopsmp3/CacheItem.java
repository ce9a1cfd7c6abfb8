/*
 * Plain mutable record for one cache entry; AudioCacheMap reads and writes its fields directly,
 * with no locking.
 */
package com.lannotra.drum.beat.loopsmp3;

/**
 * One entry of a cache file: where the audio is stored, its state, whether it was downloaded
 * (flag) and its download progress.
 */
public class CacheItem {
    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public CacheItemState state = CacheItemState.READY;
    public boolean flag;
    public int progress;

    /**
     * Returns a new instance on every call, never a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Declares the callback that AudioCacheMap.setState calls with the key and the state it has just
 * stored.
 */
package com.lannotra.drum.beat.loopsmp3;

/**
 * Implemented by AudioCacheService. StatusCallback hears every state change of a cache entry.
 */
public interface AudioCacheListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }
}

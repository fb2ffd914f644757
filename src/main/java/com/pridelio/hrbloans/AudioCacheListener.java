package com.pridelio.hrbloans;

/**
 * Implemented by the audio cache; holds the callback through which a cache map reports state
 * changes.
 */
public interface AudioCacheListener {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

/*
 * AudioCacheMap calls StatusListener.onStatusChanged from setState with the track key and the new
 * state, under the map's lock.
 */
package com.mivorio.dev897117.app1034306;

/**
 * Something that holds the audio download cache and lets its items' progress and state be set.
 */
public interface CacheHolder {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }

    void setItemProgressState(String key, int progress, CacheItem.CacheState status);
}

/*
 * Defaults to state NONE, not pinned, an empty path and zero progress; AudioCacheMap hands these
 * objects out live, so a held CacheItem sees later changes to its key.
 */
package com.mivorio.dev897117.app1034306;

/**
 * One entry of the audio download cache: the track's state, whether its downloaded file is kept, the path of that
 * file and the saved playback position.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

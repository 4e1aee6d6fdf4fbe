/*
 * Holds a track's cache state, whether its download is kept, the cached file's name and its
 * playback position, with one shared instance standing for no entry.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * A track's entry in the download cache.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Created once, so every empty() call returns the same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean saved;
    /** The cached file's name in the cache directory, empty before one is given. */
    public String fileName = "";
    /** Where playback of the track stopped, in milliseconds. */
    public int progress;

    /** The item that stands for no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

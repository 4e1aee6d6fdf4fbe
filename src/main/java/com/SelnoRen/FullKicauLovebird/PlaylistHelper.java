/*
 * Declares the listener through which a cache entry's state changes are reported, by key.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * Keeps the tracks of the playlists in the download cache.
 */
public interface PlaylistHelper {

    /** Told of each change of a cache entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

/*
 * Declares the single method that receives a finished track-info fetch.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * Receives the result of a track-info fetch on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(FetchResult result);
}

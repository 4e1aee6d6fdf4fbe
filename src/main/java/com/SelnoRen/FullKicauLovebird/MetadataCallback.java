/*
 * Implemented by InfoCallback; LoadTrackTask turns an empty fetch into null.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * Receives a file's tags on the main thread, or null when none could be read.
 */
public interface MetadataCallback {
    void onMetadataResult(MetadataResult result);
}

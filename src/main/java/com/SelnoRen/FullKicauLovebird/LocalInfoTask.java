/*
 * Reads tags from an asset through its file descriptor, offset and length, so the retriever reads
 * only that asset's bytes. The task owns the descriptor: it is closed after the read whatever the
 * outcome, and a retriever failure gives FetchResult.empty().
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets.
 */
public class LocalInfoTask extends LoadTrackTask<AssetFileDescriptor> {

    public LocalInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    public LocalInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected FetchResult fetch(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return FetchResult.empty();
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

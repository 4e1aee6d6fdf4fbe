/*
 * Runs a subclass's fetch on a background thread and delivers the FetchResult to whichever
 * callback the constructor set. A TrackInfoCallback gets the result unchanged, empty() included. A
 * MetadataCallback gets null for empty(), or otherwise a MetadataResult of artist, album and year.
 * readTags, read and tag are the shared helpers the fetches use to build results.
 */
package com.SelnoRen.FullKicauLovebird;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A track-info fetch. Its result goes to the callback on the main thread, or not at all once
 * the task is cancelled.
 *
 * @param <P> what the fetch reads: an address or an asset's file descriptor
 */
public abstract class LoadTrackTask<P> extends AsyncTask<P, Void, FetchResult> {

    /**
     * At most one of the two callbacks is non-null. MetadataFetcher's listener constructor leaves
     * both null and overrides onPostExecute.
     */
    private final TrackInfoCallback callback;
    private final MetadataCallback metadataCallback;

    protected LoadTrackTask(TrackInfoCallback callback) {
        this.callback = callback;
        this.metadataCallback = null;
    }

    protected LoadTrackTask(MetadataCallback metadataCallback) {
        this.callback = null;
        this.metadataCallback = metadataCallback;
    }

    /**
     * Takes the first parameter, even when the task was started through the raw type, whose
     * varargs array is an Object[].
     */
    @Override
    protected final FetchResult doInBackground(P... params) {
        return fetch(params[0]);
    }

    /** Reads the info of one track in the background. */
    protected abstract FetchResult fetch(P source);

    @Override
    protected void onPostExecute(FetchResult result) {
        if (callback != null) {
            callback.onTrackInfo(result);
        } else if (metadataCallback != null) {
            // The title is dropped, and the identity test means only the shared empty instance
            // becomes null.
            metadataCallback.onMetadataResult(result == FetchResult.empty() ? null
                    : new MetadataResult(result.artist, result.album, result.year));
        }
    }

    /** The tags of the retriever's data source, or {@link FetchResult#empty()} when it has none. */
    static FetchResult readTags(MediaMetadataRetriever retriever) {
        FetchResult result = new FetchResult();
        result.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Missing tags read as empty strings, so the concatenation is empty only when all four are
        // missing or blank.
        boolean none = (result.songTitle + result.artist + result.album + result.year).isEmpty();
        return none ? FetchResult.empty() : result;
    }

    /** The text of a web page, at most its first 64 KiB. */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // Reading stops at end of stream or, checked after each read, once 64 KiB or more are
            // stored; the bytes of that last read are not kept.
            for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Bytes are decoded as UTF-8 whatever charset the page declares.
        return bytes.toString("UTF-8");
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}

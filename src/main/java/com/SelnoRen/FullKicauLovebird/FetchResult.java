/*
 * Carries one fetch's answer. The status and listener fields come only from a stream's status line
 * and stay zero for file tags. The package-private strings are set by the fetch tasks in this
 * package.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * What a track-info fetch found: a live stream's server status, or a file's tags.
 * {@link #empty()} stands for nothing found and is compared by identity.
 */
public class FetchResult {

    /**
     * The single shared instance that empty() returns, so callers test for it with ==.
     */
    private static final FetchResult EMPTY = new FetchResult();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";
    String artist = "";
    String album = "";
    String year = "";

    public static FetchResult empty() {
        return EMPTY;
    }

    /** The song playing on the stream, or the file's title tag; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}

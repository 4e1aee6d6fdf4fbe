/*
 * Holds the artist, album and year tags of one track as final fields, set once by the
 * package-private constructor.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * The tags read from a track's file.
 */
public class MetadataResult {
    public final String artist;
    public final String album;
    public final String year;

    MetadataResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

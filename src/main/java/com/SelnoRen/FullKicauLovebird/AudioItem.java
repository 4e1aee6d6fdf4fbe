/*
 * Parcelable value object for one track that screens and the playback service pass around. Its
 * type decides whether playback opens an app asset or an address, and whether the track can be
 * cached.
 */
package com.SelnoRen.FullKicauLovebird;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the track-type arrays name it. */
    public enum TrackType {
        /** a file under the playlist's asset folder */
        LOCAL,
        /** a file at a web address */
        REMOTE,
        /** a live stream at a web address */
        STREAM,
        /** a feed whose items become tracks when the playlist is expanded */
        FEED;

        /**
         * Only STREAM counts as live; REMOTE and FEED do not.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track-type array entry names; an unknown one is taken from the address. */
        static TrackType parse(String name, String uri) {
            try {
                // Matching ignores surrounding whitespace and case, so " remote " gives REMOTE. A
                // null name throws NullPointerException, which is caught like an unknown name.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return isWebAddress(uri) ? REMOTE : LOCAL;
            }
        }
    }

    /**
     * areSame excludes this instance by identity, so it never matches another item, not even an
     * empty-looking one.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.LOCAL);

    public String uri;
    public String title;
    public String description;
    /**
     * The three metadata fields default to "", while uri, title and description keep whatever the
     * constructor receives, null included.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebAddress(String uri) {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == TrackType.LOCAL;
    }

    /** True when the track has a web address. */
    public boolean isRemote() {
        // A LOCAL item is never remote, even with an http address; a STREAM or FEED item counts
        // only with an http or https address.
        return !isAsset() && isWebAddress(uri);
    }

    /** True when the track can be kept in the download cache. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** True when the other item is the same track; never for null or the empty item. */
    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Only addresses are compared: two items with the same uri but different titles are the
        // same, and a null uri never matches.
        return a != null && b != null && a != EMPTY && b != EMPTY && a.uri != null && a.uri.equals(b.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The write order must match the read order in createFromParcel. type is written by name,
        // so it must not be null when the item is parcelled.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs a constant name of this enum, as written by writeToParcel.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

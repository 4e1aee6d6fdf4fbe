/*
 * Callback that, once metadata for one AudioItem arrives, removes dialog 3, stops blinking, fills
 * the activity's track-info fields and shows dialog 2. Title and description always come from the
 * item; artist, album and year come from the result, and the shoutcast field is always cleared.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243146$17 implements MetadataCallback {
    final com.SelnoRen.FullKicauLovebird.Audio243146 activity;
    final AudioItem item;

    Audio243146$17(com.SelnoRen.FullKicauLovebird.Audio243146 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(MetadataResult result) {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.trackInfoTitle = this.item.title;
        // A null result sets empty strings, so artist, album and year from an earlier track are
        // not left behind.
        if (result != null) {
            this.activity.trackInfoArtist = result.artist;
            this.activity.trackInfoAlbum = result.album;
            this.activity.trackInfoYear = result.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showRefreshAction();
        this.activity.showDialog(2);
    }
}

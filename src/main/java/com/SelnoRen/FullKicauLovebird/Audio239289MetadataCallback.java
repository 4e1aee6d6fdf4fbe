package com.SelnoRen.FullKicauLovebird;

/**
 * Fills the track info fields of Audio239289 from the item and the received
 * metadata (or empty values if there is none) and shows the track info dialog.
 */
final class Audio239289MetadataCallback implements MetadataCallback {
    final Audio239289 owner;
    final AudioItem item;

    Audio239289MetadataCallback(Audio239289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(MetadataResult result) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearDialogState();

        owner.mTrackTitle = item.title;

        // Without a result, artist, album and year become empty strings rather than keeping old
        // values.
        if (result != null) {
            owner.mTrackArtist = result.artist;
            owner.mTrackAlbum = result.album;
            owner.mTrackYear = result.year;
        } else {
            owner.mTrackArtist = "";
            owner.mTrackAlbum = "";
            owner.mTrackYear = "";
        }
        // The shoutcast field is always cleared here.
        owner.mTrackShoutcast = "";
        owner.mTrackDescription = item.description;

        owner.applyTrackInfo();

        owner.mShowingTrackInfo = true;
        owner.refreshTrackViews();

        owner.showDialog(2);
    }
}

package com.SelnoRen.FullKicauLovebird;

/**
 * Sets the track info fields of Audio239289 from the item alone
 * and shows the track info dialog.
 */
final class Audio239289TrackInfoRunnable implements Runnable {
    final Audio239289 owner;
    final AudioItem item;

    Audio239289TrackInfoRunnable(Audio239289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearDialogState();
        owner.refreshTrackViews();

        // No metadata is used: artist, album, year and shoutcast are cleared, and only title and
        // description come from the item.
        owner.mTrackTitle = item.title;
        owner.mTrackArtist = "";
        owner.mTrackAlbum = "";
        owner.mTrackYear = "";
        owner.mTrackShoutcast = "";
        owner.mTrackDescription = item.description;
        owner.applyTrackInfo();

        owner.mShowingTrackInfo = true;

        owner.showDialog(2);
    }
}

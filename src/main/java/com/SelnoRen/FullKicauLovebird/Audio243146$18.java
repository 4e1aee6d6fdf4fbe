/*
 * Runnable that shows track info for one AudioItem without fetched metadata: it removes dialog 3,
 * stops blinking, takes title and description from the item, clears artist, album, year and
 * shoutcast, refreshes the views and shows dialog 2. Here showRefreshAction runs before the fields
 * are set.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243146$18 implements Runnable {
    final com.SelnoRen.FullKicauLovebird.Audio243146 activity;
    final AudioItem item;

    Audio243146$18(com.SelnoRen.FullKicauLovebird.Audio243146 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.showRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

/*
 * Runnable that refills Audio128075's track info from the item alone and then replaces dialog 3
 * with dialog 2. Only the title and description carry content; artist, album, year and shoutcast
 * are set to empty strings.
 */
package com.SelnoRen.FullKicauLovebird;

final class AssetFailureRunnable implements Runnable {
    final Audio128075 activity;
    final AudioItem item;
    
    AssetFailureRunnable(Audio128075 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();

        activity.resetTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Runs after every field is assigned, so it sees this item's values; showingTrackInfo is
        // then set before showDialog(2).
        activity.updateTrackInfoFields();
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

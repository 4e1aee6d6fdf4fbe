/*
 * Copies a track's info into the activity's fields and shows dialog 2 after removing dialog 3. The
 * item gives the title and description, and the result gives artist, album and year, which become
 * empty when it is null.
 */
package com.SelnoRen.FullKicauLovebird;

final class InfoCallback implements MetadataCallback {
    final Audio128075 activity;
    final AudioItem item;
    
    InfoCallback(Audio128075 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadataResult(MetadataResult result) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        
        activity.trackInfoTitle = item.title;

        if( result != null ) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // Every field is set before this call, and showingTrackInfo before resetTrackInfoDisplay,
        // so each call sees the new values.
        activity.updateTrackInfoFields();
        
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDisplay();
        activity.showDialog(2);
    }
}

/*
 * When metadata arrives, removes dialog 3, fills the track fields from the item and the result,
 * then marks the info as loaded and prepares and shows dialog 2.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243139$17 implements MetadataCallback {
	final Audio243139 audio;
    final AudioItem item;

    Audio243139$17(Audio243139 ui, AudioItem item) {
        audio = ui; this.item = item;
    }

    @Override
    public final void onMetadata(MetadataResult result) {
        audio.removeDialog(3);
        audio.resetDialogState();
        audio.trackTitle = item.title; 
        // A null result leaves artist, album and genre as empty strings.
        if (result != null) {
            audio.trackArtist = result.artist;
            audio.trackAlbum = result.album;
            audio.trackGenre = result.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackFields();
        audio.trackInfoLoaded = true;
        audio.prepareDialog();
        audio.showDialog(2); 
    }
}

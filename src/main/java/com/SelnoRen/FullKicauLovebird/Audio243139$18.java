package com.SelnoRen.FullKicauLovebird;

final class Audio243139$18 implements Runnable {
	final Audio243139 audio;
    final AudioItem item;

    Audio243139$18(Audio243139 ui, AudioItem item) {
        audio = ui; this.item = item; 
    }

    @Override
    public final void run() {
        // As in the metadata callback, the fields are set before prepareDialog, so dialog 2
        // shows this track.
        audio.removeDialog(3);
        audio.resetDialogState(); 
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackFields();
        audio.trackInfoLoaded = true;
        audio.prepareDialog();
        audio.showDialog(2); 
    }
}

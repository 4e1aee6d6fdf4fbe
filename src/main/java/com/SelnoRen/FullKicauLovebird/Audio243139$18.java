package com.SelnoRen.FullKicauLovebird;

final class Audio243139$18 implements Runnable {
	final Audio243139 audio;
    final AudioItem item;

    Audio243139$18(Audio243139 ui, AudioItem item) {
        audio = ui; this.item = item; 
    }

    @Override
    public final void run() {
        // Here prepareDialog runs before the fields are set, unlike the metadata callback; keep
        // this order in mind when changing either one.
        audio.removeDialog(3);
        audio.resetDialogState(); 
        audio.prepareDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackFields();
        audio.trackInfoLoaded = true;
        audio.showDialog(2); 
    }
}

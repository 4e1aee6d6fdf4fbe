/*
 * Fills the owning Audio128079's track fields from a metadata result and swaps dialog 3 for dialog
 * 2. Fields are reset first, then assigned, and refreshTrackInfoFields runs only after all six are
 * set.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio128079$17 implements MetadataCallback {
    final Audio128079 this$0;
    final AudioItem item;

    Audio128079$17(Audio128079 audio128079, AudioItem extra) {
        this.this$0 = audio128079;
        this.item = extra;
    }

    @Override
    final public void onMetadataResult(MetadataResult result) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if (result != null) {
            this.this$0.trackArtist = result.artist;
            this.this$0.trackAlbum = result.album;
            this.this$0.trackYear = result.year;
        }
        else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = item.description;
        this.this$0.refreshTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.hideLoadingState();
        this.this$0.showDialog(2);
    }
}

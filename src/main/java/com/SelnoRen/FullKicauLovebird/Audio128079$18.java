/*
 * Runs the same steps as Audio128079$17 with a null result, except that hideLoadingState runs
 * before the fields are set.
 */
package com.SelnoRen.FullKicauLovebird;

// Code for showing track info with no result when getting track info.
final class Audio128079$18 implements Runnable {
    final Audio128079 this$0;
    final AudioItem item;

    Audio128079$18(Audio128079 audio128079, AudioItem extra) {
        this.this$0 = audio128079;
        this.item = extra;
    }

    @Override
    final public void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.hideLoadingState();
        this.this$0.trackTitle = item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = item.description;
        this.this$0.refreshTrackInfoFields();
        // Set before showDialog(2), so the flag already reads true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

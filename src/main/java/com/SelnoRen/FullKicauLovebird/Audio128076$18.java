/*
 * Fills Audio128076's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then shows dialog 2 after removing dialog 3. Unlike the metadata callback,
 * access$4700 runs before the fields are set, not after.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio128076$18 implements Runnable {
 final Audio128076 audio;
 final AudioItem item;

 Audio128076$18(Audio128076 Audio128076, AudioItem AudioItem) {
     this.audio = Audio128076;
     this.item = AudioItem;
 }

 @Override
 public final void run() {
     this.audio.removeDialog(3);
     Audio128076.access$4500(this.audio);
     Audio128076.access$4700(this.audio);
     this.audio.trackInfoTitle = this.item.title;
     this.audio.trackInfoArtist = "";
     this.audio.trackInfoAlbum = "";
     this.audio.trackInfoYear = "";
     this.audio.trackInfoShoutcast = "";
     this.audio.trackInfoDescription = this.item.description;
     Audio128076.access$4300(this.audio);
     this.audio.showingTrackInfo = true;
     this.audio.showDialog(2);
 }
}

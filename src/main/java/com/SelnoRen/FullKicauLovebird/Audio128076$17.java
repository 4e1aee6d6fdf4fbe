/*
 * Fills Audio128076's track-info fields for one item when metadata arrives, removing dialog 3
 * first and showing dialog 2 last. Title and description always come from the item, and artist,
 * album and year come from the result. When the result is null those three become empty strings,
 * and the shoutcast field is always cleared.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio128076$17 implements MetadataCallback {
 final Audio128076 audio;
 final AudioItem item;

 Audio128076$17(Audio128076 Audio128076, AudioItem AudioItem) {
     this.audio = Audio128076;
     this.item = AudioItem;
 }

 @Override
 public final void onMetadata(MetadataResult metadataResult) {
     this.audio.removeDialog(3);
     Audio128076.access$4500(this.audio);
     this.audio.trackInfoTitle = this.item.title;
     if (metadataResult != null) {
         this.audio.trackInfoArtist = metadataResult.artist;
         this.audio.trackInfoAlbum = metadataResult.album;
         this.audio.trackInfoYear = metadataResult.year;
     } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
     }
     this.audio.trackInfoShoutcast = "";
     this.audio.trackInfoDescription = this.item.description;
     Audio128076.access$4300(this.audio);
     this.audio.showingTrackInfo = true;
     Audio128076.access$4700(this.audio);
     this.audio.showDialog(2);
 }
}

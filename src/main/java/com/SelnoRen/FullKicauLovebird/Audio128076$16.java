/*
 * Listens for a fetch of one audio item: a finished fetch is handed to Audio128076 together with
 * the item, and status codes -3 or -1 store the accompanying text as lastHtml.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio128076$16 implements Fetcher.FetchListener {
 final Audio128076 audio;
 final AudioItem item;

 Audio128076$16(Audio128076 Audio128076, AudioItem AudioItem) {
     this.audio = Audio128076;
     this.item = AudioItem;
 }

 @Override
 public final void onFetched(FetchResult fetchResult) {
     Audio128076.access$2900(this.audio, this.item, fetchResult);
 }

 @Override
 public final void onFetchStatus(String str, int i) {
     if (i == -3 || i == -1) {
         this.audio.lastHtml = str;
     }
 }
}

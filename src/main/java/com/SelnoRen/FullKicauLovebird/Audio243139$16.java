/*
 * Passes a metadata fetch result for one item to the owning object, and on error keeps the message
 * only for codes -3 and -1.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243139$16 implements MetadataFetcher.FetchListener {
	final Audio243139 audio;
    final AudioItem item;
    
    Audio243139$16(Audio243139 ui, AudioItem item) {
        this.audio = ui; this.item = item;
    }

    @Override
    public final void onFetchResult(FetchResult result) {
        audio.applyTrackInfo(item, result);
    }

    @Override
    public final void onFetchError(String message, int code) {
        if (code == -3 || code == -1)
            audio.fetchErrorMessage = message; 
    }
}

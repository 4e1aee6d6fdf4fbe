/*
 * Forwards one item's metadata fetch to the activity: a result goes to onTrackInfoReady, error
 * codes -3 and -1 keep the returned HTML in lastHtml, and any other error code is ignored.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio128074$16 implements MetadataFetcher.FetchListener {
    final Audio128074 activity;
    final AudioItem item;
    
    Audio128074$16(Audio128074 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFetched(FetchResult result) {
        activity.onTrackInfoReady(item,result);
    }
    
    @Override
    public final void onFetchError(String html, int errorCode) {
        if( errorCode == -3 || errorCode == -1 ) {
            activity.lastHtml = html;
        }
    }
}

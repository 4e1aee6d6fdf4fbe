/*
 * Hands a finished metadata fetch back to the activity it was made for. A result goes to the
 * activity together with the track it was asked for, and only some error codes keep the returned
 * page.
 */
package com.SelnoRen.FullKicauLovebird;

final class OnlineInfoCallback implements MetadataFetcher.FetchListener {
    final Audio128075 activity;
    final AudioItem item;
    
    OnlineInfoCallback(Audio128075 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFetched(FetchResult result) {
        activity.onTrackInfoReady(item,result);
    }
    
    @Override
    public final void onFetchError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned HTML. Other errors leave lastHtml
        // unchanged.
        if( errorCode == -3 || errorCode == -1 ) {
            activity.lastHtml = html;
        }
    }
}

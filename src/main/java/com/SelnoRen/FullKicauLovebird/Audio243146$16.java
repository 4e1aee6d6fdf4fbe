/*
 * Metadata fetch listener bound to one Audio243146 and one AudioItem: a result is passed with that
 * item to the activity's fetchTrackInfo, while an error with code -3 or -1 stores the returned
 * page text in the activity's lastPageHtml; any other code is ignored.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243146$16 implements MetadataFetcher.FetchListener {
    final com.SelnoRen.FullKicauLovebird.Audio243146 activity;
    final com.SelnoRen.FullKicauLovebird.AudioItem item;

    Audio243146$16(com.SelnoRen.FullKicauLovebird.Audio243146 activity, com.SelnoRen.FullKicauLovebird.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        this.activity.fetchTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String page, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastPageHtml = page;
        }

    }
}

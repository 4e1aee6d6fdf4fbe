package com.SelnoRen.FullKicauLovebird;

/**
 * Passes the fetched track info for an item back to Audio239289.
 */
final class Audio239289FetchListener implements MetadataFetcher.FetchListener {
    final Audio239289 owner;
    final AudioItem item;

    Audio239289FetchListener(Audio239289 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // the text is kept only for these two codes
        if (errorCode == -3 || errorCode == -1) {
            // The stored text replaces any earlier value. Other codes leave mHtml unchanged.
            owner.mHtml = html;
        }
    }
}

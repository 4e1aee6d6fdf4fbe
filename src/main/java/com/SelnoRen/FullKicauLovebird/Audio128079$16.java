package com.SelnoRen.FullKicauLovebird;

// Listener that shows fetched track info, or keeps the error message for certain states.
final class Audio128079$16 implements MetadataFetcher.FetchListener {
    final Audio128079 this$0;
    final AudioItem item;

    Audio128079$16(Audio128079 audio128079, AudioItem extra) {
        this.this$0 = audio128079;
        this.item = extra;
    }

    @Override
    final public void onFetched(FetchResult result) {
        this.this$0.showTrackInfo(item, result);
    }

    @Override
    final public void onFetchError(String errorMessage, int state) {
        // Only states -3 and -1 store the message in lastHtml. Every other error state is ignored,
        // and the track info stays unchanged.
        if((state == -3
                || state == -1
            )
        )
            this.this$0.lastHtml = errorMessage;
    }
}

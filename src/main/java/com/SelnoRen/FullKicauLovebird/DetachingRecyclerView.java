package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Helper version of RecyclerView that clears its adapter when detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Super runs first so RecyclerView completes its own detach before the adapter is dropped;
     * passing true also removes and recycles the views already shown.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // swap in a null adapter so the current one is released
        swapAdapter(null, true);
    }
}

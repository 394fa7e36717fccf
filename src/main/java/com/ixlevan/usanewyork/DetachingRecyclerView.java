package com.ixlevan.usanewyork;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * An extended {@link RecyclerView} which detaches its adapter when the view is detached from the window.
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
     * Runs the base detach first, then swaps in a null adapter with removeAndRecycleExistingViews
     * true, so the current item views are removed and recycled.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detach the adapter.
        swapAdapter(null, true);
    }
}

/*
 * A RecyclerView that, when removed from its window, swaps its adapter for null and recycles the
 * views it still holds, so it keeps no adapter while detached.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The second argument asks RecyclerView to remove and recycle the existing child views as
        // the adapter is dropped.
        swapAdapter(null, true);
    }
}

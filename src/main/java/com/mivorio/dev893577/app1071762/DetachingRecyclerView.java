/*
 * A RecyclerView that clears its adapter whenever it is removed from a window.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView (Context context) {
        super(context);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current item views along with the
        // adapter; if the view is attached again, it shows nothing until an adapter is set.
        swapAdapter(null, true);
    }
}

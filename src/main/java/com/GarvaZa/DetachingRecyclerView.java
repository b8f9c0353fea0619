/*
 * A RecyclerView that clears its adapter when detached from the window; the three constructors
 * only pass their arguments on to the superclass.
 */
package com.GarvaZa;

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

    public DetachingRecyclerView(Context context,
                                 AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The superclass detach runs first; swapAdapter with true then also removes and recycles the
     * views still attached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // release the adapter once the view is detached
        this.swapAdapter(null, true);
    }
}

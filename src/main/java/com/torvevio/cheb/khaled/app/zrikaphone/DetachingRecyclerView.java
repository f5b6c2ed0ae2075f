/*
 * A RecyclerView that lets go of its adapter whenever it is detached from the window. The three
 * constructors only pass their arguments to RecyclerView, so XML inflation and code creation both
 * work, and all added behavior sits in onDetachedFromWindow.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Drops the adapter when the view leaves the window, recycling its views.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true);
    }
}

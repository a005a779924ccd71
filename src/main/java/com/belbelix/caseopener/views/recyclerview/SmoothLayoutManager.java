package com.belbelix.caseopener.views.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * LinearLayoutManager whose smoothScrollToPosition runs slowly, for the roulette rows. The scroll
 * ends with the target item in view, and the RecyclerView then reports SCROLL_STATE_IDLE.
 */
public class SmoothLayoutManager extends LinearLayoutManager {
    /**
     * Time to scroll one inch; the default scroller takes 25 ms. At 160 dpi 5000 px take about
     * 7.8 s.
     */
    private static final float MILLISECONDS_PER_INCH = 250f;

    public SmoothLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}

/*
 * Chooses the grid's column count from the RecyclerView's inner width on every layout pass, so a
 * rotation or resize changes the number of columns without touching the adapter. The constructor
 * only stores the limits and starts the grid at one span.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid that fits as many columns of at least minItemWidth (plus itemGap between them) as the
 * width allows, at most maxSpanCount. minScale and maxScale are not used by this layout;
 * animated turns predictive item animations on.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {

    private final int minItemWidth;
    private final int maxSpanCount;
    private final int itemGap;
    private final boolean animated;

    public AdaptiveGridLayoutManager(Context context, int minItemWidth, int maxSpanCount, int itemGap,
            float minScale, float maxScale, boolean animated) {
        super(context, 1);
        this.minItemWidth = minItemWidth;
        this.maxSpanCount = maxSpanCount;
        this.itemGap = itemGap;
        this.animated = animated;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            // Each column needs minItemWidth plus one gap, except the last one, which is why one
            // gap is added to the width. For example, 1000 px of width, 200 px items and 16 px
            // gaps give 1016 / 216 = 4 columns, which is then capped at maxSpanCount and raised to
            // at least 1.
            setSpanCount(Math.max(1, Math.min(maxSpanCount, (width + itemGap) / (minItemWidth + itemGap))));
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return animated;
    }
}

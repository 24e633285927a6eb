/*
 * Reserves room to the right of and below each cell, sized by the divider's intrinsic height, and
 * paints the divider into that room on every draw pass.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below and to the right of every grid cell.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public GridDividerItemDecoration(Context context) {
        // The listDivider drawable is read once here; the TypedArray comes from a pool and is
        // recycled right after.
        final TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Intrinsic height is the thickness both ways, so a 2px divider adds 2px to the right and
        // 2px below every cell.
        outRect.set(0, 0, divider.getIntrinsicHeight(), divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int size = divider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            // The bottom bar runs to right + size, so it also fills the corner square that the
            // vertical bar beside it leaves empty.
            divider.setBounds(child.getLeft(), child.getBottom(), child.getRight() + size, child.getBottom() + size);
            divider.draw(c);
            divider.setBounds(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom());
            divider.draw(c);
        }
    }
}

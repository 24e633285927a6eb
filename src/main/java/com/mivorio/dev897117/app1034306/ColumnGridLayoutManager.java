/*
 * Passes the column count straight to GridLayoutManager's vertical grid and adds no span or
 * orientation logic of its own.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid with a fixed number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }
}

/*
 * Base activity that builds a RecyclerView from settings supplied by subclasses. onCreate picks a
 * layout manager by layout type: 0 gives a linear list, 1 a fixed-column grid and 2 an adaptive
 * grid. It then adds the matching decorations, attaches the adapter from createAdapter and starts
 * loading unless loading is deferred. When the activity is re-entered with transitions enabled,
 * the enter transition waits for the list's next pre-draw.
 */
package com.mivorio.dev897117.app1034306;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class MivorioRecyclerActivity extends MivorioActivity {

    /**
     * Protected so subclasses can reach the list; it is null until onCreate assigns it.
     */
    protected RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter<?> adapter;

    protected abstract RecyclerView.Adapter<?> createAdapter();
    protected abstract int getLayoutType();
    protected abstract int getColumnCount();
    protected abstract int getMinItemWidth();
    protected abstract int getMaxSpanCount();
    protected abstract int getItemGap();
    protected abstract float getMinScale();
    protected abstract float getMaxScale();
    protected abstract int getDecorationType();
    protected abstract float getDecorationSpacing();
    protected abstract boolean isAnimated();

    @Override
    public void onActivityReenter(int resultCode, Intent data )
    {
        super.onActivityReenter( resultCode, data );
        if( transitionsEnabled )
        {
            // hold the return transition until the list has been drawn again
            supportPostponeEnterTransition();
            final MivorioRecyclerActivity self = this;
            recyclerView.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so the transition resumes only once, and
                    // returning true lets that frame draw.
                    self.recyclerView.getViewTreeObserver().removeOnPreDrawListener( this );
                    self.supportStartPostponedEnterTransition();
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed()
    {
        // Stopping any fling first keeps the list from scrolling while the activity finishes.
        if( recyclerView != null )
            recyclerView.stopScroll();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A view with id recycler must already be in the content view, or findViewById returns
        // null and the next line throws.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a
        // relayout of itself.
        recyclerView.setHasFixedSize(true);

        // Layout types other than 0, 1 and 2 leave layoutManager null and set none.
        if( getLayoutType() == 1 )
        {

            layoutManager = new ColumnGridLayoutManager( this, getColumnCount() );
            recyclerView.setLayoutManager( layoutManager );

            addItemDecorations( recyclerView, getDecorationType(), getDecorationSpacing() );

        }
        else if( getLayoutType() == 2 )
        {
            layoutManager = new AdaptiveGridLayoutManager( this, getMinItemWidth(), getMaxSpanCount(), getItemGap(), getMinScale(), getMaxScale(), isAnimated() );
            recyclerView.setLayoutManager( layoutManager );

            addItemDecorations( recyclerView, getDecorationType(), getDecorationSpacing() );
        }
        else if( getLayoutType() == 0 )
        {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager( layoutManager );

            // The linear layout only uses decoration type 2; spacing type 1 is ignored here.
            if( getDecorationType() == 2 )
                recyclerView.addItemDecoration( new DividerItemDecoration( recyclerView.getContext(), ((LinearLayoutManager)layoutManager).getOrientation() ) );

        }

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        // Content loads now unless shouldDelayLoad defers it; a load already requested through
        // loadRequested still runs.
        if( !shouldDelayLoad(this) || loadRequested )
            loadContent();
    }

    /**
     * Type 1 adds even spacing, type 2 adds grid dividers, and any other value adds nothing.
     */
    private static void addItemDecorations( RecyclerView recyclerView, int decorationType, float decorationSpacing )
    {
        if( decorationType == 1 )
        {
            recyclerView.addItemDecoration( new SpacingItemDecoration( recyclerView.getContext(), decorationSpacing ));
        }
        else if( decorationType == 2 )
        {
            recyclerView.addItemDecoration( new GridDividerItemDecoration( recyclerView.getContext() ) );
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}

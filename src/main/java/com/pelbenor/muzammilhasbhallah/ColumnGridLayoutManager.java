package com.pelbenor.muzammilhasbhallah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Used to select the number of columns in a grid */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    // The preferred number of columns to display
    protected int columns;
    /**
     * Weak so a detached RecyclerView is not kept alive. While it is empty, computeSpanCount
     * returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(final Context context, final int columns)
    {
        super(context, columns);
    }

    // Picks a span count near the specified number of columns whose column width
    // best matches the reference column width
    protected final int computeSpanCount(final int columns)
    {
        final RecyclerView recycler = recyclerRef.get();
        int spanCount = columns;
        if (recycler == null)
            return spanCount;

        // The width is 0 before the first layout. The listener recomputes once a size is known.
        if(recycler.getWidth() == 0)
        {
            // Postpone scaling until layout is ready
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
            return spanCount;
        }

        final Context context = recycler.getContext();
        if (DeviceInfo.isTablet(context))
        {
            final int recyclerWidth = recycler.getWidth();
            // Columns must be above zero. With a 1600 px screen and 4 columns the target is 400
            // px. In a 2000 px recycler, 4 spans give 500 (off by 100), 5 give 400 (off by 0) and
            // 6 give 333 (off by 67, rising), so 5 is chosen.
            final int oldTabletColumnWidth = DeviceInfo.getScreenWidth(context) / columns;

            // The number of pixels difference between the ideal width of each column and the actual width
            int difference, previousDifference = Integer.MAX_VALUE, bestDifference = Integer.MAX_VALUE;

            // Try up to 9 different numbers of columns
            int bestSpanCount = columns;

            // Candidates run from columns to columns + 8, so the result is never below columns.
            for (int spans = 0; spans < 9; ++spans)
            {
                final int newSpanCount = columns + spans;
                final int columnWidth = recyclerWidth / newSpanCount;

                difference = Math.abs(columnWidth - oldTabletColumnWidth);

                if (difference < bestDifference)
                {
                    bestDifference = difference;

                    bestSpanCount = newSpanCount;
                } else if(difference > previousDifference)
                {
                    // Once the difference from the ideal column width starts to increase, return
                    return bestSpanCount;
                }

                previousDifference = difference;
            }

            spanCount = bestSpanCount;
        }

        // On non-tablets the requested count is kept.
        return spanCount;
    }

    /**
     * Keep a weak reference to the RecyclerView for computeSpanCount and
     * recompute the number of columns.
     */
    @Override
    public void onAttachedToWindow(final RecyclerView recycler)
    {
        super.onAttachedToWindow(recycler);

        recyclerRef = new WeakReference<RecyclerView>(recycler);
        // The computed count goes to super.setSpanCount, so columns keeps the preferred count.
        super.setSpanCount(computeSpanCount(columns));
    }

    /** Detach the recycler reference when the view is removed from screen */
    @Override
    public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler recyclerObj)
    {
        super.onDetachedFromWindow(recycler, recyclerObj);

        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /** Set the preferred number of columns to display */
    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);
        // Computed counts bypass this method, so only a preferred count is kept.
        this.columns = spanCount;
    }

    /**
     * An inner class, so it uses this manager's columns and computeSpanCount.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Remove this global layout listener
            // noinspection deprecation
            final ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // Before API 16 only the deprecated remove method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                observer.removeGlobalOnLayoutListener(this);
            } else
            {
                // Removed first so it runs once. Setting the span count triggers another layout,
                // which would call it again.
                observer.removeOnGlobalLayoutListener(this);
            }

            // Currently assuming that the layout manager is a GridLayoutManager
            // noinspection ConstantConditions
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Applied to the recycler's current layout manager, using this manager's column count.
            // For this manager it is a computed count, so its preferred columns stay.
            if (layoutManager == ColumnGridLayoutManager.this)
                ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
            else
                layoutManager.setSpanCount(computeSpanCount(columns));
        }
    }
}

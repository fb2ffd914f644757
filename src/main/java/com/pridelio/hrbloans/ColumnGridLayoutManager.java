/*
 * Grid layout manager that, once attached to a RecyclerView, swaps the requested span count for
 * the one whose column width comes closest to a reference width from LayoutMetrics. The
 * setSpanCount override keeps the requested count in its own field, and the count in effect is
 * applied through super.setSpanCount, so each recomputation starts from the requested value. If
 * the view has no width yet, a one-shot global layout listener repeats the computation after
 * layout.
 */
package com.pridelio.hrbloans;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak so the manager does not keep a view alive; replaced with an empty reference on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        // Recomputed on every attach because the available width may differ between attachments.
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Removes itself before recomputing, so it runs once per registration; below Jelly Bean only
     * the older removal method exists.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Starts from the requested count in the field, not from the count currently in
            // effect.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int currentSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        // Without an attached view there is no width to fit, so the requested count stands.
        if (recyclerView == null) {
            return currentSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the width is known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return currentSpanCount;
        } else {
            Context context = recyclerView.getContext();
            if (LayoutMetrics.isAdaptive(context)) {
                final int recyclerViewWidth = recyclerView.getWidth();
                // Target column width, e.g. a reference width of 1200 with 3 requested columns
                // gives 400.
                final int desiredChildWidth = LayoutMetrics.getReferenceWidth(context) / currentSpanCount;
                final int MAX_SPAN_COUNT = 8;
                int newSpanCount = currentSpanCount;
                int newMinError = Integer.MAX_VALUE;
                int floorError = Integer.MAX_VALUE;
                // Tries the requested count and up to 8 more, never fewer, and stops as soon as
                // the error grows. With width 1700 and target 400: 3 gives 566 (error 166), 4
                // gives 425 (25), 5 gives 340 (60 > 25), so the loop stops and returns 4.
                for (int i = 0; i <= MAX_SPAN_COUNT; ++i) {
                    int ceilingSpanCount = currentSpanCount + i;
                    int ceilingChildWidth = recyclerViewWidth / ceilingSpanCount;
                    int ceilingError = Math.abs(ceilingChildWidth - desiredChildWidth);
                    if (ceilingError < newMinError) {
                        newMinError = ceilingError;
                        newSpanCount = ceilingSpanCount;
                    } else {
                        if (ceilingError > floorError) {
                            break;
                        }
                    }
                    floorError = ceilingError;
                }
                return newSpanCount;

            } else {
                return currentSpanCount;
            }
        }
    }
}

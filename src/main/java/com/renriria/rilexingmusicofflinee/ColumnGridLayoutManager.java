/*
 * Chooses how many columns a grid RecyclerView shows from its width, starting from a requested
 * column count. The requested count is kept in columnCount. The span actually applied is
 * recomputed when the manager is attached to a view, and again after the first layout if the view
 * had no width yet.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * This field has no initializer, so the value that the overridden setSpanCount stores during
     * the superclass constructor is kept.
     */
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Returns columnCount unchanged when no view is attached. It also does so when the view's
     * width is still 0, in which case a one-shot layout listener recomputes the span later.
     */
    protected final int computeSpanCount(int columnCount) {
        int spanCount = columnCount;
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView != null) {
            int recyclerViewWidth = recyclerView.getWidth();

            if (recyclerViewWidth == 0) {
                final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

                viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                Context context = recyclerView.getContext();

                if (DisplayUtils.hasWindowSize(context)) {
                    int windowSizeHeight = DisplayUtils.getWindowHeight(context);
                    // Example: a window height of 1600 and a columnCount of 2 give an ideal width
                    // of 800. For a width of 2400, 2 columns give 1200 (off by 400), 3 give 800
                    // (off by 0) and 4 give 600 (off by 200), so the loop stops and 3 is used.
                    // Ties keep the smaller count.
                    int idealColumnWidth = windowSizeHeight / columnCount;
                    int range = 9;
                    int recyclerViewWidthQuotient;
                    int minDifference = Integer.MAX_VALUE;

                    // Pick the column count whose column width is closest to the ideal width.
                    for (int i = 0; i < range; i++) {
                        int newColumnCount = columnCount + i;

                        recyclerViewWidthQuotient = recyclerViewWidth / newColumnCount;

                        int difference = Math.abs(recyclerViewWidthQuotient - idealColumnWidth);

                        if (difference < minDifference) {
                            minDifference = difference;
                            spanCount = newColumnCount;
                        } else if (difference > minDifference) {
                            break;
                        }
                    }
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Calls super directly so the computed span does not overwrite columnCount, the requested
        // count that later recomputations start from.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so later computations fall back to columnCount.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        columnCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once; older platform versions have
            // only the deprecated removal method.
            final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}

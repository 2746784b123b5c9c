package com.galvotor.djbadliar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager that adjusts the number of columns to the width of the RecyclerView, so that the
 * width of each item comes close to the screen width divided by the requested number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the layout manager never keeps a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> mRecyclerView =
            new WeakReference<>(null);
    /**
     * This field has no initializer on purpose: GridLayoutManager's constructor calls the
     * setSpanCount() override, which sets it before the field initializers run, and an initializer
     * would overwrite it.
     */
    protected int spanCount;

    /**
     * Creates the layout manager.
     *
     * @param context  the current context, usually an activity.
     * @param spanCount the desired number of columns. This number is adjusted to the width of the
     *                  RecyclerView when the layout manager is attached.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Every later estimate starts from the last count set, including earlier computed ones.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Set before computeSpanCount(), which returns its input unchanged while no view is
        // referenced.
        mRecyclerView = new WeakReference<>(view);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        mRecyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Estimates a new number of columns based on the recycler view's width as well as the device's
     * screen width. If the recycler view isn't laid out yet, the given count is returned and the
     * estimate is repeated once the layout is done.
     *
     * @param requestedSpanCount The desired span count, also the smallest count tried.
     * @return the new span count.
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        RecyclerView recyclerView = mRecyclerView.get();
        if (recyclerView == null) {
            return requestedSpanCount;
        }

        int widthEstimate;
        // A width of 0 means no layout yet. Each such call adds one listener, and the given count
        // is returned unchanged.
        if (recyclerView.getWidth() == 0) {
            // The recycler view isn't laid out yet, so add a listener waiting for layout to complete.

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));

            widthEstimate = requestedSpanCount;
        } else {
            widthEstimate = recyclerView.getWidth();
            // Check if we can use the screen size as a hint for what to do with the view.
            Context context = recyclerView.getContext();
            if (DisplayUtils.isPortrait(context)) {
                int screenWidth = DisplayUtils.getScreenWidth(context);

                // requestedSpanCount must be at least 1, or this divides by zero.
                int estimatedWidthPerItem = screenWidth / requestedSpanCount;

                int changedSpanCount = requestedSpanCount;

                // Minimize the difference between the two widths when changing the column count.
                int bestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                final int SPAN_COUNTS_TRIED = 9;

                // Only counts from the given one up to 8 more are tried. Example: width 1600 and
                // screen 1080 with 3 give a target of 360. Count 3 misses by 173, 4 by 40, 5 by 40
                // (a tie keeps 4), and 6 by 94, which ends the loop, so 4 is chosen.
                for (int delta = 0; delta < SPAN_COUNTS_TRIED; ++delta) {
                    int nextSpanCountEstimate = requestedSpanCount + delta;
                    int diff = Math.abs(widthEstimate / nextSpanCountEstimate - estimatedWidthPerItem);
                    if (diff < bestDiff) {
                        changedSpanCount = nextSpanCountEstimate;
                        bestDiff = diff;
                    } else if (diff > previousDiff) {
                        // The difference grows again, so the best count has been found.
                        break;
                    }
                    previousDiff = diff;
                }

                widthEstimate = changedSpanCount;
            } else {
                // Else keep the given span count.
                widthEstimate = requestedSpanCount;
            }
        }

        return widthEstimate;
    }

    /**
     * Renew the metrics of the recycler view when it is fully laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once;
            // removeOnGlobalLayoutListener() needs API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    computeSpanCount(spanCount));
        }
    }
}

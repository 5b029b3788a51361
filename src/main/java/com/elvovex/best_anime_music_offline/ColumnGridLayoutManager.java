/*
 * Grid layout manager that, on tablets, raises the column count so each column's width stays near
 * the screen width divided by the requested count. The count is recalculated when the manager is
 * attached to a RecyclerView, or after its first layout if it has no width yet. The view is held
 * weakly and dropped on detach.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The count given to the constructor or to a caller's setSpanCount. Each recalculation starts
     * from it, and the computed count, set through super.setSpanCount, does not replace it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the stored requested count rather than the current computed one, so repeated
        // attaches do not compound.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Tries at most nine counts, from spanCount up to spanCount + 8, never fewer, and stops once
     * the difference starts growing. Example: requested 2, screen width 800 gives a preferred 400;
     * with width 1280, 2 gives 640 (off 240), 3 gives 426 (off 26, best), and 4 gives 320 (off 80,
     * worse than 26), so the loop stops and 3 is used. Non-tablets keep the requested count.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        else if (recyclerView.getWidth() == 0) {
            // register global layout listener to recompute when the recycler view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isTablet(context)) {
                // pick the span count whose column width is closest to the preferred width
                int recyclerViewWidth = recyclerView.getWidth();
                int preferredWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                int bestSpanCount = spanCount;
                int bestSpanDeltaPixels = Integer.MAX_VALUE;
                int prevTestSpanDeltaPixels = Integer.MAX_VALUE;
                for (int i = 0; i < 9; ++i) {
                    int testSpanCount = spanCount + i;
                    int columnWidth = recyclerViewWidth / testSpanCount;
                    int testSpanDeltaPixels = Math.abs(columnWidth - preferredWidth);
                    if (testSpanDeltaPixels < bestSpanDeltaPixels) {
                        bestSpanCount = testSpanCount;
                        bestSpanDeltaPixels = testSpanDeltaPixels;
                    } else if (testSpanDeltaPixels > prevTestSpanDeltaPixels) {
                        break;
                    }
                    prevTestSpanDeltaPixels = testSpanDeltaPixels;
                }
                spanCount = bestSpanCount;
            }
        }
        return spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            // Before API 16 only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter directly so the requested count in the field is kept.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

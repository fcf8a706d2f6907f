package com.norrimex.Quranurduapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that may raise the span count above the one initially specified
 * so that tiles keep roughly the width intended for the initial span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference so this manager does not keep a detached RecyclerView alive. It is cleared
     * in onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Has no initializer, so the value stored by the super constructor's setSpanCount call is
     * kept.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context,  int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView _recyclerView) {
            recyclerView = _recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener is one-shot. It removes itself before recomputing, because setSpanCount
            // triggers another layout.

            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // super's setter, so the computed count does not become the intended one
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount));

        }
    }

    /**
     * @param spanCountFromRes the initially specified span count
     *
     * @return a new span count no smaller than the initial (spanCountFromRes). It's to be the same
     * or slightly larger.
     */
    protected final int computeSpanCount(int spanCountFromRes) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (null == recyclerView) {
            return spanCountFromRes;
        }

        // A width of 0 means the view is not measured yet. The count is recomputed once the first
        // global layout reports a width.
        if (recyclerView.getWidth() == 0) {

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));

            // if we don't know the width yet, 1x will be OK
            return spanCountFromRes;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            final int totalSpace = recyclerView.getWidth();
            final int measuringSpacerWidth = ScreenUtils.getMeasuringSpacerWidth(context);
            // Example: a spacer of 800 and an initial count of 2 give a desired tile width of 400.
            final int desiredTileWidth = measuringSpacerWidth / spanCountFromRes;
            int newSpanCount = spanCountFromRes;
            int minDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;
            final int MAX_COLUMNS = spanCountFromRes + 9;
            // Tile width falls as the column count grows, so the search stops once the difference
            // starts rising. At most 9 larger counts are tried. Example with width 1300: 2→650
            // (diff 250), 3→433 (diff 33), 4→325 (diff 75), so it returns 3.
            for (int spanIdx = spanCountFromRes; spanIdx < MAX_COLUMNS; spanIdx++) {
                int tileWidth = totalSpace / spanIdx;
                int diff = Math.abs(tileWidth - desiredTileWidth);
                if (diff < minDiff) {
                    newSpanCount = spanIdx;
                    minDiff = diff;
                } else if (diff > previousDiff) {
                    return newSpanCount;
                }
                previousDiff = diff;
            }
            return newSpanCount;
        }

        return spanCountFromRes;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        // Recomputed on attach because the attached view's width, and whether the screen is large,
        // decide the count.
        super.setSpanCount(
                computeSpanCount(
                        spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Stored so computeSpanCount always starts from the intended count, not a computed one.
        this.spanCount = spanCount;   // hang on to the new intended span count
    }
}

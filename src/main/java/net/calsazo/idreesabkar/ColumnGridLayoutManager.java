/*
 * Grid layout manager that, on large screens, picks the column count whose width on the
 * RecyclerView is closest to the screen width divided by the starting count. On attach it keeps a
 * weak reference to the view and recalculates. If the view has no width yet, a one-shot global
 * layout listener repeats the calculation after layout. Other screens keep the starting count.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The starting count; every calculation starts from it, not from the count it set. */
    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive; emptied on detach, after which
     * calculateSpanCount returns its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    public ColumnGridLayoutManager(final Context context, final int columnCount) {
        super(context, columnCount);
        this.spanCount = columnCount;
    }


    protected final int calculateSpanCount(final int initialSpanCount) {

        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // Before layout the width is 0; the listener retries once a width exists. Each call made
        // at zero width adds its own listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutListener(recyclerView)
            );
            return initialSpanCount;
        }

        final Context activityContext = recyclerView.getContext();

        int newSpanCount;

        if (ThemeUtils.isLargeScreen(activityContext)) {

            final int availableWidth         = recyclerView.getWidth();
            // Based on the whole screen width, not the view's. Example: screen 1200 and starting
            // count 3 give 400; a 1600-wide view gives widths 533, 400 and 320 for counts 3, 4 and
            // 5, diffs 133, 0 and 80, so the loop stops at 5 and returns 4.
            final int preferredColumnWidth   = ThemeUtils.screenWidth(activityContext) / initialSpanCount;

            int smallestDiff     = Integer.MAX_VALUE;
            int candidateSpanCount = initialSpanCount;
            newSpanCount = candidateSpanCount;

            int previousDiff = Integer.MAX_VALUE;

            // Try 9 different span counts...
            for (int i = 0; i < 9; ++i) {

                // ...starting with the given one
                final int currentSpanCount = initialSpanCount + i;

                // Calculate the difference between the candidate column width
                // arrived at by dividing the span count into the available space
                // and the preferred column width
                final int currentColumnWidth = availableWidth / currentSpanCount;
                final int currentDiff        = Math.abs(currentColumnWidth - preferredColumnWidth);

                // Counts only go up from the start, to at most start + 8. A tie keeps the smaller
                // count, and the first rise after a fall ends the search.
                if (currentDiff < smallestDiff) {
                    newSpanCount          = candidateSpanCount = currentSpanCount;
                    smallestDiff            = currentDiff;
                }
                else if (currentDiff > previousDiff) {
                    break;
                }

                previousDiff = currentDiff;
            }
        }
        else {
            newSpanCount = initialSpanCount;
        }

        return newSpanCount;
    }


    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Always starts from the stored initial count, so repeated attaches do not drift.
        this.setSpanCount(calculateSpanCount(this.spanCount));
    }


    @Override
    public void onDetachedFromWindow(final RecyclerView view,
                                     final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(final int newSpanCount) {
        super.setSpanCount(newSpanCount);
    }


    protected final class LayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {
            // The listener removes itself on its first call, so it runs once; pre-Jelly Bean
            // devices use the older method name.
            final View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Uses the outer starting count and sets the result on whatever layout manager the
            // view holds at that moment.
            int newSpanCount = calculateSpanCount(spanCount);
            ((android.support.v7.widget.GridLayoutManager)
                this.recyclerView.getLayoutManager()).setSpanCount(newSpanCount);
        }

    }

}

/*
 * Checks how ColumnGridLayoutManager picks a span count. spanCountInWideView puts a RecyclerView
 * four thirds as wide as the screen, with an initial count of 3, into an activity. It then
 * measures and lays the view out, fires a global layout pass and reads the count. The large
 * configuration must move to 4 and keep it after the view is detached and attached again, and the
 * small one must stay at 3.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Kept as a field so the large-screen test can detach and reattach the same view.
     */
    private RecyclerView recyclerView;

    /** Lays out a RecyclerView four thirds as wide as the screen and returns the span count. */
    private int spanCountInWideView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screenWidth = ThemeUtils.screenWidth(activity);
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        // The width is four thirds of the screen, so on a 1200 dp wide screen it is 1600 dp in
        // pixels.
        root.addView(recyclerView, new FrameLayout.LayoutParams(screenWidth * 4 / 3, 100));
        activity.setContentView(root);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth * 4 / 3, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, screenWidth * 4 / 3, 100);
        // The span count is read after this global layout dispatch, fired by hand on the laid-out
        // view.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp")
    public void largeScreenPicksTheCountClosestToThePreferredColumnWidth() {
        assertEquals(4, spanCountInWideView());
        // Detached and attached again, the view keeps its count.
        FrameLayout root = (FrameLayout) recyclerView.getParent();
        // Removing and adding the view again runs its detach and attach paths; the count must not
        // return to 3.
        root.removeView(recyclerView);
        root.addView(recyclerView);
        assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    public void smallScreenKeepsTheCount() {
        assertEquals(3, spanCountInWideView());
    }
}

/*
 * Checks how many columns the Dashboard's RecyclerView grid gets under two screen configurations.
 * spanCountOfDashboard builds the activity, forces a measure and layout of the decor view at its
 * own size, dispatches a global layout so that any listener adjusting the columns runs, then reads
 * the GridLayoutManager span count. An 800x480 dp landscape window expects 3 columns, and a
 * 480x800 dp portrait window keeps 2.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Dashboard dashboard;

    private int spanCountOfDashboard() {
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        View content = dashboard.getWindow().getDecorView();
        // Measuring exactly at the window's current size and laying out fills in the view sizes
        // that a column calculation would read.
        content.measure(View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY));
        content.layout(0, 0, content.getWidth(), content.getHeight());
        // Global layout listeners only run when this is dispatched, since Robolectric does not
        // draw frames by itself.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        return ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void windowWiderThanTallAddsColumns() {
        assertEquals(3, spanCountOfDashboard());

        // attached again: the columns are worked out from the given count, not from the last result
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Removing and re-adding the recycler runs its attach logic again; the count is read at
        // once, with no new layout pass.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void portraitKeepsTheGivenCount() {
        assertEquals(2, spanCountOfDashboard());
    }
}

/*
 * Starts the Dashboard from the package's launch intent and checks that it lists exactly two
 * player rows, in a fixed order, with titles taken from string resources. It then taps the second
 * row and checks that the started activity is Audioplayer_1578546188_ce8795a971_47822ec62c.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Test
    public void launcherListsBothPlayersAndTapStartsOne() {
        // The package's own launch intent is used, so the activity starts with the same intent the
        // launcher would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renriria.rilexingmusicofflinee");
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Measuring and laying out at 480x800 makes the recycler create its rows so they can be
        // counted and clicked.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, recycler.getChildCount());
        assertEquals(dashboard.getString(R.string.Audioplayer_1578545889_6833c1f013_47ddc27d9b_activity_title),
                ((TextView) recycler.getChildAt(0)).getText().toString());
        assertEquals(dashboard.getString(R.string.Audioplayer_1578546188_ce8795a971_47822ec62c_activity_title),
                ((TextView) recycler.getChildAt(1)).getText().toString());

        recycler.getChildAt(1).performClick();
        // Robolectric records the started intent instead of launching it, so only its component
        // class is checked.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.renriria.rilexingmusicofflinee.Audioplayer_1578546188_ce8795a971_47822ec62c",
                started.getComponent().getClassName());
    }
}

/*
 * Checks that binding a CustomCheckboxPreference lets its title wrap onto more than one line. A
 * LinearLayout holding a single-line TextView with android.R.id.title stands in for the inflated
 * preference row. The PreferenceViewHolder constructor is not public, so it is reached by
 * reflection. After onBindViewHolder the title's maxLines must be above 1.
 */
package com.renriria.rilexingmusicofflinee;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleIsNotSingleLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // setSingleLine(true) sets maxLines to 1, so the final assertion only passes if the bind
        // changes it.
        title.setSingleLine(true);
        row.addView(title);
        Constructor<PreferenceViewHolder> holder = PreferenceViewHolder.class.getDeclaredConstructor(View.class);
        holder.setAccessible(true);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        // A long title is used so that more than one line would actually be needed.
        preference.setTitle("A title long enough to need two lines on a phone screen");
        preference.onBindViewHolder(holder.newInstance(row));

        assertTrue(title.getMaxLines() > 1);
    }
}

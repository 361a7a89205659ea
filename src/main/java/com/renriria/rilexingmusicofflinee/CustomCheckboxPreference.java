/*
 * A checkbox preference whose title can wrap onto several lines. Every constructor only passes its
 * arguments through, and after the normal binding the title view is found and its single-line
 * setting is turned off.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference
        extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context,
                                    AttributeSet attrs,
                                    int defStyle,
                                    int defRes) {
        super(context, attrs, defStyle, defRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);

        // If the layout has no view with this id, the binding is left as the superclass made it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}

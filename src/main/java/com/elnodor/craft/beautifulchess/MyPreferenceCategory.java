/*
 * Recolors the title text of a settings category header: each time the header view is built, its
 * standard title view gets the app's menu header text color, and everything else is left to the
 * platform category.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class MyPreferenceCategory extends PreferenceCategory {
    public MyPreferenceCategory(final Context context, final AttributeSet attrs,
                                final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle);
    }

    public MyPreferenceCategory(final Context context, final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyPreferenceCategory(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(final Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        View orig = super.onCreateView(parent);
        // The inflated header layout must contain a view with the platform title id; otherwise
        // this lookup returns null and the next call throws a NullPointerException.
        TextView titleView = orig.findViewById(android.R.id.title);
        titleView.setTextColor(
                parent.getResources().getColor(R.color.menu_header_text_color));
        return orig;
    }
}

/*
 * Shows engine analysis as a scrollable list of rows, each pairing an evaluation with a move line.
 * The lines and evaluation arrays are restored from saved state, or created blank with a count
 * read from preferences, and then handed to setLines. setLines reuses, inflates or removes row
 * views and sizes the scroll container to whole rows. onDestroyView clears the row container, so
 * later setLines or clearLines calls return without touching views; these three methods
 * synchronize on the fragment.
 */
package com.elnodor.craft.beautifulchess;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.AnalysisDisplay;

public class AnalysisFragment extends Fragment implements AnalysisDisplay {

    private ViewGroup linesLayout;
    /**
     * Last arrays passed to setLines; saved and restored under "af_lines" and "af_evals".
     */
    String[] lines;
    String[] evals;
    private ScrollView linesScrollLayout;

    /**
     * Reads the "lines" preference as a string and parses it, falling back to the
     * engine_number_of_lines_default resource when it is unset; a non-numeric stored value makes
     * Integer.valueOf throw NumberFormatException.
     */
    static int getNumberOfLines(Context context) {
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("lines",
                String.valueOf(context.getResources().getInteger(
                        R.integer.engine_number_of_lines_default))));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            lines = savedInstanceState.getStringArray("af_lines");
            evals = savedInstanceState.getStringArray("af_evals");
        } else {
            lines = evals = null;
        }

        // If either array is missing from the bundle, or there is no bundle, both arrays are
        // rebuilt as blank rows sized by the preference.
        if (lines == null || evals == null) {
            int i, lineCount = getNumberOfLines(getContext());
            lines = evals = new String[lineCount];
            for (i = 0; i < lineCount; i++) {
                lines[i] = "";
            }
        }
        // Runs after onCreateView has bound linesLayout, so rows are built here on first display
        // and after recreation.
        setLines(lines, evals);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putStringArray("af_lines", lines);
        outState.putStringArray("af_evals", evals);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.analysis_layout, container, false);

        linesLayout = view.findViewById(R.id.lines_layout);
        linesScrollLayout = view.findViewById(R.id.lines_scroll_layout);

        return view;
    }

    @Override
    public synchronized void onDestroyView() {
        super.onDestroyView();
        linesLayout = null;
    }

    @Override
    public synchronized void setLines(String[] lines, String[] evals) {
        // Returns early once the view is gone; the arrays are stored only when a layout exists.
        if (linesLayout == null)
            return;

        this.lines = lines;
        this.evals = evals;

        // maxItemCount caps the rows shown; entries past it are stored but not displayed.
        int i, maxItemCount =
                getResources().getInteger(R.integer.max_number_of_analysis_lines);
        boolean heightChanged = false;
        View line = null;
        LayoutInflater inflater = null;
        TextView eval, moves;

        int itemCount = lines.length,
                childCount = linesLayout.getChildCount();
        // Extra rows from a longer previous list are dropped first: 5 children and 3 lines removes
        // children 3 and 4.
        if (childCount > itemCount) {
            linesLayout.removeViews(itemCount, childCount - itemCount);
            heightChanged = true;
        }

        Context activityContext = getContext();
        Typeface fontRegular = Typeface.createFromAsset(activityContext.getAssets(), "fonts/DejaVuSans.ttf");
        Typeface fontItalic = Typeface.create(fontRegular, Typeface.BOLD_ITALIC);

        // Existing rows are reused by index, and only rows past the old child count are inflated
        // and given fonts, so each row is styled once.
        for (i = 0; i < itemCount && i != maxItemCount; i++) {

            // Inflate a new line only if necessary

            if (i >= childCount) {
                if (inflater == null) {
                    inflater = LayoutInflater.from(activityContext);
                }

                line = inflater.inflate(R.layout.analysis_line_item, linesLayout, false);

                eval = line.findViewById(R.id.eval);
                eval.setTypeface(fontItalic);

                moves = line.findViewById(R.id.moves);
                moves.setTypeface(fontRegular);

                linesLayout.addView(line, i);

                heightChanged = true;
            } else {
                line = linesLayout.getChildAt(i);
            }

            ((TextView) line.findViewById(R.id.eval)).setText(evals[i] + ' ');
            ((TextView) line.findViewById(R.id.moves)).setText(lines[i]);
        }

        // line stays null only when no row was visited, as with an empty array, and then the
        // container collapses to zero height.
        if (line == null) {
            linesScrollLayout.getLayoutParams().height = 0;
        } else if (heightChanged) {
            // Compute how tall the scroll layout should be. Have it show
            // complete rows only.

            Resources resources = getResources();
            int maxContainerHeight = resources.getDimensionPixelSize(R.dimen.analysis_height_max);
            // Measures the last visited row with unspecified specs to get its natural height; all
            // rows are assumed to share that height.
            line.measure(0, 0);
            int itemHeight
                    = resources.getDimensionPixelSize(R.dimen.analysis_line_item_top_margin) * 2
                    + line.getMeasuredHeight();

            itemCount = linesLayout.getChildCount();
            int size = itemCount * itemHeight;
            // Rounds down to whole rows: with a 300 px maximum and 70 px rows, 5 rows need 350,
            // which is trimmed to 4 × 70 = 280.
            if (size > maxContainerHeight) {
                size = (maxContainerHeight / itemHeight) * itemHeight;
            }
            linesScrollLayout.getLayoutParams().height = size;
        }
    }

    @Override
    public synchronized void clearLines() {
        if (linesLayout == null)
            return;

        for (int i = 0; i < linesLayout.getChildCount(); i++) {
            View v = linesLayout.getChildAt(i);
            ((TextView) v.findViewById(R.id.eval)).setText("");
            ((TextView) v.findViewById(R.id.moves)).setText("");
        }
    }
}

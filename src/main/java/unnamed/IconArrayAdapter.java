/*
 * Turns a string array and a drawable array, both given by resource id, into list rows of text
 * with an icon before them. The constructor loads every icon once, and each getView call sets the
 * icon with the same index as the row.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnodor.craft.beautifulchess.R;

/**
 * List rows of a text from a string array, each with the icon at the same index of a drawable
 * array before it.
 */

public class IconArrayAdapter extends ArrayAdapter<String> {

    private final Drawable[] icons;

    public IconArrayAdapter(Context context, int labelsArrayId, int drawablesArrayId) {
        // The row layout must have a TextView as its root, because getView casts the row to
        // TextView.
        super(context, R.layout.my_dialog_item_condensed,
                context.getResources().getStringArray(labelsArrayId));
        TypedArray drawables = context.getResources().obtainTypedArray(drawablesArrayId);
        icons = new Drawable[drawables.length()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = drawables.getDrawable(i);
        }
        // The TypedArray is only needed while the icons are read out, so it is recycled once the
        // loop ends.
        drawables.recycle();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Rows past the end of the drawable array get no icon instead of failing on the index.
        Drawable icon = position < icons.length ? icons[position] : null;
        row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The gap between icon and text matches the row's left padding.
        row.setCompoundDrawablePadding(row.getPaddingLeft());
        return row;
    }
}

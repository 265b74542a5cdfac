/*
 * Gives an ArrayAdapter of text items the current theme's text color. Rows use the platform's
 * single-line list layout.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.theme.ThemeManager;

public final class ThemedArrayAdapter extends ArrayAdapter<CharSequence> {

    public final SheetFragment sheetFragment;

    public ThemedArrayAdapter(SheetFragment sheetFragment, Context context) {
        super(context, android.R.layout.simple_list_item_1);
        this.sheetFragment = sheetFragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The superclass creates or reuses the row and sets its text; text1 is the TextView id
        // inside simple_list_item_1.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        // The color is read on every getView call, so rows drawn after a theme change use the new
        // color.
        textView.setTextColor(ThemeManager.getInstance().theme.textColor());
        return view;
    }
}

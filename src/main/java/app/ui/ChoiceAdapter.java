/*
 * Each choice row is built by the framework adapter, and its text1 view is then recoloured with
 * the current theme's text colour.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.theme.ThemeManager;
import co.renbevio.android.R;

/**
 * List adapter for the choices of a menu dialog, drawn in the current theme's text colour.
 */
public final class ChoiceAdapter extends ArrayAdapter<CharSequence> {

    /**
     * This constructor starts with an empty list that uses the built-in material dialog item
     * layout.
     */
    public ChoiceAdapter(Context context) {
        super(context, R.layout.select_dialog_item_material);
    }

    public ChoiceAdapter(Context context, int layout, CharSequence[] items) {
        super(context, layout, items);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The colour is read on every bind, so recycled rows follow a theme switch; the layout
        // must contain a TextView with the id text1.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setTextColor(ThemeManager.getInstance().theme.textColor());
        return view;
    }
}

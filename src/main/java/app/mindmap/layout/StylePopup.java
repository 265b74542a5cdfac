package app.mindmap.layout;

import android.content.Context;

import co.renbevio.android.R;

/**
 * Lists the mind map's layout styles, the last style first; the pick goes to the listener as a
 * style index (wm_MindMapView.layoutMode).
 */
public final class StylePopup extends ListPopup {
    public final MindMapCallbacks listener;

    public StylePopup(Context context, MindMapCallbacks listener) {
        super(context);
        this.listener = listener;
        int[] names = {R.string.mindmap_style_logic, R.string.mindmap_style_balanced, R.string.mindmap_style_tidy, R.string.mindmap_style_org, R.string.mindmap_style_tree};
        for (int i = names.length - 1; i >= 0; i--) {
            this.levels.add(context.getString(names[i]));
        }
    }

    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        this.listener.onMindMapStyleSelected(this.levels.size() - 1 - position);
    }
}

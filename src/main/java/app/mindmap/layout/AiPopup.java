package app.mindmap.layout;

import android.content.Context;

import co.renbevio.android.R;

/**
 * The mind map's AI actions: extend the selected node (offered only when one is selected) and
 * write an article from the map. The pick goes to the listener as 0 or 1.
 */
public final class AiPopup extends ListPopup {
    public final MindMapActions listener;
    public final boolean nodeSelected;

    public AiPopup(Context context, boolean nodeSelected, MindMapActions listener) {
        super(context);
        this.listener = listener;
        this.nodeSelected = nodeSelected;
        if (nodeSelected) {
            this.levels.add(context.getString(R.string.mindmap_ai_extend_node));
        }
        this.levels.add(context.getString(R.string.mindmap_ai_gen_article));
    }

    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }
        this.listener.onToolSelected(this.nodeSelected ? position : position + 1);
    }
}

package app.ui;

import android.content.DialogInterface;

import app.editor2.Tag;
import app.editor2.TagManager;

import java.util.ArrayList;

/**
 * Positive button of the merge confirmation: kind 2 merges the selected tags into the target (the
 * one on the most sheets) and shows the list again with an empty selection.
 */
public final class MergeConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final TagDialogFragment fragment;
    public final ArrayList guids;
    public final Tag target;

    public MergeConfirmListener(TagDialogFragment fragment, ArrayList guids, Tag target, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.guids = guids;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 2:
            default:
                TagManager.getInstance().mergeTags(guids);
                fragment.selectedGuids.clear();
                fragment.refreshTagList();
        }
    }
}

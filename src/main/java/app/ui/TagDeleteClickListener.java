/*
 * Dialog button handler that, in either mode, passes a one-element list holding the tag's guid to
 * TagManager.selectTags; neither the mode nor the button pressed changes what happens.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

import app.editor2.Tag;
import app.editor2.TagManager;

public final class TagDeleteClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final Tag tag;

    public TagDeleteClickListener(Tag tag, int mode) {
        this.mode = mode;
        this.tag = tag;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0: {
                // A new list is built on each click, so the manager receives only this tag's guid.
                ArrayList list = new ArrayList();
                list.add(tag.guid);
                TagManager manager = TagManager.getInstance();
                manager.selectTags(list);
                return;
            }
            default: {
                ArrayList list = new ArrayList();
                list.add(tag.guid);
                TagManager manager = TagManager.getInstance();
                manager.selectTags(list);
                return;
            }
        }
    }


}

/*
 * Runnable that opens a tag dialog on wm_MainActivity when run: action 0 and 1 open
 * TagDialogFragment's editor for value, passing false or true, and any other action asks to
 * confirm deleting the tag that TagManager finds for value.
 */
package app.ui;

import android.text.TextUtils;

import app.editor2.Tag;
import app.editor2.TagManager;
import co.renbevio.android.activities.wm_MainActivity;

public final class MainActivityAction implements Runnable {
    public final int action;
    public final wm_MainActivity activity;
    public final String value;

    public MainActivityAction(final int action, final wm_MainActivity activity, final String value) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void run() {
        final int action = this.action;
        final String value = this.value;
        final wm_MainActivity activity = this.activity;
        // Each branch does nothing once the activity is finishing. A null or empty value skips
        // actions 0 and 1, and a lookup that finds no tag skips the delete prompt.
        switch (action) {
            case 0 -> {
                if (!activity.isFinishing() && !TextUtils.isEmpty(value)) {
                    TagDialogFragment.showEditor(activity, value, false);
                }
            }
            case 1 -> {
                if (!activity.isFinishing() && !TextUtils.isEmpty(value)) {
                    TagDialogFragment.showEditor(activity, value, true);
                }
            }
            default -> {
                if (!activity.isFinishing()) {
                    final Tag tag = TagManager.getInstance().findTag(value);
                    if (tag != null) {
                        TagDialogFragment.confirmDelete(activity, tag);
                    }
                }
            }
        }
    }
}

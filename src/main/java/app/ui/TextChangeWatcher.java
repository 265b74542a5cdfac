/*
 * Forwards text edits to the tag dialog fragment, with watcherType choosing the effect. Type 0
 * refreshes the tag list and any other type updates the save state, in both cases during
 * onTextChanged. The before and after callbacks do nothing for any type.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watchers for the tag dialog fragment.
 */
public final class TextChangeWatcher implements TextWatcher {

    public final int watcherType;
    public final TagDialogFragment fragment;

    public TextChangeWatcher(TagDialogFragment fragment, int watcherType) {
        this.watcherType = watcherType;
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // No action needed.
        switch (watcherType) {
            case 0:
                break;

            default:
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Runs on every character change, so the fragment method is called once per edit.
        switch (watcherType) {
            case 0:
                fragment.refreshTagList();
                break;

            default:
                fragment.updateSaveState();
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch (watcherType) {
            case 0:
                break;

            default:
                break;
        }
    }
}

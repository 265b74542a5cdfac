/*
 * Click handler for the tag dialog fragment, with mode choosing the action. The actions are a
 * custom colour picker, back navigation, merging selected tags, toggling manage mode, opening the
 * editor, switching screens, dismissing and saving an edit. All state lives on the
 * TagDialogFragment, which each branch reads or changes before asking it to redraw.
 */
package app.ui;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.editor2.Tag;
import app.editor2.TagManager;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import co.renbevio.android.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

public final class TagDialogClickListener implements View.OnClickListener {
    public final int mode;

    public final TagDialogFragment fragment;

    public TagDialogClickListener(TagDialogFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }


    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                TagDialogFragment dialogFragment = fragment;
                dialogFragment.hideKeyboard();
                // The picker starts from the fragment's editorColor and sits in a ScrollView, so
                // all of it can be scrolled into view on short screens.
                ColorPickerDialog colorPicker = new ColorPickerDialog(dialogFragment.requireContext(), dialogFragment.editorColor);
                ScrollView scrollView = new ScrollView(dialogFragment.requireContext());
                scrollView.addView(colorPicker);
                TextView titleText = new TextView(dialogFragment.requireContext());
                titleText.setText(R.string.tag_custom_color);
                titleText.setTextSize(20.0f);
                titleText.setTextColor(ThemeManager.getInstance().theme.textColor());
                // Padding of 24, 20, 24 and 8 dp on the left, top, right and bottom, converted to
                // pixels by DisplayUtils.dp.
                titleText.setPadding(DisplayUtils.dp(24.0f, true), DisplayUtils.dp(20.0f, true),
                        DisplayUtils.dp(24.0f, true), DisplayUtils.dp(8.0f, true));
                AlertDialog alertDialog = DialogUtils.createBuilder(dialogFragment.requireContext())
                        .setCustomTitle(titleText)
                        .setView(scrollView)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, null).create();
                // Both buttons are created without listeners; DialogShowListener3, given the
                // fragment and the picker, runs when the dialog shows.
                DialogShowListener3 showListener = new DialogShowListener3(dialogFragment, alertDialog, colorPicker);
                alertDialog.setOnShowListener(showListener);
                alertDialog.show();
                return;
            }
            case 1:
            case 3:
            case 8:
                fragment.handleBack();
                return;
            case 2: {
                TagDialogFragment dialogFragment = fragment;
                HashSet tagSet = dialogFragment.selectedGuids;
                // Merging needs at least two selected guids; with fewer, the click ends with no
                // dialog.
                if (tagSet.size() < 2) {
                    return;
                }
                ArrayList selectedTags = new ArrayList();
                ArrayList allTags = TagManager.getInstance().getTags();
                int tagCount = allTags.size();
                // Only guids that still match a tag in TagManager count, and the tags keep
                // TagManager's order.
                for (int i = 0; i < tagCount; i++) {
                    Tag tag = (Tag) allTags.get(i);
                    if (tagSet.contains(tag.guid)) {
                        selectedTags.add(tag);
                    }
                }
                int selectedCount = selectedTags.size();
                // Checked again because selected guids may no longer exist; e.g. three guids where
                // only one still matches a tag give a count of 1 and no dialog.
                if (selectedCount < 2) {
                    return;
                }
                // The tag with the highest count is kept as the merge target
                Tag targetTag = (Tag) selectedTags.stream()
                        .max(Comparator.comparingInt(new ValueToInt(0)))
                        .orElse((Tag) selectedTags.get(0));
                ArrayList mergedGuids = new ArrayList();
                int sheetTotal = 0;
                // The total counts the sheets of every selected tag including the target, and
                // mergedGuids also contains the target's guid. For example, tags with 5, 2 and 1
                // sheets give selectedCount - 1 = 2 merged tags and sheetTotal = 8.
                for (int i = 0; i < selectedCount; i++) {
                    Tag tag = (Tag) selectedTags.get(i);
                    sheetTotal += tag.getSheetCount();
                    mergedGuids.add(tag.guid);
                }
                AlertDialog.Builder builder = DialogUtils.createBuilder(dialogFragment.requireContext()).setTitle(
                        R.string.tag_merge_confirm_title);
                String message = dialogFragment.getString(R.string.tag_merge_confirm_body,
                        targetTag.title, Integer.valueOf(selectedCount - 1), Integer.valueOf(sheetTotal));
                // The merge runs only from the positive button of the confirmation; cancel does
                // nothing.
                MergeConfirmListener mergeConfirmListener = new MergeConfirmListener(dialogFragment, mergedGuids, targetTag, 2);
                DialogUtils.show(builder.setMessage(message).setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.tag_merge_confirm_action, mergeConfirmListener));
                return;
            }
            case 4: {
                TagDialogFragment dialogFragment = fragment;
                // The current order is saved before manage mode flips, and the selection is
                // cleared so earlier merge choices do not carry across the switch.
                dialogFragment.saveTagOrder();
                dialogFragment.manageEditing = !dialogFragment.manageEditing;
                dialogFragment.selectedGuids.clear();
                dialogFragment.rebuildActions();
                dialogFragment.updateMergeBar();
                dialogFragment.adapter.notifyDataSetChanged();
                return;
            }
            case 5:
                fragment.openEditor(2, null);
                return;
            case 6: {
                TagDialogFragment dialogFragment = fragment;
                // screenMode is set before showScreen is called, so the switch uses screen 2.
                dialogFragment.screenMode = 2;
                dialogFragment.showScreen(true);
                return;
            }
            case 7:
                fragment.dismiss();
                return;
            default:
                fragment.saveEdit();
                return;
        }
    }


}

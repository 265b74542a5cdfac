/*
 * Routes a click to one of many small actions, picked by the id fixed at construction. The actions
 * include opening the subscribe screen, dismissing dialogs or panels, toggling a checkbox,
 * starting account deletion or the invitation reward request, and saving format switches before
 * reformatting the tablet editor. The owner object is cast to the type each id expects, so the id
 * and the owner must be paired correctly when the listener is built. Ids 9 and 24 also pass this
 * object to ApiClient as the callback, so the answer comes back through onResult, which uses the
 * same id to find the screen to update.
 */
package androidx.navigation;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.settings.adapters.AccountMoreAdapter;
import app.settings.adapters.InviteResultListener;
import app.settings.adapters.ShowSettingsAdapter;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.PrivacyPolicyDialog;
import app.sync.ResultCallback;
import app.ui.BaseActivity;
import app.ui.DialogClickListener3;
import app.ui.DialogDismissListener2;
import app.ui.ExportSettingsAdapter;
import app.ui.SheetListFragment;
import app.ui.TagDialogFragment;
import app.ui.TagListAdapter;
import app.ui2.ActivityResultForwarder;
import app.ui2.FormatSettingsFragment;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Click handler chosen by {@code a} for the owner {@code b} (a screen, an adapter or a view
 * holder). Id 9 also takes the answer of the account deletion it starts.
 */
public final class g_2 implements View.OnClickListener, ResultCallback {
    /**
     * The switch key of both onClick and onResult. Any id without its own case falls into the
     * default branch, which casts the owner to Fragment, so an unlisted id paired with another
     * owner type fails with ClassCastException.
     */
    public final int a;
    public final Object b;

    public g_2(int id, Object owner) {
        this.a = id;
        this.b = owner;
    }

    /**
     * Shared by ids 3, 7 and 12, which reach a BaseActivity from different owners: an adapter's
     * activity field or the sheet fragment's host activity.
     */
    private static void openSubscribe(BaseActivity activity) {
        activity.launchActivity(activity, wm_SubscribeActivity.class, 0);
    }

    /**
     * Skipped when the fragment is no longer attached, since getParentFragmentManager throws
     * IllegalStateException for a detached fragment; a late tap then does nothing.
     */
    private static void popBack(Fragment fragment) {
        if (fragment.isAdded()) {
            fragment.getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public final void onClick(View view) {
        switch (this.a) {
            case 3:
                openSubscribe(((ExportSettingsAdapter) this.b).activity);
                return;
            case 4:
            case 18:
            case 19:
                // Close buttons of the group selector sheet, the icon picker and the group picker.
                ((DialogFragment) this.b).dismiss();
                return;
            case 5:
            case 20:
                // The tag checkbox does what a tap on its row does: toggle the tag.
                ((RecyclerView.ViewHolder) this.b).itemView.performClick();
                return;
            case 7:
                openSubscribe((BaseActivity) ((SheetListFragment) this.b).requireActivity());
                return;
            case 8: {
                // "New tag" row: the editor returns to the list it was opened from.
                TagDialogFragment fragment = ((TagListAdapter) this.b).sheet;
                fragment.openEditor(fragment.screenMode, null);
                return;
            }
            case 9: {
                app.settings.adapters.DeleteAccountAdapter adapter = (app.settings.adapters.DeleteAccountAdapter) this.b;
                // The loading view is shown before the request so it stays up while the answer is
                // awaited. Passing this as the callback means onResult, under id 9, later reads
                // the same adapter's activity.
                adapter.activity.loadingView.setVisibility(View.VISIBLE);
                ApiClient.getInstance().cancelAccount(this);
                return;
            }
            case 10: {
                wm_AccountMoreActivity activity = ((AccountMoreAdapter) this.b).activity;
                // Asks for confirmation first and deletes nothing here: the OK button hands the
                // activity to DialogClickListener3 with id 5, and Cancel uses
                // DialogDismissListener2 with id 10.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
                builder.setTitle(R.string.delete_account_title);
                builder.setMessage(R.string.delete_account_msg);
                builder.setPositiveButton(R.string.ok, new DialogClickListener3(5, activity));
                builder.setNegativeButton(R.string.cancel, new DialogDismissListener2(10));
                builder.show();
                return;
            }
            case 11: {
                // Claims the invitation reward; the answer refreshes the invitation cards.
                app.settings.adapters.InviteCardAdapter adapter = (app.settings.adapters.InviteCardAdapter) this.b;
                ApiClient.getInstance().extendActivation(new InviteResultListener(adapter.activity));
                return;
            }
            case 12:
                openSubscribe(((ShowSettingsAdapter) this.b).activity);
                return;
            case 13: {
                // The payment agreement box.
                wm_SubscribeActivity activity = (wm_SubscribeActivity) this.b;
                // The flag and the box image change together, so the image always shows the value
                // just stored: a tap on an unchecked box sets true and shows ic_check_box.
                activity.isSubscribed = !activity.isSubscribed;
                activity.privacyCheck.setImageResource(activity.isSubscribed ? R.drawable.ic_check_box : R.drawable.ic_uncheck_box);
                return;
            }
            case 14:
                // Declining the privacy policy only closes it.
                ((PrivacyPolicyDialog) this.b).dialog.dismiss();
                return;
            case 16:
                wm_Tablet_EditorMuseView.openMainScreen((wm_Tablet_EditorMuseView) this.b);
                return;
            case 17: {
                // As the phone's FormatDialogClickListener: keep the switches, then reformat.
                FormatSettingsFragment fragment = (FormatSettingsFragment) this.b;
                // Each switch is read once, and the same six values are both saved and passed to
                // the editor, so the stored settings and the applied formatting match.
                boolean removeSpaces = fragment.removeSpacesSwitch.isChecked();
                boolean removeEmptyLines = fragment.removeEmptyLinesSwitch.isChecked();
                boolean insertEmptyLines = fragment.insertEmptyLinesSwitch.isChecked();
                boolean spaceBetweenWords = fragment.spaceBetweenWordsSwitch.isChecked();
                boolean indent = fragment.indentSwitch.isChecked();
                boolean fullwidthPunctuation = fragment.fullwidthPunctuationSwitch.isChecked();
                // Each switch is stored as the string "1" or "0" under its own key.
                Database.getInstance().putValue(removeSpaces ? "1" : "0", "format_remove_spaces");
                Database.getInstance().putValue(removeEmptyLines ? "1" : "0", "format_remove_empty_lines");
                Database.getInstance().putValue(insertEmptyLines ? "1" : "0", "format_insert_empty_lines");
                Database.getInstance().putValue(spaceBetweenWords ? "1" : "0", "format_insert_space_between_words");
                Database.getInstance().putValue(indent ? "1" : "0", "format_indent");
                Database.getInstance().putValue(fullwidthPunctuation ? "1" : "0", "format_fullwidth_punctuation");
                // The settings are saved even when the fragment is detached or no editor exists;
                // only the reformat is skipped then, and the dialog is dismissed in every case.
                if (fragment.isAdded()) {
                    wm_Editor editor = ((wm_Tablet_MainActivity) fragment.requireActivity()).editorFragment.editor;
                    if (editor != null) {
                        // The argument order differs from the reading order above:
                        // removeEmptyLines and insertEmptyLines come before removeSpaces.
                        editor.reformatBlocks(removeEmptyLines, insertEmptyLines, removeSpaces, spaceBetweenWords, indent, fullwidthPunctuation);
                    }
                }
                fragment.dismiss();
                return;
            }
            case 21:
            case 22:
            case 28:
                // A tap on the dimmed area around a tablet panel closes it.
                ((Activity) this.b).finish();
                return;
            case 24: {
                app.ui2.DeleteAccountAdapter adapter = (app.ui2.DeleteAccountAdapter) this.b;
                // Tablet form of id 9: the loading view lives on the fragment, and onResult picks
                // the fragment for any id other than 9.
                adapter.fragment.loadingView.setVisibility(View.VISIBLE);
                ApiClient.getInstance().cancelAccount(this);
                return;
            }
            case 27: {
                app.ui2.InviteCardAdapter adapter = (app.ui2.InviteCardAdapter) this.b;
                // The same reward request as id 11, with the answer handed to an
                // ActivityResultForwarder built on the tablet fragment instead of the activity
                // listener.
                ApiClient.getInstance().extendActivation(new ActivityResultForwarder(adapter.fragment));
                return;
            }
            default:
                // 23, 25, 26, 29: back buttons of the tablet settings panels.
                popBack((Fragment) this.b);
                return;
        }
    }

    /** Ids 9 and 24: answer of "user/cancellation", shown on the main thread. */
    @Override
    public final void onResult(boolean success) {
        // Any id other than 9 is read as 24. The screen update is not run here but posted to the
        // "main" executor, carrying the screen, the outcome and 5 for id 9 or 13 otherwise.
        Object screen = this.a == 9
                ? ((app.settings.adapters.DeleteAccountAdapter) this.b).activity
                : ((app.ui2.DeleteAccountAdapter) this.b).fragment;
        ExecutorUtil.execute("main", new com.google.android.material.internal.b(screen, success, this.a == 9 ? 5 : 13));
    }
}

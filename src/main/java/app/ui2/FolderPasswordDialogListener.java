/*
 * Answers a dialog button tap according to the action code fixed at construction. Action 0 opens a
 * fixed web address in a Custom Tab from the fragment's context; any other value sends the lock
 * password fragment back to its previous screen.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public final class FolderPasswordDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final LockPasswordFragment fragment;

    public FolderPasswordDialogListener(LockPasswordFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0 -> {
                CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
                // Custom Tabs launch through a plain Intent, and the new-task flag lets the launch
                // start a task of its own.
                intent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.launchUrl(fragment.requireContext(), Uri.parse("https://myaccount.notesapp.example/reset-folder-password"));
            }
            default -> fragment.returnToPrevious();
        }
    }
}

/*
 * Handles two chained dialog buttons for wm_SheetsActivity. Type 0 posts to the main looper and
 * then opens a second dialog about resetting the folder password, whose positive button is a
 * type-1 instance of this same class. Type 1 writes a forgot-password entry to Database and opens
 * the reset page in a Custom Tab.
 */
package app.ui;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import app.sync.Database;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_SheetsActivity;

public final class SheetsDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final wm_SheetsActivity activity;

    public SheetsDialogClickListener(wm_SheetsActivity sheetsActivity, int i) {
        this.type = i;
        this.activity = sheetsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        switch (this.type) {
            case 0: {
                int flag = wm_SheetsActivity.NO_FLAGS;
                wm_SheetsActivity sheetsActivity = this.activity;
                sheetsActivity.postToMainLooper();
                AlertDialog.Builder builder = new AlertDialog.Builder(sheetsActivity, R.style.alert_dialog_theme);
                builder.setMessage(sheetsActivity.getString(R.string.reset_folder_password));
                builder.setPositiveButton(sheetsActivity.getString(R.string.login_now), new SheetsDialogClickListener(sheetsActivity, 1));
                // The negative button only gets a DialogDismissListener, so declining saves
                // nothing and opens no page.
                builder.setNegativeButton(sheetsActivity.getString(R.string.cancel), new DialogDismissListener(2));
                builder.show();
                return;
            }
            default: {
                int flag = wm_SheetsActivity.NO_FLAGS;
                wm_SheetsActivity sheetsActivity = this.activity;
                Database.getInstance().saveValue("1", "forget_folder_password");
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                // setFlags replaces any flags already on the Custom Tabs intent rather than adding
                // to them.
                customTabsIntent.intent.setFlags(268435456);
                customTabsIntent.launchUrl(sheetsActivity, Uri.parse("https://myaccount.app.example/reset-folder-password"));
                return;
            }
        }
    }
}

/*
 * Each click builds and shows a new confirmation dialog in the alert dialog style. Its positive
 * button hands the work to MainDialogClickListener kind 1, and its negative button only closes the
 * dialog.
 */
package com.google.android.material.button;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;
import app.ui.MainDialogClickListener;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;

/**
 * Id 1: "Empty trash" in the trash group's menu. Asks first; MainDialogClickListener kind 1 empties
 * the trash.
 */
public final class EmptyTrashMenuListener implements MenuItem.OnMenuItemClickListener {
    public final wm_MainActivity activity;
    public final int id;

    public EmptyTrashMenuListener(wm_MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.alert_dialog_theme);
        builder.setTitle(R.string.clean_trash);
        builder.setMessage(R.string.empty_trash_warning2);
        builder.setPositiveButton(R.string.empty_trash_confirm, new MainDialogClickListener(this.activity, 1));
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // The background is set between create and show, so the dialog first appears in the
        // theme's dialog colour.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        dialog.show();
        // Returning true marks the click as handled.
        return true;
    }
}

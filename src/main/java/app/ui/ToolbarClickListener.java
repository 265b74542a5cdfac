/*
 * Handles two clicks on the sheets screen, with the mode chosen by kind. The add branch hides the
 * floating button, stores a new sheet with null content in the current group and schedules a sync
 * whose callback gets the sheet list fragment and the new guid. The lock branch builds a themed
 * password dialog. Its unlock button and the keyboard action both get the group guid, and the
 * dialog is shown near the top of the screen with the keyboard raised.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.theme.ThemeManager;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_SheetsActivity;

/**
 * Clicks on the sheets screen: kind 0 is the add button (a new empty sheet in the group, opened in
 * the editor once the list has synced), kind 1 the lock view of a locked folder (asks for the
 * folder password).
 */
public final class ToolbarClickListener implements View.OnClickListener {
    public final wm_SheetsActivity activity;
    public final int kind;

    public ToolbarClickListener(wm_SheetsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Kind 0 is the add button, and every other kind runs the lock dialog branch.
        switch (kind) {
            case 0: {
                String groupGuid = activity.groupGuid;
                // With no group or no list fragment the click does nothing, and the button is not
                // hidden.
                if (TextUtils.isEmpty(groupGuid) || activity.sheetListFragment == null) {
                    return;
                }
                BaseActivity.hideFabAnimated(activity.fab);
                // An empty guid means no sheet was stored, so no sync is scheduled and no callback
                // runs.
                String guid = SheetStore.getInstance().saveSheetContent(groupGuid, null);
                if (!TextUtils.isEmpty(guid)) {
                    SheetStore.getInstance().scheduleSync(false, new androidx.navigation.ui.c(activity.sheetListFragment, guid, false));
                }
                return;
            }
            default: {
                // As the main screen's unlock dialog: the button and the keyboard action both
                // check the password, the neutral button offers the reset.
                String groupGuid = activity.groupGuid;
                // If canExpand returns false for this group, no dialog is shown at all.
                if (!GroupManager.getInstance().canExpand(groupGuid)) {
                    return;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.alert_dialog_theme);
                builder.setTitle(activity.getString(R.string.lock_folder));
                View dialogView = activity.getLayoutInflater().inflate(R.layout.wm_layout_input_lock_password, null);
                EditText input = dialogView.findViewById(R.id.password_text);
                input.setPadding(10, 0, 10, 0);
                builder.setView(dialogView);
                input.setSingleLine();
                input.setTextSize(14);
                builder.setPositiveButton(activity.getString(R.string.menu_unlock_folder), new DialogClickListener2(activity, input, groupGuid, 1));
                builder.setNeutralButton(activity.getString(R.string.forget_password), new SheetsDialogClickListener(activity, 0));
                builder.setNegativeButton(activity.getString(R.string.cancel), new DialogDismissListener(20));
                AlertDialog dialog = builder.create();
                // The show listener has to be set before show() so that it runs on the first show.
                dialog.setOnShowListener(new DialogShowListener(dialog, 9));
                // Mode 1 marks the sheets screen. While the field is empty its hint stays
                // unmasked, and typed text is masked.
                input.addTextChangedListener(new PasswordToggleWatcher(input, 1));
                input.setOnEditorActionListener(new TrimmedInputActionListener(activity, dialog, input, groupGuid, 1));
                // This throws a NullPointerException when the dialog has no window, before any
                // window attribute is changed.
                Objects.requireNonNull(dialog.getWindow());
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                dialog.getWindow().setWindowAnimations(R.style.dialog);
                dialog.getWindow().setGravity(Gravity.TOP);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // With top gravity, y moves the dialog 300 pixels down from the top edge.
                params.y = 300;
                dialog.getWindow().setAttributes(params);
                dialog.show();
                // The keyboard is requested only after show(), once the field is part of the
                // displayed dialog.
                activity.show_keyboard(input);
            }
        }
    }
}

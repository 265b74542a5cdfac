/*
 * Applies the value from a settings dialog when its button is clicked. It reads an EditText or
 * NumberPicker, writes the result to UserAccount or DisplaySettings, and redraws one row of the
 * owning screen's adapter. The type given at construction decides how target and view are cast, so
 * each type must be paired with the matching screen and widget, or onClick throws
 * ClassCastException. Display changes also ask SyncScheduler for a settings sync, while name
 * changes do not.
 */
package app.settings.adapters;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_ShowActivity;

import app.sync.DisplaySettings;
import app.sync.SyncScheduler;
import app.sync.UserAccount;

import app.ui2.AccountFragment;
import app.ui2.ShowFragment;

public final class EditClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick. 0 and 3 edit the account name, 2 and 4 the reading speed, and
     * 1 or any other value the custom footer. Types 0 to 2 cast target to an activity, the rest to
     * a fragment.
     */
    public final int type;
    public final Object target;
    public final View view;
    /**
     * Adapter position of the one row to refresh after a change.
     */
    public final int position;

    public EditClickListener(Object target, View view, int position, int type) {
        this.type = type;
        this.target = target;
        this.view = view;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int position1 = position;

        View view1 = view;

        switch (type) {
            case 0: {
                wm_AccountActivity activity = (wm_AccountActivity) target;
                EditText editText = (EditText) view1;
                // Surrounding whitespace is removed before the length cut, so "  Alice  " is
                // stored as "Alice".
                String name = editText.getText().toString().strip();
                // Names are cut to 128 characters.
                if (name.length() > 128) {
                    name = name.substring(0, 128);
                }
                // A blank entry leaves the stored name as it is instead of clearing it.
                if (!TextUtils.isEmpty(name)) {
                    UserAccount.getInstance().setName(name);
                    activity.adapter.notifyItemChanged(position1);
                }
                break;
            }
            case 1: {
                wm_ShowActivity activity = (wm_ShowActivity) target;
                EditText editText = (EditText) view1;
                String text = editText.getText().toString().strip();
                // Unlike the name, an empty footer is accepted. The comparison only skips the
                // write, the row refresh and the sync when the text equals the stored footer.
                if (!text.equals(DisplaySettings.getInstance().customFooter)) {
                    DisplaySettings.getInstance().setCustomFooter(text);
                    activity.adapter.notifyItemChanged(position1);
                    SyncScheduler.getInstance().requestSettingsSync();
                }
                break;
            }
            case 2: {
                wm_ShowActivity activity = (wm_ShowActivity) target;
                NumberPicker picker = (NumberPicker) view1;
                // Nothing is written or synced when the picker still shows the stored speed.
                if (picker.getValue() != DisplaySettings.getInstance().readingSpeed) {
                    DisplaySettings.getInstance().setReadingSpeed(picker.getValue());
                    activity.adapter.notifyItemChanged(position1);
                    SyncScheduler.getInstance().requestSettingsSync();
                }
                break;
            }
            case 3: {
                AccountFragment fragment = (AccountFragment) target;
                EditText editText = (EditText) view1;
                String name = editText.getText().toString().strip();
                // Names are cut to 128 characters.
                if (name.length() > 128) {
                    name = name.substring(0, 128);
                }
                if (!TextUtils.isEmpty(name)) {
                    UserAccount.getInstance().setName(name);
                    fragment.adapter.notifyItemChanged(position1);
                }
                break;
            }
            case 4: {
                ShowFragment fragment = (ShowFragment) target;
                NumberPicker picker = (NumberPicker) view1;
                if (picker.getValue() != DisplaySettings.getInstance().readingSpeed) {
                    DisplaySettings.getInstance().setReadingSpeed(picker.getValue());
                    fragment.adapter.notifyItemChanged(position1);
                    SyncScheduler.getInstance().requestSettingsSync();
                }
                break;
            }
            // Every type other than 0 to 4 lands here and is treated as the footer editor in
            // ShowFragment.
            default: {
                ShowFragment fragment = (ShowFragment) target;
                EditText editText = (EditText) view1;
                String text = editText.getText().toString().strip();
                if (!text.equals(DisplaySettings.getInstance().customFooter)) {
                    DisplaySettings.getInstance().setCustomFooter(text);
                    fragment.adapter.notifyItemChanged(position1);
                    SyncScheduler.getInstance().requestSettingsSync();
                }
                break;
            }
        }
    }
}

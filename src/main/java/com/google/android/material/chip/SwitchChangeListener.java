package com.google.android.material.chip;

import android.widget.CompoundButton;

import app.editor.FormatDialogFragment;
import app.settings.adapters.ShowListItem;
import app.ui2.FormatSettingsFragment;
import app.ui2.SettingsItem2;

/**
 * Switch listener chosen by {@code id}: 1 and 4 write a settings row's state, 2 and 3 keep the
 * format button of the format sheet (phone) and dialog (tablet) in step with the switches, which
 * are stored when the button is pressed.
 */
public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int id;
    public final Object target;

    public SwitchChangeListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.id) {
            case 1:
                ((ShowListItem) this.target).switchListener.setChecked(isChecked);
                return;
            case 2:
                ((FormatDialogFragment) this.target).updateFormatButton();
                return;
            case 3:
                ((FormatSettingsFragment) this.target).updateButtonState();
                return;
            default:
                ((SettingsItem2) this.target).actionSource.setChecked(isChecked);
                return;
        }
    }
}

package com.google.android.material.chip;

import android.widget.CompoundButton;

import app.editor.FormatDialogFragment;
import app.settings.adapters.ShowListItem;
import app.ui2.FormatSettingsFragment;
import app.ui2.SettingsItem2;

/**
 * Switch listener chosen by {@code a}: 1 and 4 write a settings row's state, 2 and 3 keep the
 * format button of the format sheet (phone) and dialog (tablet) in step with the switches, which
 * are stored when the button is pressed.
 */
public final class a_2 implements CompoundButton.OnCheckedChangeListener {
    public final int a;
    public final Object b;

    public a_2(int id, Object target) {
        this.a = id;
        this.b = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.a) {
            case 1:
                ((ShowListItem) this.b).switchListener.setChecked(isChecked);
                return;
            case 2:
                ((FormatDialogFragment) this.b).updateFormatButton();
                return;
            case 3:
                ((FormatSettingsFragment) this.b).updateButtonState();
                return;
            default:
                ((SettingsItem2) this.b).actionSource.setChecked(isChecked);
                return;
        }
    }
}

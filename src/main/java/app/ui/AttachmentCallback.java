/*
 * Writes a toggle's new state into the DisplaySettings singleton and then redraws the export-image
 * settings list. Position 0 stores the avatar-on-export mode, 0 when checked and 2 when unchecked.
 * Any other position stores the ignore-empty-line flag directly. Each change calls
 * notifyDataSetChanged, which rebinds every row of the settings list.
 */
package app.ui;

import android.widget.CompoundButton;

import co.renbevio.android.activities.wm_ExportImageSettingsActivity;

import app.sync.DisplaySettings;

/** Compound button check-change listener for the export image settings toggles. */
public final class AttachmentCallback implements CompoundButton.OnCheckedChangeListener {

    public final int position;
    public final wm_ExportImageSettingsActivity activity;

    public AttachmentCallback(wm_ExportImageSettingsActivity activity, int position) {
        this.position = position; this.activity = activity;
    }

    @Override public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        final wm_ExportImageSettingsActivity a = activity;
        switch (position) {
            case 0:
                DisplaySettings.getInstance().setAvatarWhenExport(isChecked ? 0 : 2);
                a.settingsAdapter.notifyDataSetChanged();
                break;
            default:
                DisplaySettings.getInstance().setExportIgnoreEmptyLine(isChecked);
                a.settingsAdapter.notifyDataSetChanged();
                break;
        }
    }
}

package app.data;

import app.settings.adapters.Checkable;
import app.settings.adapters.ShowSettingsAdapter;
import app.sync.DisplaySettings;

/**
 * The "show avatar in exported images" switch of the display settings list (not the database
 * lock, app.sync.DatabaseLock). Checked while the avatar is exported (setting not 2).
 */
public final class DatabaseLock implements Checkable {
    public final ShowSettingsAdapter adapter;

    public DatabaseLock(ShowSettingsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isChecked() {
        return DisplaySettings.getInstance().avatarWhenExport != 2;
    }

    @Override
    public void setChecked(boolean status) {
        DisplaySettings.getInstance().setAvatarWhenExport(status ? 0 : 2);
    }
}

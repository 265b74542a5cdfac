/*
 * One object serves several settings-screen roles, and the kind value chooses what getIconRes and
 * get return. Icons use kinds 0 to 8 and value text uses kinds 11 to 19, each with a default for
 * all other kinds, so every instance answers both methods. onDone and onResult ignore kind.
 */
package app.ui2;

import co.renbevio.android.R;

import app.editor2.ActionCallback;
import app.settings.adapters.ExperimentToggleRunnable;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.ResultCallback;
import app.sync.SyncScheduler;

/**
 * Consolidated settings entry selected by kind: icon, value text, sync timestamp reset
 * and a result callback.
 */
public final class SettingsItem implements ValueSupplier, ResultCallback, StringGetter, TextSupplier, ActionCallback {
    public final int kind;

    public SettingsItem(int type) {
        this.kind = type;
    }
    @Override
    public void onDone() {
        SyncScheduler.getInstance().lastMetadataSyncTime = 0;
    }

    @Override
    public void onResult( boolean success) {
        // The success flag is passed to ExperimentToggleRunnable kind 3, which runs through the
        // executor named main instead of on the calling thread.
        ExecutorUtil.execute2("main", new ExperimentToggleRunnable(success, 3));
    }

    @Override
    public int getIconRes() {
        switch (kind) {
            case 0:
                return R.drawable.ic_settings_storage;
            case 1:
                return R.drawable.ic_settings_currency;
            case 2:
                return R.drawable.ic_settings_invite;
            case 3:
                return R.drawable.ic_settings_display;
            case 4:
                return R.drawable.ic_settings_desktop;
            case 5:
                return R.drawable.ic_settings_tutorial;
            case 6:
                return R.drawable.ic_settings_help;
            case 7:
                return R.drawable.ic_settings_feedback;
            case 8:
                return R.drawable.ic_settings_privacy;
            // Any kind outside 0 to 8, including the value kinds 11 to 19, gets the shortcuts
            // icon.
            default:
                return R.drawable.ic_settings_sheet_shortcuts;
        }
    }

    @Override
    public String get() {
        switch (kind) {
            case 11:
                // Kind 11 has no value text.
                return "";
            case 12:
                return String.valueOf(DisplaySettings.getInstance().heading2Size);
            case 13:
                return String.valueOf(DisplaySettings.getInstance().heading3Size);
            case 14:
                return String.valueOf(DisplaySettings.getInstance().fontSize);
            case 15:
                // Only paragraph spacing here and line height below go through
                // DisplayUtils.formatNumber instead of String.valueOf.
                return DisplayUtils.formatNumber(DisplaySettings.getInstance().paraSpacing);
            case 16:
                return String.valueOf(DisplaySettings.getInstance().tableFontSize);
            case 17:
                // The font is shown by its display name rather than the stored name.
                return DisplaySettings.displayName(DisplaySettings.getInstance().fontName);
            case 18:
                return DisplayUtils.formatNumber(DisplaySettings.getInstance().lineHeight);
            case 19:
                return String.valueOf(DisplaySettings.getInstance().autoIndent);
            // Any kind outside 11 to 19, including the icon kinds 0 to 8, reports the heading 1
            // size.
            default:
                return String.valueOf(DisplaySettings.getInstance().heading1Size);
        }
    }
}

package app.sync;

import app.theme.ThemeManager;

/**
 * The delayed jobs of DisplaySettings. Kind 0 saves the line height and kind 1 the paragraph
 * spacing once a slider has stopped moving. Kind 2 runs a minute after a theme that needs a
 * subscription was applied: without a subscription by then, the default themes come back.
 */
public final class SettingTask implements Runnable {
    public final DisplaySettings settings;
    public final int kind;

    public SettingTask(DisplaySettings settings, int kind) {
        this.settings = settings;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                settings.applyLineHeight();
                return;
            case 1:
                settings.applyParaSpacing();
                return;
            default:
                if (!UserAccount.getInstance().isSubscribed()
                        && (ThemeManager.getInstance().isProTheme(settings.lightTheme) || ThemeManager.getInstance().isProTheme(settings.darkTheme))) {
                    settings.resetTheme();
                }
                return;
        }
    }
}

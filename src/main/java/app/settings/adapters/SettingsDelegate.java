/*
 * Serves many settings callbacks from one class and chooses behavior by the type passed to the
 * constructor. As a text supplier it returns the detail text of style rows, and through getIconRes
 * it gives a row icon. Its other methods react to sync completion, a loaded account map and
 * account updates, and process cleans up text without looking at the type.
 */
package app.settings.adapters;

import co.renbevio.android.R;

import app.ui.PreferenceUpdateTask;

import java.util.HashMap;

import app.listeners.EventListener;

import app.editor2.Callback;

import app.sync.Database;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.MapListener;
import app.sync.ResultCallback;
import app.sync.SheetShortcuts;
import app.sync.SyncScheduler;
import app.sync.UiHandler;
import app.sync.UserAccount;

import app.events.RefreshEvent;
import app.events.StateEvent;

import app.markdown.MarkdownParser2;
import app.markdown.MarkdownParser3;
import app.markdown.Transformer;

import app.theme.ThemeManager;

import app.ui2.ValueSupplier;
import org.greenrobot.eventbus.EventBus;

public final class SettingsDelegate implements IntProvider, AttachmentFetchTask, TextSupplier, StringSupplier, ResultCallback, MapListener, Transformer, Callback, ValueSupplier {

    /**
     * The meaning depends on the method: 0 to 3 and 28 pick icons, 4 to 12 pick a display value,
     * 17 picks an account update branch, and 21 to 25 reset the metadata sync time.
     */
    public final int type;

    public SettingsDelegate(int type) {
        this.type = type;
    }

    @Override
    public int getIconRes() {
        // Any type without a case here, including those used for display text, gets the account
        // icon.
        switch (type) {
            case 0:
                return R.drawable.ic_settings_tutorial;
            case 1:
                return R.drawable.ic_settings_help;
            case 2:
                return R.drawable.ic_settings_feedback;
            case 3:
                return R.drawable.ic_settings_privacy;
            case 28:
                return R.drawable.ic_settings_subscribe;

            default:
                return R.drawable.ic_settings_acount;

        }
    }

    /**
     * The settings list reads the row icon through IntProvider.
     */
    @Override
    public int getValue() {
        return getIconRes();
    }

    @Override
    public void onDone() {
        // Types 21 to 25 zero lastMetadataSyncTime. Every other type does nothing.
        switch (type) {
            case 21:
                SyncScheduler.getInstance().lastMetadataSyncTime = 0;
                break;
            case 22:
                SyncScheduler.getInstance().lastMetadataSyncTime = 0;
                break;
            case 23:
                SyncScheduler.getInstance().lastMetadataSyncTime = 0;
                break;
            case 24:
                SyncScheduler.getInstance().lastMetadataSyncTime = 0;
                break;
            case 25:
                SyncScheduler.getInstance().lastMetadataSyncTime = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public String get() {
        // Values are read from DisplaySettings at call time. Decimals go through
        // DisplayUtils.formatDecimal, and type 10 maps the font name through
        // DisplaySettings.displayName. Type 13, like any other unlisted type, falls through to
        // heading1Size.
        switch (type) {
            case 4:
                return "";
            case 5:
                return String.valueOf(DisplaySettings.getInstance().heading2Size);
            case 6:
                return String.valueOf(DisplaySettings.getInstance().heading3Size);
            case 7:
                return String.valueOf(DisplaySettings.getInstance().fontSize);
            case 8:
                return DisplayUtils.formatDecimal(DisplaySettings.getInstance().paraSpacing);
            case 9:
                return String.valueOf(DisplaySettings.getInstance().tableFontSize);
            case 10:
                return DisplaySettings.displayName(DisplaySettings.getInstance().fontName);
            case 11:
                return DisplayUtils.formatDecimal(DisplaySettings.getInstance().lineHeight);
            case 12:
                return String.valueOf(DisplaySettings.getInstance().autoIndent);
            default:
                return String.valueOf(DisplaySettings.getInstance().heading1Size);
        }
    }

    @Override
    public void onLoaded(boolean success, HashMap map) {
        if (success) {
            // The map value must be a String or null, or the cast throws ClassCastException.
            boolean showAlert = Database.parseFlag((String) map.get("is_bind_mail_frame"));
            UserAccount account = UserAccount.getInstance();
            // The flag is handed to Database as "1" or "0" and also kept on the account in memory.
            Database.getInstance().putString(showAlert ? "1" : "0", "show_bind_email_alert");
            account.showBindEmailAlert = showAlert;
            // Only a false flag schedules PreferenceUpdateTask 29 on the main executor; a failed
            // load changes nothing.
            if (!showAlert) {
                ExecutorUtil.execute2("main", new PreferenceUpdateTask(29));
            }
        }
    }

    @Override
    public void onAccountUpdate(EventListener e) {
        switch (type) {
            case 17:
                // Cancels the timeout armed by the other branch and marks a refresh as pending
                // before posting RefreshEvent.
                UiHandler.cancel(e.state.timeoutTask);
                SyncScheduler.getInstance().callCounter.incrementAndGet();
                SyncScheduler.getInstance().refreshPending = true;
                DownloadState.getInstance().inBackground = false;

                EventBus eventBus = EventBus.getDefault();
                RefreshEvent event = new RefreshEvent();
                event.changed = true;
                eventBus.post(event);

                // The theme is reapplied before the comparison, so that in mode 0 the key compared
                // below is the freshly applied one. Styles are rebuilt only when that key differs
                // from the one saved by the other branch.
                if (DisplaySettings.getInstance().themeMode == 0) {
                    DisplaySettings.getInstance().applyTheme();
                }

                if (!ThemeManager.getInstance().theme.themeKey().equals(e.state.themeName)) {
                    MarkdownParser2.getInstance().initStyles();
                    EventBus eventBus1 = EventBus.getDefault();
                    StateEvent event1 = new StateEvent();
                    event1.themeChanged = true;
                    eventBus1.post(event1);
                }
                break;
            default:
                // Every type other than 17 runs this branch. It clears the pending flag, posts a
                // background StateEvent, clears sync times, saves the current theme key for type
                // 17 to compare, and arms the timeout.
                SyncScheduler.getInstance().refreshPending = false;
                DownloadState.getInstance();
                EventBus eventBus2 = EventBus.getDefault();
                StateEvent event2 = new StateEvent();
                event2.background = true;
                eventBus2.post(event2);

                SyncScheduler.getInstance().clearSyncTimes();
                e.state.themeName = ThemeManager.getInstance().theme.themeKey();
                // 120 * 1000 ms is a two-minute delay.
                UiHandler.postDelayed(e.state.timeoutTask, 120 * 1000);
                SheetShortcuts.getInstance().refreshShortcuts(e.state);
                break;
        }
    }

    @Override
    public void onResult(boolean result) {
        // No type has any effect here.
        switch (type) {

            case 14:
                break;

            default:
                break;
        }
    }

    // Merges runs of blank lines and turns each non-blank line into plain text.
    @Override
    public String process(String s) {
        // Null input is treated as empty, which returns "".
        String input = s == null ? "" : s;

        // CRLF is replaced before a lone CR, so "\r\n" becomes one newline rather than two.
        String normalized = input.replace("\r\n", "\n").replace("\r", "\n");
        String[] lines = normalized.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        // Starting as true drops any leading blank lines.
        boolean lastEmpty = true;

        for (String line : lines) {
            String trimmed = line.strip();
            boolean isEmpty = trimmed.isEmpty();

            if (isEmpty && lastEmpty) {
                continue;
            }

            if (sb.length() > 0) {
                sb.append('\n');
            }

            if (!isEmpty) {
                // The untrimmed line is passed on, so its indentation reaches the markdown
                // conversion; only the blank test uses the stripped form.
                String withLinks = MarkdownParser3.encodeLinks(line);
                String plain = MarkdownParser2.toPlainText(withLinks, true);
                sb.append(plain);
            }

            lastEmpty = isEmpty;
        }

        // Example: "\n\nA\r\n\r\n\r\nB\n" splits into "", "", "A", "", "", "B", "". The leading
        // blanks are skipped, the blank pair collapses to one newline, and the final blank adds a
        // newline that this loop removes, giving "A\n\nB".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }
}

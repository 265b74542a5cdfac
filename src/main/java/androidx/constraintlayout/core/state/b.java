package androidx.constraintlayout.core.state;

import androidx.core.splashscreen.SplashScreen;

import app.editor2.ActionCallback;
import app.editor2.Callback;
import app.settings.adapters.IntProvider;
import app.settings.adapters.TextProvider;
import app.sync.ResultCallback;
import app.sync.SyncScheduler;
import app.sync.UserAccount;

import co.renbevio.android.R;

/**
 * Stateless callbacks chosen by {@code a}. Each id is created for one interface only:
 * 9, 11-13, 15-18 and 27 (tablet) follow group changes, 19 follows saved sheet ranks, 10 answers
 * the splash screen (not held), 14, 21 and 26 (tablet logout) take a request result, 20 labels
 * the mobile row and 22-29 give settings-row icons.
 */
public final class b implements Callback, ActionCallback, SplashScreen.KeepOnScreenCondition, ResultCallback,
        TextProvider, IntProvider {
    public final int a;

    public b(int i) {
        this.a = i;
    }

    @Override
    public final void onDone() {
        switch (this.a) {
            case 19:
                // The list already shows the new order; nothing is left to do.
                return;
            default:
                // Ids 9, 11-13, 15-18 and 27: the group tree changed, so the next sync fetches the
                // sheets again.
                SyncScheduler.getInstance().lastMetadataSyncTime = 0L;
                return;
        }
    }

    /**
     * Id 10: the launcher forwards to the main screen at once and finishes, so nothing holds the
     * splash (held, it would keep asking for frames).
     */
    @Override
    public final boolean shouldKeepOnScreen() {
        return false;
    }

    /** Ids 14 and 26 (logout) and 21 (invitation tips): the result needs no answer. */
    @Override
    public final void onResult(boolean result) {
    }

    /** Id 20: the bound mobile number shown under the mobile section of the account screen. */
    @Override
    public final String get() {
        return UserAccount.getInstance().mobile;
    }

    /** Ids 22-29: icon of a settings row. */
    @Override
    public final int getValue() {
        switch (this.a) {
            case 22:
                return R.drawable.ic_settings_sheet_shortcuts;
            case 23:
                return R.drawable.ic_settings_subscribe;
            case 24:
                return R.drawable.ic_settings_acount;
            case 25:
                return R.drawable.ic_settings_display;
            case 26:
                return R.drawable.ic_settings_invite;
            case 27:
                return R.drawable.ic_settings_storage;
            case 28:
                return R.drawable.ic_settings_currency;
            default:
                return R.drawable.ic_settings_desktop;
        }
    }
}

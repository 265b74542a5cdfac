/*
 * Shows the signed-in account as a list driven by an AccountAdapter, keeps the list current, and
 * runs the sign-out flow. Export events from the event bus are queued and flushed as one list
 * refresh, either at once while the screen runs or later in onStartPrepare. A RESULT_OK for
 * request 500 starts signOut. signOut checks the local database for conflicts, unsent sheets,
 * deleted sheets and unsynced tags, and asks for confirmation if any exist. Otherwise it finishes
 * with a logout result. Opening the screen also sets the scheduler's backupPaused flag.
 */
package co.renbevio.android.activities.settings;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;
import app.ui.DialogDismissListener2;
import app.ui.DialogShowListener;

import app.settings.adapters.AccountAdapter;
import app.settings.adapters.AccountDialogListener;
import app.settings.adapters.AccountPhotoCallback;

import app.events.ExportEvent;

import app.sync.Database;
import app.sync.SyncScheduler;
import app.sync.UserAccount;


import app.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Objects;
import org.greenrobot.eventbus.Subscribe;
import app.sync.DatabaseLock;

public class wm_AccountActivity extends BaseActivity {
    public static final int NONE = 0;
    public RecyclerView accountView;
    public ProgressBar loadingView;
    public Menu menu;
    /**
     * Built during field initialization with this activity, so it exists before initContent
     * attaches it to the list.
     */
    public final AccountAdapter adapter = new AccountAdapter(this);
    /**
     * Holds export events that arrive while the screen is stopped. Only whether it is empty
     * matters, because each flush does one full refresh and then clears it.
     */
    public final ArrayList<ExportEvent> pendingEvents = new ArrayList<>();
    @Override
    public final String getTitleText() {
        return getResources().getString(R.string.settings_account);
    }
    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_account;
    }
    @Override
    public final void initContent(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.loading_view);
        accountView = findViewById(R.id.account_view);
        accountView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        accountView.setLayoutManager(layoutManager);
        accountView.setAdapter(adapter);
        // Sets a shared flag on the SyncScheduler singleton. Nothing in this class resets it.
        SyncScheduler.getInstance().backupPaused = true;
    }
    @Override
    public final void onStartPrepare() {
        // The loop body runs at most once, so three queued events give one notifyDataSetChanged
        // and an empty queue gives none.
        for (ExportEvent event : pendingEvents) {
            adapter.notifyDataSetChanged();
            break;
        }
        pendingEvents.clear();
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only RESULT_OK results act: request 500 goes to signOut, which may still ask for
            // confirmation, and request 600 redraws the rows. Other request codes are ignored.
            if (requestCode == 500) {
                signOut();
            } else if (requestCode == 600) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.wm_account_menu, this.menu);
        if (this.menu != null) {
            for (int i = 0; i < this.menu.size(); ++i) {
                Drawable drawable = this.menu.getItem(i).getIcon();
                if (drawable == null) {
                    continue;
                }
                // Every non-null icon is tinted and also set as the toolbar overflow icon, so the
                // last item with an icon decides the overflow icon.
                DrawableCompat.setTint(drawable, ThemeManager.getInstance().theme.iconColor());
                if (toolbar != null) {
                    toolbar.setOverflowIcon(drawable);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Subscribe
    public void onEvent(ExportEvent event) {
        // The event is always queued first. When the screen is not stopped the queue is flushed at
        // once; otherwise it waits for onStartPrepare.
        pendingEvents.add(event);
        if (!stopped) {
            for (ExportEvent pendingEvent : pendingEvents) {
                adapter.notifyDataSetChanged();
                break;
            }
            pendingEvents.clear();
        }
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.more_item) {
            launchActivity(this, wm_AccountMoreActivity.class, NONE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        // Depends on initContent having assigned accountView and loadingView. It reapplies the
        // list background and spinner tint, then redraws the rows.
        accountView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Result of the unbind-email request: the spinner goes away, and on success the email is
     * cleared and the rows are rebuilt without it.
     */
    public final void uiResponse(boolean success) {
        loadingView.setVisibility(View.GONE);
        if (success) {
            UserAccount.getInstance().setEmail("");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * OK hands off to AccountDialogListener with this activity and 2. The dialog window is
     * required to be non-null so its background can take the theme color before it is shown.
     */
    public static void showModifyEmailDialog(wm_AccountActivity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.alert_dialog_theme);
        dialogBuilder.setTitle(R.string.modify_email_password);
        dialogBuilder.setMessage(R.string.modify_email_warn);
        dialogBuilder.setPositiveButton(R.string.ok, new AccountDialogListener(activity, 2));
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogDismissListener2(6));
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 19));
        Window window = alertDialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
        alertDialog.show();
    }
    public final void signOut() {
        // Four checks feed the decision below: stored conflict guids, sheets whose content still
        // needs syncing, sheets with need_sync = 3, and any tag or sheet-tag row with a nonzero
        // need_sync.
        ArrayList<String> conflict_guid_list = Database.getInstance().getConflictGuids();
        Database sheetDatabase = Database.getInstance();
        DatabaseLock sheetLock = sheetDatabase.lock;
        // Each query holds the database lock and releases it in finally, so a failing query cannot
        // leave the lock held. The two exists calls below are made without taking the lock here.
        sheetLock.lock();
        ArrayList sheets;
        try {
            sheets = sheetDatabase.query("SELECT guid, version_content, content, update_time FROM sheets where need_sync_content = 1 or (need_sync_content = 4)",
                    null);
        } finally {
            sheetLock.unlock();
        }
        // Only the row count is used. For example, two sheets with need_sync_content 1 and one
        // with 4 give 3, which forces the warning.
        int wait_upload_should = sheets.size();
        Database deletedDatabase = Database.getInstance();
        DatabaseLock deletedLock = deletedDatabase.lock;
        deletedLock.lock();
        ArrayList del_sheet_list;
        try {
            del_sheet_list = deletedDatabase.query("SELECT id FROM sheets where need_sync = 3", null);
        } finally {
            deletedLock.unlock();
        }
        boolean del_sheet_is_empty = del_sheet_list.isEmpty();
        Database tagDatabase = Database.getInstance();
        boolean need_sync_status = tagDatabase.exists("SELECT id FROM tags where need_sync <> 0 limit 1")
                || tagDatabase.exists("SELECT id FROM sheet_tags where need_sync <> 0 limit 1");
        // Warn before signing out while local changes are still waiting to sync
        if (!(conflict_guid_list == null || conflict_guid_list.isEmpty()) || wait_upload_should > 0 || !del_sheet_is_empty || need_sync_status) {
            // A null conflict list counts as no conflicts. If any check finds pending work, the
            // exit warning is shown and Sign out goes to AccountDialogListener with 1. Cancelling
            // leaves the account signed in.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            dialogBuilder.setMessage(getResources().getString(R.string.exit_account_warn));
            dialogBuilder.setPositiveButton(getResources().getString(R.string.signout), new AccountDialogListener(this, 1));
            dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogDismissListener2(5));
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 18));
            Window window = alertDialog.getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.backgroundColor()));
            alertDialog.show();
        } else {
            // With nothing pending, the activity finishes with RESULT_OK and a logout extra of
            // true for its caller to read.
            Intent intent = new Intent(this, wm_SettingsActivity.class);
            intent.putExtra("logout", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires. Picked media goes to AccountPhotoCallback.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new AccountPhotoCallback(this));
}

/*
 * Shows a read-only sheet in the editor inside a scroll view and offers to restore it when the
 * extras allow. onInitViews either loads the live sheet, titled as the current version, or builds
 * a placeholder Sheet from a history entry's content. The options menu appears only when both
 * can_be_restored and restore_allowed are true. Each of its two restore items opens a confirmation
 * dialog. Callbacks from the editor open image previews, dialogs, debug output and web or mail
 * links. onStart and onStop pair a sheet refresh with detaching from the bus.
 */
package co.renbevio.android.activities;

import app.apiclient.ModeTask;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;

import co.renbevio.android.R;
import co.renbevio.android.editor.wm_Editor;

import app.ui2.EditorDialogs;

import app.ui.HistoryPreviewClickListener;
import app.ui.DismissClearListener;
import app.ui.BaseActivity;
import app.ui.ScrollChangeListener;

import app.ui2.DebugLog;

import java.util.ArrayList;

import app.sync.Database;

import app.editor.ResultListener;

import app.editor2.Sheet;

import app.theme.ThemeManager;

/**
 * Read-only preview of a sheet version, or of the current sheet when it
 * cannot be restored. The menu restores the version over the current sheet
 * or as a new sheet.
 */
public class wm_HistoryPreviewActivity extends BaseActivity
        implements View.OnTouchListener, ResultListener {
    // Read by callers before launching this screen; it carries no data.
    public static final int DEFAULT_FLAG = 0;


    /**
     * Used as the request code when launching the image preview.
     */
    public static final int NO_REQUEST = 0;

    public wm_Editor          editor;
    public NestedScrollView scrollView;
    public Dialog           dialog;

    public String title    = null;
    public String sheetGuid = null;
    public String guid      = null;
    public String content   = null;
    /**
     * Both flags default to true, but onInitViews replaces canBeRestored with false when the extra
     * is absent.
     */
    public boolean        canBeRestored    = true;
    public boolean        restoreAllowed   = true;

    /**
     * Built once per activity and given this activity.
     */
    public final ModeTask restoreListener = new ModeTask(8, this);

    @Override
    public final String getTitleText() {
        // Falls back to the version-history string until onInitViews sets a title, or when the
        // date_title extra is empty.
        if (TextUtils.isEmpty(title)) {
            return getString(R.string.version_history);
        }
        return title;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_history_preview;
    }

    @Override
    public final void onTriple(final String label, final String rawLink, final String info) {
        DebugLog.show(this, label, rawLink, info);
    }

    @Override public final void onNamesLoaded(final String defaultKey, final ArrayList<String> keys) {
        final Bundle extras = new Bundle();
        extras.putString("default_key", defaultKey);
        extras.putStringArrayList("all_keys", keys);
        // The default key and the full key list go to the image preview, which is started without
        // expecting a result.
        launchActivityWithExtras(this, wm_ImagePreviewActivity.class, extras, NO_REQUEST);
    }

    @Override
    public final void onNameLoaded(final String path) {
        // Any open dialog is closed first, so at most one is held in the field.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = EditorDialogs.show(this, path, this);
        // The dismiss listener receives this activity along with the value 0.
        dialog.setOnDismissListener(new DismissClearListener(0, this));
    }

    @Override
    public final void initContent(final Bundle savedInstanceState) {
        editor = findViewById(R.id.edit_text);
        editor.set_for_readonly(this);
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener(new ScrollChangeListener(1, this));
    }

    @Override
    public final void onInitViews() {
        Sheet sheet = null;

        // Reset on every call, so a branch that loads nothing leaves content null.
        content = null;
        final Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            guid    = intent.getExtras().getString("guid");
            sheetGuid = intent.getExtras().getString("sheet_guid");
            canBeRestored = intent.getExtras().getBoolean("can_be_restored");
            restoreAllowed = intent.getExtras().getBoolean("restore_allowed", true);

            // A version that cannot be restored shows the live sheet, titled with the
            // current-version string.
            if (!canBeRestored) {
                final Sheet page = Database.getInstance().getSheet(sheetGuid);
                sheet = page;
                content = page.getContent();
                title = getString(R.string.current_version);
            } else if (!TextUtils.isEmpty(guid)) {
                content = Database.getInstance().getHistoryContent(guid, sheetGuid);
                // The placeholder sheet gets its text through restoreContent, with null content
                // becoming an empty string.
                sheet = new Sheet("history", "history", "", 0, 0, null, null, 0, false, false, false);
                sheet.pendingSync = true;
                sheet.restoreContent(content != null ? content : "");
                title = intent.getExtras().getString("date_title");
            }
            // Runs even when neither branch loaded a sheet, so the editor can receive null.
            editor.setPage(sheet);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false means no menu is shown, which hides both restore items.
        if (!canBeRestored || !restoreAllowed) {
            return false;
        }
        getMenuInflater().inflate(R.menu.wm_history_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.restore_sheet) {
            // Both items recheck restoreAllowed and require a sheet GUID, so without one the tap
            // is consumed and does nothing.
            if (restoreAllowed && sheetGuid != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.restore_to_sheet);
                // The listener is given this activity and a different int for each of the two
                // items.
                builder.setPositiveButton(R.string.ok, new HistoryPreviewClickListener(this, 1));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
            return true;
        } else if (item.getItemId() == R.id.save_new_sheet) {
            if (restoreAllowed && sheetGuid != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(R.string.restore_to_new);
                builder.setPositiveButton(R.string.ok, new HistoryPreviewClickListener(this, 0));
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (editor != null) {
            // Refreshes the sheet on each start, paired with detachFromBus in onStop.
            editor.refreshSheet();
        }
    }

    @Override
    public final void onStop() {
        if (editor != null) {
            editor.detachFromBus();
        }
        super.onStop();
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent motionEvent) {
        if (v == editor) {
            // While a touch is on the editor, the parent cannot intercept it. Release on ACTION_UP
            // gives scrolling back to the parent, and returning false lets the editor handle the
            // event as usual.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        }
        return false;
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        // scrollView is used without a null check, so this depends on initContent having run.
        scrollView.setBackgroundColor(ThemeManager.getInstance().theme.editorBackgroundColor());
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final void onText(final String url) {
        final String tag = Database.tag;
        Uri uri = Uri.parse(url);
        // Text with no scheme but containing "@" gets the "mailto:" prefix before the scheme
        // check.
        if (TextUtils.isEmpty(uri.getScheme()) && url.contains("@")) {
            uri = Uri.parse("mailto:".concat(url));
        }
        String scheme = uri.getScheme();
        // Uri.getScheme returns null for text without a scheme, and empty text fails the check
        // below.
        if (scheme == null) {
            scheme = "";
        }
        // Only web and mail links are opened.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme)) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The chooser is given a null title.
        startActivity(Intent.createChooser(intent, null));
    }
}

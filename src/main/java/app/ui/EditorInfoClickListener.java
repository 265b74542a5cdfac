/*
 * Handles one button on the editor info screen, with the branch chosen by the action code fixed at
 * construction. Action 0 copies the current sheet's content to the clipboard as both plain text
 * and rendered HTML. Actions 1 and 2 first cancel any pending save of the current sheet and
 * schedule a new one, then open the export preview or history screen with the sheet's guid in the
 * extras. Every other code starts a file export, first asking for the storage permission when the
 * activity needs it. Actions 1 and 3 are refused with a warning dialog while DownloadState reports
 * busy.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.editor2.Sheet;
import app.export.BlockCodeHtmlRenderer;
import app.export.StringExporter;
import app.sync.DownloadState;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_EditorInfoActivity;
import co.renbevio.android.activities.wm_ExportPreviewActivity;
import co.renbevio.android.activities.wm_HistoryActivity;
import co.renbevio.android.wm_Application;

import java.util.ArrayList;

/**
 * Click listener for the editor info screen's actions:
 * copy to clipboard, export preview, history and file exports.
 */
public final class EditorInfoClickListener implements View.OnClickListener {

    /**
     * Codes 0 to 5 each have their own branch, and any other value falls into the default export
     * branch.
     */
    public final int action;
    public final wm_EditorInfoActivity activity;

    public EditorInfoClickListener(wm_EditorInfoActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        wm_EditorInfoActivity act = activity;
        switch (action) {
            case 0: {
                String content = act.currentSheet.getContent();
                // Null or empty content copies nothing and shows no toast.
                if (TextUtils.isEmpty(content)) {
                    return;
                }
                String html = new BlockCodeHtmlRenderer().renderToString(content);
                String plain = new StringExporter().exportToString(content);
                // The clip offers both plain text and rendered HTML, and the unrendered content is
                // kept in the description extras under co.renbevio.original.
                String[] mimeTypes = new String[]{"text/plain", "text/html"};
                ClipDescription description = new ClipDescription("html", mimeTypes);
                PersistableBundle bundle = new PersistableBundle();
                bundle.putString("co.renbevio.original", content);
                description.setExtras(bundle);
                // The plain export is the item's text and the rendered markup is its HTML text, so
                // a paste target can use either.
                ClipData.Item item = new ClipData.Item(plain, html);
                ClipData clipData = new ClipData(description, item);
                // The string "clipboard" is the value of Context.CLIPBOARD_SERVICE.
                ClipboardManager clipboardManager = (ClipboardManager) wm_Application.instance
                        .getSystemService("clipboard");
                // Any exception here shows the failure toast and returns, so the success toast
                // below appears only when the clip was set.
                try {
                    clipboardManager.setPrimaryClip(clipData);
                } catch (Exception e) {
                    Toast.makeText(act, R.string.copy_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(act, R.string.copied, Toast.LENGTH_LONG).show();
                return;
            }
            case 1: {
                // While busy, only the warning is shown: the sheet is not saved and the preview
                // does not open.
                if (DownloadState.getInstance().busy) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act, R.style.alert_dialog_theme);
                    alertDialogBuilder.setMessage(R.string.mz_exp_warning);
                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogDismissListener(8));
                    alertDialogBuilder.show();
                    return;
                }
                Sheet sheet = act.currentSheet;
                // Cancelling before scheduling leaves a single save scheduled when the next screen
                // opens.
                sheet.cancelPendingSave();
                sheet.scheduleSave();
                Bundle bundle2 = new Bundle();
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(act.currentSheet.guid);
                bundle2.putStringArrayList("export_sheet_guids", arrayList);
                // Request code 0 here and 1 for history, so the two screens' results can be told
                // apart.
                act.launchActivityWithExtras(act, wm_ExportPreviewActivity.class, bundle2, 0);
                return;
            }
            case 2: {
                Sheet sheet2 = act.currentSheet;
                sheet2.cancelPendingSave();
                sheet2.scheduleSave();
                Bundle bundle3 = new Bundle();
                bundle3.putString("history_sheet_guid", act.currentSheet.guid);
                // The history screen receives the editor's readOnly flag, so it opens in the same
                // mode.
                bundle3.putBoolean("readonly", act.readOnly);
                act.launchActivityWithExtras(act, wm_HistoryActivity.class, bundle3, 1);
                return;
            }
            case 3: {
                // Only this export branch checks the busy state; actions 4, 5 and the default
                // branch export even while busy.
                if (DownloadState.getInstance().busy) {
                    AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(act, R.style.alert_dialog_theme);
                    alertDialogBuilder2.setMessage(R.string.mz_exp_warning);
                    alertDialogBuilder2.setPositiveButton(R.string.ok, new DialogDismissListener(8));
                    alertDialogBuilder2.show();
                    return;
                }
                // pendingCount stores the same export kind that the direct call would pass, so the
                // activity knows which export was requested when it asked for the permission. The
                // mapping is action 3 to kind 1, 4 to 2, 5 to 3 and any other action to 5; kind 4
                // is never requested.
                if (act.needsStoragePermission()) {
                    act.pendingCount = 1;
                    act.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                } else {
                    act.exportFile(1);
                    return;
                }
            }
            case 4: {
                if (act.needsStoragePermission()) {
                    act.pendingCount = 2;
                    act.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                } else {
                    act.exportFile(2);
                    return;
                }
            }
            case 5: {
                if (act.needsStoragePermission()) {
                    act.pendingCount = 3;
                    act.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                } else {
                    act.exportFile(3);
                    return;
                }
            }
            // This branch handles every action other than 0 to 5, for example 6 or -1, as an
            // export of kind 5.
            default: {
                if (act.needsStoragePermission()) {
                    act.pendingCount = 5;
                    act.permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                    return;
                } else {
                    act.exportFile(5);
                    return;
                }
            }
        }
    }
}

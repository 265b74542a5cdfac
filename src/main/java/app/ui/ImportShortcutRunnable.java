/*
 * Runnable with three jobs chosen by mode. Mode 0 and the default mode build an import-conflict
 * dialog for a file on a phone or tablet main activity. A shared AtomicBoolean picks the message,
 * the positive button runs an AccountSession and the negative button a FileDeleteClickListener for
 * the file. Mode 1, made by the second constructor, asks the system to pin a shortcut for one
 * sheet. It reports a numeric result to a CountListener through SheetShortcuts.postOnMain. The
 * fields are untyped so one class can carry either set of arguments, and run casts them back
 * according to mode.
 */
package app.ui;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.sync.CountListener;
import app.sync.SheetItem;
import app.sync.SheetShortcuts;
import app.theme.ThemeManager;
import app.ui2.BaseActivity;
import app.ui2.DialogButtonColorizer;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImportShortcutRunnable implements Runnable {
    /**
     * 0 for the phone dialog, 1 for the pin request, and any other value for the tablet dialog
     * (MainImportCallback uses 2).
     */
    public final int mode;

    public final Context context;
    /**
     * AtomicBoolean in the dialog modes, CountListener in mode 1.
     */
    public final Object holder;
    /**
     * File in the dialog modes, HashSet of sheet ids in mode 1.
     */
    public final Serializable payload;
    public final String sheetId;
    /**
     * Passed through to AccountSession in the dialog modes and to createShortcutInfo in mode 1.
     */
    public final boolean flag;

    public ImportShortcutRunnable(AppCompatActivity activity, AtomicBoolean atomicBoolean,
                                  File file, String sheetId, boolean flag, int mode) {
        this.mode = mode;
        this.context = activity;
        this.holder = atomicBoolean;
        this.payload = file;
        this.sheetId = sheetId;
        this.flag = flag;
    }

    /**
     * Always produces a mode 1 pin request.
     */
    public ImportShortcutRunnable(SheetShortcuts sheetShortcuts, Context context,
                                  CountListener listener, String sheetId, HashSet hashSet, boolean flag) {
        mode = 1;
        this.context = context;
        this.holder = listener;
        this.sheetId = sheetId;
        this.payload = hashSet;
        this.flag = flag;
    }


    @Override
    public final void run() {
        Context context = this.context;
        Object holder = this.holder;
        Serializable payload = this.payload;
        switch (mode) {
            case 0: {
                // Mode 0 requires a wm_MainActivity; any other context type throws
                // ClassCastException here.
                wm_MainActivity mainActivity = (wm_MainActivity) context;
                AtomicBoolean duplicate = (AtomicBoolean) holder;
                File file = (File) payload;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mainActivity, R.style.alert_dialog_theme);
                // A true flag, which MainImportCallback sets from its skip argument, selects
                // import_dup; false selects import_old.
                int message = duplicate.get() ? R.string.import_dup : R.string.import_old;
                builder.setMessage(message);
                AccountSession copyListener = new AccountSession(0, mainActivity, file, sheetId, flag);
                builder.setPositiveButton(R.string.import_copy, copyListener);
                FileDeleteClickListener skipListener = new FileDeleteClickListener(file, 0);
                builder.setNegativeButton(R.string.import_skip, skipListener);
                AlertDialog alertDialog = builder.create();
                // Mode 0 pairs with show listener mode 11, while the tablet branch uses
                // DialogButtonColorizer mode 13 instead.
                DialogShowListener showListener = new DialogShowListener(alertDialog, 11);
                alertDialog.setOnShowListener(showListener);
                Window window = alertDialog.getWindow();
                // Fails with NullPointerException if the dialog has no window, because the
                // background is set on that window before showing.
                Objects.requireNonNull(window);
                ThemeManager manager = ThemeManager.getInstance();
                // The window background follows the current theme's dialog colour rather than the
                // dialog style's default.
                ColorDrawable background = new ColorDrawable(manager.theme.dialogBackgroundColor());
                window.setBackgroundDrawable(background);
                alertDialog.show();
                return;
            }
            case 1: {
                CountListener listener = (CountListener) holder;
                String id = sheetId;
                HashSet sheetIds = (HashSet) payload;
                boolean pinFlag = flag;
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // Result 3 covers a missing ShortcutManager and, below, an unsupported or refused
                // pin request.
                if (shortcutManager == null) {
                    SheetShortcuts.postOnMain(listener, 3);
                    return;
                }
                try {
                    boolean supported = shortcutManager.isRequestPinShortcutSupported();
                    if (!supported) {
                        SheetShortcuts.postOnMain(listener, 3);
                        return;
                    }
                    ArrayList ids = new ArrayList();
                    ids.add(id);
                    // Builds the list for this one id together with sheetIds; only the first
                    // returned item is used, and an empty list counts as not found.
                    ArrayList items = SheetShortcuts.buildShortcutList(ids, sheetIds, true);
                    SheetItem item;
                    if (items.isEmpty()) {
                        item = null;
                    } else {
                        item = (SheetItem) items.get(0);
                    }
                    // The checks must pass in turn to reach the pin request. An item that is not
                    // found, has a missing parent or is not resolved gives result 5, and a
                    // protected ancestor alone gives result 4. For example, an item that is found
                    // and resolved but has a protected ancestor posts 4.
                    if (item != null && item.found) {
                        if (!item.missingParent) {
                            if (item.resolved) {
                                if (!item.protectedAncestor) {
                                    // Pinned shortcuts are matched by id "open_sheet_" plus
                                    // item.guid, e.g. "open_sheet_42" for guid 42.
                                    String shortcutId = "open_sheet_" + item.guid;
                                    ShortcutInfo pinnedShortcut = null;
                                    // Scans the pinned shortcuts for an exact id match and stops
                                    // at the first one.
                                    Iterator<ShortcutInfo> iterator = shortcutManager.getPinnedShortcuts().iterator();
                                    while (iterator.hasNext()) {
                                        ShortcutInfo shortcutInfo = iterator.next();
                                        if (!shortcutId.equals(shortcutInfo.getId())) {
                                            continue;
                                        }
                                        pinnedShortcut = shortcutInfo;
                                        break;
                                    }
                                    // Already pinned on the home screen
                                    if (pinnedShortcut != null) {
                                        SheetShortcuts.postOnMain(listener, 2);
                                        return;
                                    }
                                    ShortcutInfo newShortcut = SheetShortcuts.createShortcutInfo(
                                            context, item, pinFlag, 0);
                                    boolean requested = shortcutManager.requestPinShortcut(newShortcut, null);
                                    // 1 when the system accepted the pin request, 3 when it
                                    // returned false; the null result intent means no confirmation
                                    // callback is requested.
                                    int result = requested ? 1 : 3;
                                    SheetShortcuts.postOnMain(listener, result);
                                    return;
                                }
                                SheetShortcuts.postOnMain(listener, 4);
                                return;
                            }
                        }
                    }
                    SheetShortcuts.postOnMain(listener, 5);
                    return;
                } catch (RuntimeException e) {
                    Log.w("wm_SheetShortcuts", "Unable to request pinned Home Screen shortcut", e);
                    SheetShortcuts.postOnMain(listener, 6);
                    return;
                }
            }
            default: {
                // The tablet branch casts to wm_Tablet_MainActivity and shows the dialog through
                // BaseActivity.showDialog rather than calling show directly.
                BaseActivity baseActivity = (wm_Tablet_MainActivity) context;
                AtomicBoolean duplicate = (AtomicBoolean) holder;
                File file = (File) payload;
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity, R.style.alert_dialog_theme);
                int message;
                if (duplicate.get()) {
                    message = R.string.import_dup;
                } else {
                    message = R.string.import_old;
                }
                builder.setMessage(message);
                AccountSession copyListener = new AccountSession(1, baseActivity, file, sheetId, flag);
                builder.setPositiveButton(R.string.import_copy, copyListener);
                FileDeleteClickListener skipListener = new FileDeleteClickListener(file, 1);
                builder.setNegativeButton(R.string.import_skip, skipListener);
                AlertDialog alertDialog = builder.create();
                DialogButtonColorizer buttonColorizer = new DialogButtonColorizer(alertDialog, 13);
                alertDialog.setOnShowListener(buttonColorizer);
                Window window = alertDialog.getWindow();
                Objects.requireNonNull(window);
                ThemeManager manager = ThemeManager.getInstance();
                int color = manager.theme.dialogBackgroundColor();
                ColorDrawable background = new ColorDrawable(color);
                window.setBackgroundDrawable(background);
                baseActivity.showDialog(alertDialog);
                return;
            }
        }
    }
}

package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.editor2.Sheet;
import app.report.ReportSession;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.wm_Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class SheetShortcuts {
    public final ArrayList<String> shortcuts;

    public long token;

    public String pendingGuid;

    public String pendingName;

    public static SheetShortcuts instance;

    public SheetShortcuts() {
        super();
        shortcuts = new ArrayList<String>();
        synchronized (this) {
            shortcuts.clear();
            String stored = Database.getInstance().getPreference("pinned_sheet_shortcuts");
            if (TextUtils.isEmpty(stored)) {
                return;
            }
            try {
                JSONArray array = new JSONArray(stored);
                HashSet seen = new HashSet();
                boolean modified = false;
                for (int j = 0; j < array.length(); j++) {
                    String value = array.optString(j, "");
                    if (!TextUtils.isEmpty(value) && seen.add(value)) {
                        if (shortcuts.size() < 3) {
                            shortcuts.add(value);
                        } else {
                            modified = true;
                        }
                    }
                }
                if (modified) {
                    saveShortcuts();
                }
            } catch (JSONException e) {
                Log.w("wm_SheetShortcuts", "Ignoring invalid Quillnote shortcut menu data", e);
            }
        }
    }

    public static Intent createIntent(Context context, String sheetGuid, boolean wideDisplay) {
        Intent intent = wideDisplay ? new Intent(context, wm_Tablet_MainActivity.class) : new Intent(context, wm_MainActivity.class);
        intent = wideDisplay
            ? intent.putExtra("tablet_shortcut_action", true).putExtra("tablet_open_sheet_guid", sheetGuid)
            : intent.putExtra("shortcut_action", true).putExtra("open_sheet_guid", sheetGuid);
        intent.setAction("android.intent.action.VIEW");
        // NEW_TASK | CLEAR_TOP | SINGLE_TOP
        return wideDisplay
            ? intent.addFlags(872415232)
            : intent.addFlags(872415232);
    }

    public static ShortcutInfo createShortcutInfo(Context context, SheetItem sheetItem, boolean wideDisplay, int rank) {
        String guid = sheetItem.guid;
        Intent intent = createIntent(context, guid, wideDisplay);
        String title = sheetItem.found && !sheetItem.missingParent && sheetItem.resolved && !sheetItem.protectedAncestor
            ? sheetItem.title
            : context.getString(R.string.sheet_shortcut_locked_title);
        return new android.content.pm.ShortcutInfo.Builder(context, "open_sheet_" + guid)
            .setShortLabel(ellipsize(20, title))
            .setLongLabel(ellipsize(25, title))
            .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_open_sheet))
            .setRank(rank)
            .setIntents(new Intent[]{ intent })
            .build();
    }

    public static void postOnMain(final CountListener listener, final int count) {
        ExecutorUtil.execute2("main", new androidx.core.content.res.MainThreadAnswer(listener, count, 4));
    }

    // One launcher slot is left free; at most three sheets are offered.
    public static int maxShortcutCount(Context context) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(4, shortcutManager.getMaxShortcutCountPerActivity()) - 1);
        } catch (RuntimeException e) {
            Log.w("wm_SheetShortcuts", "Unable to read launcher shortcut limit", e);
            return 0;
        }
    }

    public static void requestShortcut(AppCompatActivity activity, boolean newSheet, String sheetGuid) {
        if (!newSheet && TextUtils.isEmpty(sheetGuid)) {
            return;
        }
        boolean wideDisplay = DisplayUtils.isTablet();
        String name = newSheet
            ? (wideDisplay ? "tablet_new_sheet" : "new_sheet")
            : "open_sheet_" + (sheetGuid == null ? "" : sheetGuid);
        ExecutorUtil.execute2("co.renbevio.android.sheet_shortcuts", new ExportRunnable(0, activity.getApplicationContext(), name));
    }

    public static ArrayList<SheetItem> buildShortcutList(ArrayList<String> sheetGuids, Set<String> widgetReferences, boolean hasWidgetReferences) {
        return sheetGuids.isEmpty()
            ? new ArrayList<SheetItem>()
            : buildShortcutItems(sheetGuids, widgetReferences, hasWidgetReferences, Database.getInstance().loadSheetTree(sheetGuids, false), true);
    }

    public static ArrayList<SheetItem> buildShortcutItems(ArrayList<String> sheetGuids, Set<String> widgetReferences, boolean hasWidgetReferences, ReportSession reportSession, boolean includeAbstracts) {
        ArrayList<SheetItem> items = new ArrayList<SheetItem>();
        if (sheetGuids.isEmpty()) {
            return items;
        }
        for (String guid : sheetGuids) {
            Sheet sheet = (Sheet) ((HashMap) reportSession.sheets).get(guid);
            if (sheet == null) {
                items.add(
                    new SheetItem(guid, "", "", null, null, false, false, true, false, false)
                );
                continue;
            }
            String firstParentGuid = sheet.title;
            String firstParentTitle = "";
            ArrayList<String> parentTitles = new ArrayList<String>();
            HashSet<String> visited = new HashSet<String>();
            String parentGuid = firstParentGuid;
            boolean protectedAncestor = false;
            boolean topLevel = false;
            boolean missingParent;
            boolean resolved;
            // Walk up the folder chain, collecting titles and locked folders
            while (true) {
                if (TextUtils.isEmpty(parentGuid)) {
                    resolved = true;
                    missingParent = false;
                    break;
                }
                if ("1".equals(parentGuid)) {
                    missingParent = true;
                    resolved = true;
                    break;
                }
                if (visited.add(parentGuid)) {
                    RemoteItem parent = (RemoteItem) ((HashMap) reportSession.folders).get(parentGuid);
                    if (parent != null) {
                        String parentTitle = parent.name;
                        if (parentGuid.equals(firstParentGuid)) {
                            firstParentTitle = parentTitle;
                        }
                        if (!TextUtils.isEmpty(parentTitle)) {
                            parentTitles.add(0, parentTitle);
                        }
                        if (parent.flag) {
                            topLevel = true;
                            if (hasWidgetReferences && !widgetReferences.contains(parent.id)) {
                                protectedAncestor = true;
                            }
                        }
                        parentGuid = parent.content;
                        continue;
                    }
                }
                missingParent = false;
                resolved = false;
                break;
            }
            if (!resolved) {
                protectedAncestor = true;
            }
            String parentPath = parentTitles.isEmpty() ? null : TextUtils.join(" / ", parentTitles);
            String shortcutAbstract = null;
            if (includeAbstracts) {
                String abstractText = sheet.getAbstract();
                if (abstractText == null) {
                    abstractText = "";
                }
                int newline = abstractText.indexOf(10);
                if (newline >= 0) {
                    abstractText = abstractText.substring(0, newline);
                }
                shortcutAbstract = "";
                if (!TextUtils.isEmpty(abstractText)) {
                    // Collapse whitespace runs into single spaces and drop leading whitespace
                    StringBuilder normalizedAbstract = new StringBuilder(abstractText.length());
                    boolean whitespacePending = false;
                    int j = 0;
                    while (j < abstractText.length()) {
                        int codePoint = abstractText.codePointAt(j);
                        j += Character.charCount(codePoint);
                        if (Character.isWhitespace(codePoint)) {
                            whitespacePending = normalizedAbstract.length() > 0;
                            continue;
                        }
                        if (whitespacePending) {
                            normalizedAbstract.append(' ');
                            whitespacePending = false;
                        }
                        normalizedAbstract.appendCodePoint(codePoint);
                    }
                    shortcutAbstract = normalizedAbstract.toString();
                }
                shortcutAbstract = TextUtils.isEmpty(shortcutAbstract)
                    ? wm_Application.getStringResource(R.string.sheet_shortcut_blank)
                    : shortcutAbstract;
            }
            items.add(
                new SheetItem(guid, sheet.title, firstParentTitle, shortcutAbstract, parentPath, true, missingParent, resolved, topLevel, protectedAncestor)
            );
        }
        return items;
    }

    public static synchronized SheetShortcuts getInstance() {
        if (instance == null) {
            instance = new SheetShortcuts();
        }
        return instance;
    }

    public static String shortcutsSignature(List<ShortcutInfo> switchMapper) {
        ArrayList<ShortcutInfo> sorted = new ArrayList<ShortcutInfo>(switchMapper);
        sorted.sort(new androidx.constraintlayout.core.utils.SortComparator(2));
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<ShortcutInfo> shortcutIterator = sorted.iterator();
        while (shortcutIterator.hasNext()) {
            ShortcutInfo info = shortcutIterator.next();
            Intent intent = info.getIntent();
            stringBuilder.append(info.getId())
                .append('\u0000').append(info.getShortLabel())
                .append('\u0000').append(info.getLongLabel())
                .append('\u0000').append(info.getRank())
                .append('\u0000');
            if (intent != null && intent.getComponent() != null) {
                stringBuilder.append(intent.getComponent().flattenToShortString());
            }
            if (intent != null) {
                ((((stringBuilder.append('\u0000').append(intent.getAction()))
                    .append('\u0000').append(intent.getFlags()))
                    .append('\u0000').append(intent.getBooleanExtra("shortcut_action", false)))
                    .append('\u0000').append(intent.getBooleanExtra("new_sheet", false)))
                    .append('\u0000').append(intent.getBooleanExtra("tablet_shortcut_action", false))
                    .append('\u0000').append(intent.getBooleanExtra("tablet_new_sheet", false))
                    .append('\u0000').append(intent.getStringExtra("open_sheet_guid"))
                    .append('\u0000').append(intent.getStringExtra("tablet_open_sheet_guid"));
            }
            stringBuilder.append('\u0001');
        }
        return stringBuilder.toString();
    }

    public static String ellipsize(int maxCodePoints, String value) {
        if (TextUtils.isEmpty(value) || value.codePointCount(0, value.length()) <= maxCodePoints) {
            return value;
        }
        int len = value.offsetByCodePoints(0, Math.max(0, maxCodePoints - 1));
        return value.substring(0, len) + "\u2026";
    }

    public final boolean addShortcut(Context context, String sheetGuid) {
        if (TextUtils.isEmpty(sheetGuid)) {
            return false;
        }
        int maxCount = maxShortcutCount(context);
        synchronized (this) {
            if (!shortcuts.contains(sheetGuid) && shortcuts.size() < maxCount) {
                shortcuts.add(sheetGuid);
                saveShortcuts();
            } else {
                return false;
            }
        }
        refreshShortcuts(context);
        return true;
    }

    public final synchronized boolean matchesToken(long token) {
        return token == this.token;
    }

    public final void refreshShortcuts(Context context) {
        if (context == null) {
            return;
        }
        final Context applicationContext = context.getApplicationContext();
        ExecutorUtil.runOnMain(new androidx.browser.trusted.TrustedTaskRunnable(28, this, applicationContext));
    }

    public final void removeShortcut(Context context, String sheetGuid) {
        synchronized (this) {
            if (!shortcuts.remove(sheetGuid)) {
                return;
            }
            saveShortcuts();
        }
        refreshShortcuts(context);
    }

    public final void saveShortcuts() {
        JSONArray array = new JSONArray();
        Iterator<String> iterator = shortcuts.iterator();
        while (iterator.hasNext()) {
            String guid = iterator.next();
            array.put(guid);
        }
        Database.getInstance().setPreference(array.toString(), "pinned_sheet_shortcuts");
    }
}

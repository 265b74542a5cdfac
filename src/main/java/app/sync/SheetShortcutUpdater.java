/*
 * Rebuilds the app's dynamic launcher shortcuts from a list of sheet ids and refreshes pinned
 * open-sheet shortcuts that fall outside that set. run resolves the ids with
 * SheetShortcuts.buildShortcutList and removes not-found or protected ids from helper.shortcuts.
 * It then builds a capped list with an optional new-sheet entry first and publishes it only when
 * its signature differs from what the launcher shows. Pinned "open_sheet_" shortcuts outside the
 * published set are rebuilt as normal or locked entries and pushed with updateShortcuts.
 * helper.pendingGuid and helper.pendingName cache the last dynamic and pinned signatures, and
 * repeated matchesToken(userId) checks stop the work once the helper's token moves on.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.text.TextUtils;
import android.util.Log;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class SheetShortcutUpdater implements Runnable {

    public final SheetShortcuts helper;
    public final Context context;
    public final ShortcutManager shortcutManager;
    public final ArrayList items;
    /**
     * The token this run was started for, checked against the helper at each stage.
     */
    public final long userId;
    public final boolean includeOpenSheets;
    public final boolean tablet;
    /**
     * Caps the whole dynamic list, new-sheet entry included. A value of 0 or less publishes no
     * dynamic shortcuts, because the loop below breaks at once.
     */
    public final int maxShortcuts;

    public final HashSet excludedIds;

    public SheetShortcutUpdater(
            SheetShortcuts helper,
            Context context,
            ShortcutManager shortcutManager,
            ArrayList items,
            long userId,
            boolean includeOpenSheets,
            boolean tablet,
            int maxShortcuts,
            HashSet excludedIds) {
        this.helper = helper;
        this.context = context;
        this.shortcutManager = shortcutManager;
        this.items = items;
        this.userId = userId;
        this.includeOpenSheets = includeOpenSheets;
        this.tablet = tablet;
        this.maxShortcuts = maxShortcuts;
        this.excludedIds = excludedIds;
    }

    @Override
    public void run() {
        SheetShortcuts helper = this.helper;
        Context context = this.context;
        ShortcutManager shortcutManager = this.shortcutManager;
        ArrayList items = this.items;
        long userId = this.userId;
        boolean includeOpenSheets = this.includeOpenSheets;
        boolean tablet = this.tablet;
        int maxShortcuts = this.maxShortcuts;
        HashSet excludedIds = this.excludedIds;

        ArrayList builtList;
        // An empty id list skips resolution and yields an empty list.
        if (items.isEmpty()) {
            builtList = new ArrayList();
        } else {
            builtList = SheetShortcuts.buildShortcutList(items, excludedIds, true);
        }

        if (!helper.matchesToken(userId)) {
            return;
        }

        // Ids whose item was not found or sits under a protected ancestor are dropped from the
        // saved shortcut set.
        HashSet lockedIds = new HashSet();
        int size = builtList.size();
        for (int index = 0; index < size; ++index) {
            SheetItem item = (SheetItem) builtList.get(index);
            if (!item.found || item.protectedAncestor) {
                lockedIds.add(item.guid);
            }
        }

        // Under the helper's lock the token is compared directly, and saveShortcuts runs only if
        // removeAll actually changed the set.
        synchronized (helper) {
            if (userId == helper.token
                    && !lockedIds.isEmpty()
                    && helper.shortcuts.removeAll(lockedIds)) {
                helper.saveShortcuts();
            }
        }

        if (!helper.matchesToken(userId)) {
            return;
        }

        ArrayList shortcuts = new ArrayList();
        HashSet activeIds = new HashSet();

        // The new-sheet entry takes rank 0 and uses a separate id, extras and activity on tablets.
        if (maxShortcuts > 0) {
            String shortcutId = tablet ? "tablet_new_sheet" : "new_sheet";
            Intent intent;
            if (tablet) {
                intent = new Intent(context, wm_Tablet_MainActivity.class);
                intent.putExtra("tablet_shortcut_action", true);
                intent.putExtra("tablet_new_sheet", true);
            } else {
                intent = new Intent(context, wm_MainActivity.class);
                intent.putExtra("shortcut_action", true);
                intent.putExtra("new_sheet", true);
            }
            intent.setAction(Intent.ACTION_VIEW);
            if (tablet) {
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else {
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            String title = context.getString(R.string.new_sheet);
            // The title is passed to ellipsize with limits of 20 and 25 for the short and long
            // labels.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, shortcutId)
                    .setShortLabel(SheetShortcuts.ellipsize(20, title))
                    .setLongLabel(SheetShortcuts.ellipsize(25, title))
                    .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_new_sheet))
                    .setRank(0)
                    .setIntents(new Intent[] {intent})
                    .build();
            shortcuts.add(shortcut);
            activeIds.add(shortcut.getId());
        }

        if (includeOpenSheets) {
            size = builtList.size();
            for (int index = 0; index < size; ++index) {
                SheetItem item = (SheetItem) builtList.get(index);
                // The cap counts the new-sheet entry, so maxShortcuts 4 leaves room for three
                // sheets. Ranks follow list position, so the first sheet after the new-sheet entry
                // gets rank 1.
                if (shortcuts.size() >= maxShortcuts) {
                    break;
                }
                // Dynamic entries also need resolved, which the pinned refresh below does not
                // check.
                if (!item.found || item.protectedAncestor || !item.resolved) {
                    continue;
                }
                ShortcutInfo shortcut =
                        SheetShortcuts.createShortcutInfo(context, item, tablet, shortcuts.size());
                shortcuts.add(shortcut);
                activeIds.add(shortcut.getId());
            }
        }

        if (!helper.matchesToken(userId)) {
            return;
        }

        // synced starts from the cached pendingGuid and keeps that value only if reading the
        // launcher's dynamic shortcuts throws; otherwise the live comparison replaces it.
        String desiredGuid = SheetShortcuts.shortcutsSignature(shortcuts);
        boolean synced = desiredGuid.equals(helper.pendingGuid);
        try {
            synced =
                    desiredGuid.equals(
                            SheetShortcuts.shortcutsSignature(shortcutManager.getDynamicShortcuts()));
        } catch (RuntimeException e) {
            Log.w("wm_SheetShortcuts", "Unable to inspect existing launcher shortcuts", e);
        }
        if (synced) {
            helper.pendingGuid = desiredGuid;
        } else {
            try {
                // setDynamicShortcuts returns false when the launcher refuses the update.
                // pendingGuid and synced change only on success.
                if (shortcutManager.setDynamicShortcuts(shortcuts)) {
                    helper.pendingGuid = desiredGuid;
                    synced = true;
                } else {
                    Log.w("wm_SheetShortcuts", "Launcher rejected shortcut update (likely rate limited)");
                }
            } catch (RuntimeException e) {
                Log.w("wm_SheetShortcuts", "Unable to publish launcher shortcuts", e);
            }
        }

        if (!helper.matchesToken(userId)) {
            return;
        }

        // If publishing failed, activeIds is emptied, so every pinned open_sheet_ shortcut is
        // refreshed below, including ones meant for the dynamic list.
        if (!synced) {
            activeIds = new HashSet();
        }

        List<ShortcutInfo> pinned;
        try {
            // If pinned shortcuts cannot be read, the run stops and pendingName is left unchanged.
            pinned = shortcutManager.getPinnedShortcuts();
        } catch (RuntimeException e) {
            Log.w("wm_SheetShortcuts", "Unable to read pinned launcher shortcuts", e);
            return;
        }

        ArrayList pinnedGuids = new ArrayList();
        ArrayList pinnedInfos = new ArrayList();
        for (ShortcutInfo pinnedShortcut : pinned) {
            String id = pinnedShortcut.getId();
            // Only ids with the open_sheet_ prefix and a non-empty remainder count, so
            // "open_sheet_abc" yields guid "abc".
            if (id == null || activeIds.contains(id) || !id.startsWith("open_sheet_")) {
                continue;
            }
            String guid = id.substring("open_sheet_".length());
            if (TextUtils.isEmpty(guid)) {
                continue;
            }
            pinnedGuids.add(guid);
            pinnedInfos.add(pinnedShortcut);
        }

        // With no pinned candidates, the cached pinned signature is cleared.
        if (pinnedGuids.isEmpty()) {
            helper.pendingName = "";
            return;
        }

        ArrayList pinnedItems = SheetShortcuts.buildShortcutList(pinnedGuids, excludedIds, true);
        if (!helper.matchesToken(userId)) {
            return;
        }
        ArrayList shortcutsToPin = new ArrayList();

        // pinnedItems is read with the same index as pinnedInfos, so buildShortcutList must return
        // one item per guid, in input order.
        for (int index = 0; index < pinnedItems.size(); ++index) {
            SheetItem item = (SheetItem) pinnedItems.get(index);
            // Sheets that exist and are not protected get a normal shortcut at rank 0.
            if (item.found && !item.protectedAncestor) {
                shortcutsToPin.add(SheetShortcuts.createShortcutInfo(context, item, tablet, 0));
                continue;
            }

            // Otherwise the pinned shortcut keeps its id, rank, activity and labels but gets the
            // open-sheet icon and a fresh intent for its guid. longLabel actually holds the
            // existing short label and shortLabel the long one. Each goes back into its own slot:
            // an empty short label becomes the locked title, and an empty long label copies the
            // short one.
            ShortcutInfo pinnedShortcut = (ShortcutInfo) pinnedInfos.get(index);
            String guid = item.guid;
            CharSequence longLabel = pinnedShortcut.getShortLabel();
            if (TextUtils.isEmpty(longLabel)) {
                longLabel = context.getString(R.string.sheet_shortcut_locked_title);
            }

            CharSequence shortLabel = pinnedShortcut.getLongLabel();
            if (TextUtils.isEmpty(shortLabel)) {
                shortLabel = longLabel;
            }

            ShortcutInfo.Builder builder =
                    new ShortcutInfo.Builder(context, pinnedShortcut.getId())
                            .setShortLabel(longLabel)
                            .setLongLabel(shortLabel)
                            .setIcon(
                                    Icon.createWithResource(
                                            context, R.drawable.ic_shortcut_open_sheet))
                            .setRank(pinnedShortcut.getRank())
                            .setIntents(
                                    new Intent[] {SheetShortcuts.createIntent(context, guid, tablet)});
            if (pinnedShortcut.getActivity() != null) {
                builder.setActivity(pinnedShortcut.getActivity());
            }
            shortcutsToPin.add(builder.build());
        }

        // The list is empty here only if buildShortcutList returned no items; the cache is then
        // cleared as above.
        if (shortcutsToPin.isEmpty()) {
            helper.pendingName = "";
            return;
        }

        String desiredPinnedGuid = SheetShortcuts.shortcutsSignature(shortcutsToPin);
        // Skips the launcher call when this set matches the last successful pinned update.
        if (desiredPinnedGuid.equals(helper.pendingName)) {
            return;
        }

        try {
            // updateShortcuts returns false when the launcher refuses. pendingName is set only on
            // success, so the same set is tried again on a later run.
            if (shortcutManager.updateShortcuts(shortcutsToPin)) {
                helper.pendingName = desiredPinnedGuid;
            } else {
                Log.w("wm_SheetShortcuts", "Launcher rejected pinned shortcut update (likely rate limited)");
            }
        } catch (RuntimeException e) {
            Log.w("wm_SheetShortcuts", "Unable to refresh orphaned pinned launcher shortcuts", e);
        }
    }
}

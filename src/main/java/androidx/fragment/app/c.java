package androidx.fragment.app;

import android.text.TextUtils;

import androidx.browser.trusted.TrustedTaskRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.editor2.Sheet;
import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.SheetItem;
import app.sync.SheetShortcuts;
import app.ui.ActionRunnable;
import app.ui2.InviteFragment;

import co.renbevio.android.activities.settings.wm_InviteActivity;

/**
 * Runnable chosen by {@code f}: 3 and 9 show an invitation list, 4-6 build launcher-shortcut rows
 * on the shortcuts thread and hand them to the main thread, 7 applies downloaded sheet metadata.
 */
public final class c implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final boolean e;
    public final int f;

    public c(Object target, boolean flag, Object first, Object second, int id) {
        this.a = target;
        this.e = flag;
        this.b = first;
        this.c = second;
        this.d = null;
        this.f = id;
    }

    public c(Object target, Object first, Object second, boolean flag, Object listener, int id) {
        this.a = target;
        this.b = first;
        this.c = second;
        this.e = flag;
        this.d = listener;
        this.f = id;
    }

    @Override
    public final void run() {
        switch (this.f) {
            case 3: {
                // e is the success flag, c the received invitations.
                wm_InviteActivity activity = (wm_InviteActivity) this.a;
                ArrayList items = (ArrayList) this.c;
                if (this.e && items != null && activity.adapter != null) {
                    activity.invitees.clear();
                    activity.invitees.addAll(items);
                    activity.adapter.notifyDataSetChanged();
                }
                return;
            }
            case 9: {
                InviteFragment fragment = (InviteFragment) this.a;
                ArrayList items = (ArrayList) this.c;
                if (this.e && items != null && fragment.isAdded() && fragment.adapter != null) {
                    fragment.cards.clear();
                    fragment.cards.addAll(items);
                    fragment.adapter.notifyDataSetChanged();
                }
                return;
            }
            case 4:
            case 6: {
                // b holds the sheet guids, c the unlocked folder ids; the rows go to the screen
                // named by the ItemKey d.
                ArrayList items = SheetShortcuts.buildShortcutList((ArrayList) this.b, (HashSet) this.c, this.e);
                ExecutorUtil.execute("main", new TrustedTaskRunnable(29, this.d, items));
                return;
            }
            case 5: {
                // The sheet a launcher shortcut opens: its row and its stored copy go back to the
                // main screen, which opens it or reports it gone.
                String guid = (String) this.b;
                ArrayList guids = new ArrayList();
                if (!TextUtils.isEmpty(guid)) {
                    guids.add(guid);
                }
                ArrayList items = SheetShortcuts.buildShortcutList(guids, (HashSet) this.c, this.e);
                SheetItem item = items.isEmpty() ? null : (SheetItem) items.get(0);
                Sheet sheet = TextUtils.isEmpty(guid) ? null : Database.getInstance().loadSheet(guid);
                ExecutorUtil.execute("main", new ActionRunnable(sheet, this.d, item, 13));
                return;
            }
            default: {
                // 7: runs under the database lock. b are the server's sheets, c the deleted ones
                // (both already cleared of sheets whose local edits win); a[0] reports a change.
                // A sheet this device has no row for is stored as new; its body is fetched after.
                boolean[] changed = (boolean[]) this.a;
                boolean[] result = {false};
                Database database = Database.getInstance();
                for (Object article : (ArrayList) this.b) {
                    if (database.rawQuery("SELECT guid FROM sheets WHERE guid = ?", new String[]{(String) ((HashMap) article).get("local_id")}).isEmpty()) {
                        result[0] = database.applyRemoteSheet((HashMap) article);
                    } else {
                        new TrustedTaskRunnable(17, result, article).run();
                    }
                    changed[0] |= result[0];
                }
                for (Object deleted : (ArrayList) this.c) {
                    new TrustedTaskRunnable(18, result, ((HashMap) deleted).get("local_id")).run();
                    changed[0] |= result[0];
                }
                return;
            }
        }
    }
}

package androidx.transition;

import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.Date;
import java.util.HashMap;

import app.ai.CategoryStore;
import app.api.ApiClient;
import app.markdown.AttributedString;
import app.sync.CallbackResult;
import app.markdown.Sink;
import app.markdown.StyledNode;
import app.sync.Database;
import app.sync.DatabaseLock;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;
import app.sync.ResultCallback;
import app.sync.StateListener;
import app.sync.SyncScheduler;
import app.ui.AiLimitDialogTask;
import app.ui.TagSyncTask;

import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

/**
 * Callback chosen by {@code d} over three captured values. 1 answers the e-mail code check,
 * 2, 4 and 8 check a folder password once the lock password is fetched from the server, 3 and 7
 * start an AI run after "ai-status", 5 takes the answer to an AI task upload and 6 turns the
 * punctuation of one table cell into its typographic form.
 */
public final class a_2 implements StateListener, ResultCallback, Runnable, Sink {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int d;

    public a_2(Object target, Object first, Object second, int id) {
        this.a = target;
        this.b = first;
        this.c = second;
        this.d = id;
    }

    /** Id 1: result of "mail/verification" for the address b and the code c. */
    @Override
    public final void onStateChanged(int code, boolean success) {
        ExecutorUtil.execute("main", new TagSyncTask((wm_LoginEmailActivity) this.a, success, (String) this.b, (String) this.c, code));
    }

    /** Id 4: on the background worker, fetch the lock password before checking the folder. */
    @Override
    public final void run() {
        ApiClient.getInstance().syncLockPassword(this);
    }

    /**
     * Ids 2, 4 and 8: the lock password was fetched (or not); the folder b is checked against the
     * entered password c on the main thread either way.
     */
    @Override
    public final void onResult(boolean success) {
        String guid = (String) this.b;
        String password = (String) this.c;
        ExecutorUtil.execute("main", () -> {
            switch (this.d) {
                case 2:
                    ((wm_MainActivity) this.a).verifyFolderPassword(guid, password);
                    return;
                case 4:
                    ((wm_SheetsActivity) this.a).unlockFolderWithPassword(guid, password);
                    return;
                default:
                    ((wm_Tablet_MainActivity) this.a).unlockFolder(guid, password);
                    return;
            }
        });
    }

    /** Ids 3, 5 and 7: outcome of a request, at most one of the error flags set. */
    public final void d(boolean success, boolean unauthorized, boolean badRequest, boolean serverError, boolean networkError) {
        // "ai" and "ai-status" answer 400 when the account may not use AI, 200 when it may.
        if (success || badRequest) {
            CategoryStore.getInstance().setAiLimited(badRequest);
        }
        if (this.d == 5) {
            // AI task upload for the ai row b. Success waits for the answer (need_sync 1 from
            // now); an error counts towards the 5 tries. The scheduler's slot is freed either way.
            SyncScheduler scheduler = (SyncScheduler) this.a;
            String key = (String) this.b;
            Database database = Database.getInstance();
            DatabaseLock lock = database.lock;
            lock.lock();
            try {
                if (success) {
                    database.query("UPDATE ai SET need_sync = 1, timestamp = ? WHERE key = ?",
                            new String[]{String.valueOf(new Date().getTime()), key});
                } else if (unauthorized || badRequest || serverError || networkError) {
                    database.query("UPDATE ai SET need_sync = 2, err_count = err_count + 1 WHERE key = ?", new String[]{key});
                }
            } finally {
                lock.unlock();
            }
            scheduler.pendingCount--;
            return;
        }
        // 3 (phone muse screen) and 7 (tablet muse panel): b is the prompt, c the AI type. The run
        // starts when allowed; a refusal shows the limit dialog.
        ExecutorUtil.execute("main", new AiLimitDialogTask((KeyEvent.Callback) this.a, success || badRequest, success,
                (String) this.b, (String) this.c, this.d == 3 ? 0 : 2));
    }

    /**
     * Id 6: one run of the table cell c's parsed text b, visited from the end. As SheetTask does
     * for the editor text: straight quotes become typographic quotes or primes, "..." an
     * ellipsis, "--" a dash, and other ASCII marks their replacement from the map c.
     */
    @Override
    public final void emit(StyledNode node, CallbackResult result) {
        AttributedString parsed = (AttributedString) this.b;
        HashMap replacements = (HashMap) this.c;
        StringBuilder text = parsed.text;
        HashMap attributes = node.attributes;
        if ("1".equals(attributes.get("link")) || "1".equals(attributes.get("image")) || "1".equals(attributes.get("ai"))
                || "1".equals(attributes.get("ai_confirm")) || "1".equals(attributes.get("footnote"))) {
            return;
        }
        String type = (String) attributes.get("type");
        if (type != null && (type.endsWith("flag") || "url".equals(type) || "code".equals(type))) {
            return;
        }
        String digits = "0123456789";
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // Forward pass: quotes, one character for one, so indexes stay valid.
        boolean inDoubleQuote = false;
        boolean inSingleQuote = false;
        char previous = 0;
        for (int index = node.start; index < node.start + node.length; index++) {
            char current = text.charAt(index);
            char next = 0;
            for (int k = index + 1; k < text.length(); k++) {
                next = text.charAt(k);
                String typeAt = parsed.getTypeAt(k);
                if (typeAt == null || !typeAt.endsWith("flag")) {
                    break;
                }
            }
            if (current == '\u201c' && !inDoubleQuote) {
                previous = current;
                inDoubleQuote = true;
            } else if (current == '\u2018' && !inSingleQuote) {
                previous = current;
                inSingleQuote = true;
            } else if (current == '"') {
                if (inDoubleQuote) {
                    previous = '\u201d';
                    inDoubleQuote = false;
                } else if (digits.indexOf(previous) >= 0 && (letters.indexOf(next) < 0 || next > '\u024f')) {
                    previous = '\u2033';
                } else {
                    previous = '\u201c';
                    inDoubleQuote = true;
                }
                text.setCharAt(index, previous);
            } else if (current == '\'') {
                if (inSingleQuote) {
                    previous = '\u2019';
                    inSingleQuote = false;
                } else if (digits.indexOf(previous) >= 0 && (letters.indexOf(next) < 0 || next > '\u024f')) {
                    previous = '\u2032';
                } else if ((digits.indexOf(previous) < 0 && letters.indexOf(previous) < 0)
                        || (digits.indexOf(next) < 0 && letters.indexOf(next) < 0)) {
                    previous = '\u2018';
                    inSingleQuote = true;
                } else {
                    previous = '\u2019';
                }
                text.setCharAt(index, previous);
            } else {
                previous = current;
            }
        }
        // Backward pass: edits that change the length only touch what was already visited.
        char next = 0;
        char afterNext = 0;
        for (int index = node.start + node.length - 1; index >= node.start; index--) {
            char current = text.charAt(index);
            char before = 0;
            int k = index;
            while (k > 0) {
                k--;
                before = text.charAt(k);
                String typeAt = parsed.getTypeAt(k);
                if (typeAt == null || !typeAt.endsWith("flag") || DisplayUtils.isSpace(before)) {
                    break;
                }
            }
            boolean removed = false;
            if (current == '.') {
                if (next == '\u2026') {
                    text.deleteCharAt(index);
                    removed = true;
                } else if (next == '.' && afterNext == '.') {
                    text.replace(index, index + 3, "\u2026\u2026");
                    current = '\u2026';
                } else if (digits.indexOf(next) < 0 && digits.indexOf(before) < 0 && before != '.') {
                    text.setCharAt(index, '\u3002');
                    current = '\u3002';
                }
            } else if (current == '-') {
                if (next == '\u2014') {
                    text.deleteCharAt(index);
                    removed = true;
                } else if (next == '-') {
                    text.replace(index, index + 2, "\u2014\u2014");
                    current = '\u2014';
                }
            } else if (current < '\u0080'
                    && !(current == ':' && digits.indexOf(before) >= 0 && digits.indexOf(next) >= 0)
                    && !(current == ':' && (next == '-' || next == ')'))
                    && !(current == ')' && (before == '-' || before == ':'))
                    && !(current == '!' && digits.indexOf(before) >= 0)) {
                String replacement = (String) replacements.get(String.valueOf(current));
                if (replacement != null) {
                    text.replace(index, index + 1, replacement);
                    current = replacement.charAt(0);
                }
            }
            if (!removed) {
                afterNext = next;
                next = current;
            }
        }
    }
}

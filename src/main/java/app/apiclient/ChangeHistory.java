/*
 * Keeps an undo/redo history of text edits as a doubly linked list of HistoryNode entries.
 * recordChange creates a node for each edit and drops any redo nodes after head. moveHistory
 * writes a node's saved text into the editor for undo or redo, then stores the text it replaced in
 * the node, so the node can be replayed in the other direction. reset unlinks every node except
 * head. Because the editor is held through a WeakReference, every operation first checks whether
 * it is still there.
 */
package app.apiclient;

import java.lang.ref.WeakReference;

import app.editor.HistoryNode;
import app.editor.TextEditorOps;

/**
 * The editor's undo history: head is the current HistoryNode and holder a WeakReference to the
 * editor. (The Play-services queue code that shared this class is left out.)
 */
public final class ChangeHistory {
    /**
     * Set while moveHistory edits the text, so recordChange ignores the change callbacks those
     * edits trigger.
     */
    public boolean inProgress;
    public Object head;
    public Object holder;

    public ChangeHistory(TextEditorOps textPool) {
        head = null;
        inProgress = false;
        holder = new WeakReference<>(textPool);
        // The initial node covers the empty range 0..0 with no text and a selection of -1, -1.
        new HistoryNode(this, 0, 0, null, -1, -1, 0);
    }

    public ChangeHistory() {}

    /**
     * Unlinks head's immediate neighbour on each side, one at a time, clearing that neighbour's
     * links, until head is the only node left; head must not be null.
     */
    public void reset() {
        TextEditorOps pool = (TextEditorOps) ((WeakReference) holder).get();
        while (true) {
            HistoryNode node = (HistoryNode) head;
            HistoryNode previous = node.previous;
            if (previous == null) {
                break;
            }
            node.previous = previous.previous;
            previous.previous = null;
            previous.next = null;
        }
        while (true) {
            HistoryNode node = (HistoryNode) head;
            HistoryNode next = node.next;
            if (next == null) {
                break;
            }
            node.next = next.next;
            next.previous = null;
            next.next = null;
        }
        // If the editor has been collected, the clear2 call is skipped.
        if (pool != null) {
            pool.clear2();
        }
    }

    /**
     * Undo replays head itself and then moves head to head.previous; redo replays head.next and
     * makes it the new head. Returns false with nothing changed when undo has no previous node or
     * redo has no next node.
     */
    public boolean moveHistory(TextEditorOps pool, boolean isUndo) {
        HistoryNode home = null;
        if (isUndo) {
            HistoryNode node = (HistoryNode) head;
            if (node == null || node.previous == null) {
                return false;
            }
            home = node;
        } else {
            HistoryNode node = (HistoryNode) head;
            if (node == null) {
                return false;
            }
            home = node.next;
            if (home == null) {
                return false;
            }
        }
        inProgress = true;
        String s = home.text;
        int itemIndex = home.order;
        // Null text is treated as empty, so replaying it only removes the current range.
        if (s == null) {
            s = "";
        }
        // Captures the text now between home.order and home.flags before overwriting it, so the
        // node can restore it when replayed the other way.
        String temp = pool.textBetween(itemIndex, home.flags);
        if (temp == null) {
            temp = "";
        }
        boolean result = pool.replaceRange(itemIndex, home.flags, s);
        // On failure the links and head stay as they were, but the editor is still notified
        // through clear2.
        if (!result) {
            inProgress = false;
            pool.clear2();
            return false;
        }
        // The range end is recomputed from the inserted length: inserting "abc" at 5 sets flags to
        // 8 for the reverse replay.
        int newFlags = s.length() + itemIndex;
        home.flags = newFlags;
        if (!isUndo) {
            pool.deleteAt(newFlags, newFlags);
        } else {
            int diff0 = home.start;
            // Undo passes the node's saved start and end unless either is negative; redo and
            // negative saved positions pass the collapsed position newFlags twice.
            if (diff0 < 0 || home.end < 0) {
                pool.deleteAt(newFlags, newFlags);
            } else {
                pool.deleteAt(diff0, home.end);
            }
        }
        // Swaps in the text that was just replaced, so replaying this node in the opposite
        // direction restores it.
        home.text = temp;
        if (isUndo) {
            head = home.previous;
        } else {
            head = home;
        }
        pool.insertAt(itemIndex, home.flags);
        inProgress = false;
        pool.clear2();
        return true;
    }

    /**
     * Does nothing during moveHistory or once the editor is gone. Otherwise it discards the redo
     * nodes after head, saves the before characters at start as the node's text, and trims the
     * list.
     */
    public void recordChange(CharSequence source, int start, int before, int count, int selectionStart, int selectionEnd, int selectionMode) {
        if (inProgress) {
            return;
        }
        TextEditorOps pool = (TextEditorOps) ((WeakReference) holder).get();
        if (pool == null) {
            return;
        }
        while (true) {
            HistoryNode node = (HistoryNode) head;
            HistoryNode next = node.next;
            if (next == null) {
                break;
            }
            node.next = next.next;
            next.previous = null;
            next.next = null;
        }
        // For source "hello", start 1 and before 3, the saved text is "ell".
        String text = source.subSequence(start, start + before).toString();
        new HistoryNode(this, start, start + count, text, selectionStart, selectionEnd, selectionMode);
        // Walks back to the oldest node, which stays as a fixed anchor; nodes right after it are
        // removed first, so 1026 following nodes lose the two oldest of them.
        HistoryNode last = (HistoryNode) head;
        while (last != null) {
            HistoryNode previous = last.previous;
            if (previous == null) {
                break;
            }
            last = previous;
        }
        if (last != null) {
            HistoryNode next = last.next;
            int size = 0;
            while (next != null) {
                next = next.next;
                size++;
            }
            // keep at most 1024 entries after the oldest node
            while (size > 1024) {
                HistoryNode oldest = last.next;
                if (oldest == null) {
                    break;
                }
                last.next = oldest.next;
                HistoryNode afterNext = oldest.next;
                if (afterNext != null) {
                    afterNext.previous = last;
                }
                oldest.previous = null;
                oldest.next = null;
                size--;
            }
        }
        pool.clear2();
    }
}

/*
 * Entry in a doubly linked edit history. The constructor stamps the current wall-clock time, links
 * the node after history.head and makes it the new head, so creating a node also records it.
 */
package app.editor;

import app.apiclient.ChangeHistory;

import java.util.Date;

public final class HistoryNode {
    public final int order;
    /**
     * flags and text are the only mutable payload fields. Position, kind, order and time are fixed
     * at construction.
     */
    public int flags;
    public String text;
    public final long timestamp;
    public final int start;
    public final int end;
    public final int kind;
    public HistoryNode next;
    public HistoryNode previous;


    public HistoryNode(ChangeHistory history, int order, int flags, String text, int start, int end, int kind) {
        this.order = order;
        this.flags = flags;
        this.text = text;
        this.timestamp = new Date().getTime();
        this.start = start;
        this.end = end;
        this.kind = kind;
        this.next = null;
        // With no head, the node starts the chain with previous set to null. Otherwise, for
        // example, the old head's next becomes this node and this node's previous becomes the old
        // head.
        HistoryNode oldHead = (HistoryNode) history.head;
        if (oldHead != null) {
            oldHead.next = this;
            this.previous = oldHead;
        }
        else {
            this.previous = null;
        }
        // The head is replaced last, after both links are set.
        history.head = this;

    }

}

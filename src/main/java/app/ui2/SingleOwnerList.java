package app.ui2;

import app.editor2.Group;

import java.util.ArrayList;

/**
 * ArrayList subclass initialized with a single guid element.
 * Used in GroupFragment delete-confirmation dialog.
 */
public final class SingleOwnerList extends ArrayList<String> {
    private final GroupFragment owner;

    /**
     * Convenience wrapper: extracts the group's GUID and adds it.
     */
    public SingleOwnerList(GroupFragment outer, Group group) {
        this.owner = outer;
        add(group.getGuid());
    }
}

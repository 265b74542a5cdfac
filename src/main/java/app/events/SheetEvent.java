package app.events;

import java.util.HashMap;

/**
 * Change of the sheet list or of one sheet. data holds "guid" and, where the sheet was loaded,
 * "object" (the Sheet); for a list reload it holds the diff of the list, or null.
 */
public final class SheetEvent {
    public HashMap data;
    /** The sheet list was reloaded (data is the diff on a full reload). */
    public boolean sheetsReloaded;
    /** The sheet counts must be refreshed along with the reload. */
    public boolean countForced;
    /** The list was replaced and needs resorting. */
    public boolean changed;
    /** A sheet was edited and its abstract rebuilt. */
    public boolean layoutChanged;
    /** A sheet waiting in the store changed. */
    public boolean sheetChanged;
    /** The sheet open in the editor was reloaded. */
    public boolean currentSheetChanged;
    /** The content of a sheet was replaced by the synced one. */
    public boolean contentChanged;
    /** The list should switch to the group in data's "guid". */
    public boolean groupSelected;
    public boolean success;
}

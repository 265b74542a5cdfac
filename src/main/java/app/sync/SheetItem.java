package app.sync;

/**
 * A sheet as a launcher shortcut shows it: its folder, its label and the folder path above it,
 * and whether it can be opened. found: the sheet exists. missingParent: it lies in the trash.
 * resolved: every folder above it is known. topLevel: a folder above it is locked.
 * protectedAncestor: a locked folder above it is not opened for this shortcut, or the path could
 * not be resolved.
 */
public final class SheetItem {
    public final String guid;
    public final String groupGuid;
    public final String groupTitle;
    public final String title;
    public final String folderPath;
    public final boolean found;
    public final boolean missingParent;
    public final boolean resolved;
    public final boolean topLevel;
    public final boolean protectedAncestor;

    public SheetItem(String guid, String groupGuid, String groupTitle, String title, String folderPath, boolean found,
                     boolean missingParent, boolean resolved, boolean topLevel, boolean protectedAncestor) {
        this.guid = guid;
        this.groupGuid = groupGuid;
        this.groupTitle = groupTitle;
        this.title = title;
        this.folderPath = folderPath;
        this.found = found;
        this.missingParent = missingParent;
        this.resolved = resolved;
        this.topLevel = topLevel;
        this.protectedAncestor = protectedAncestor;
    }
}

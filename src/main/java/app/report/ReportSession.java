package app.report;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set of sheets and folders handed between steps: the guids of a trash-emptying request
 * (sheetGuids, groupGuids), or the sheets by guid and their folders by guid
 * (Database.loadSheetTree).
 */
public final class ReportSession {
    public final int kind;
    public final boolean done;
    public ArrayList sheetGuids;
    public ArrayList groupGuids;
    public HashMap sheets;
    public HashMap folders;

    public ReportSession(int kind, boolean done) {
        this.kind = kind;
        this.done = done;
    }

    public ReportSession(int kind, ArrayList sheetGuids, ArrayList groupGuids, boolean done) {
        this.kind = kind;
        this.sheetGuids = sheetGuids;
        this.groupGuids = groupGuids;
        this.done = done;
    }
}

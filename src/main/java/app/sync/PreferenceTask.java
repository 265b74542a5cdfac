/*
 * Runnable that writes to the Database singleton according to kind: 0 saves the whole params map,
 * and any other kind stores the "order_usn" value under "tag_order_usn".
 */
package app.sync;

import java.util.HashMap;

public final class PreferenceTask implements Runnable {
    public final int kind;
    public final HashMap params;

    public PreferenceTask(HashMap params, int kind) {
        this.kind = kind;
        this.params = params;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HashMap params = this.params;
                Database.getInstance().saveParams(params);
                return;

            default:
                Database db = Database.getInstance();
                String usn = (String) this.params.get("order_usn");

                int intUsn = 0;
                try {
                    intUsn = Integer.parseInt(usn);
                } catch (Exception e) {
                    // ignored
                }
                // A missing or non-numeric usn becomes 0 and negatives clamp to 0, so "-5" is
                // stored as "0".
                db.setValue(String.valueOf(Math.max(0, intUsn)), "tag_order_usn");
        }
    }
}

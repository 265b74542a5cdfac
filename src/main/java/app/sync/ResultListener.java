/*
 * Callback that receives success and dirty flags plus a list of ids.
 */
package app.sync;

import java.util.ArrayList;

public interface ResultListener {
    void onResult(boolean ok, boolean dirty, ArrayList ids);
}

/*
 * Callback that receives a keyed, untyped item list and a success flag.
 */
package app.sync;

import java.util.ArrayList;

public interface ListCallback {
    void onListResult(String key, ArrayList items, boolean success);
}

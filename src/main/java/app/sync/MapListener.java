/*
 * Callback that receives a success flag and a loaded HashMap.
 */
package app.sync;

import java.util.HashMap;

public interface MapListener {
    void onLoaded(boolean ok, HashMap map);
}

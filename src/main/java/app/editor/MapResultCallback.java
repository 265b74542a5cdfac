/*
 * Single-method callback that receives a result as a raw HashMap.
 */
package app.editor;

import java.util.HashMap;

public interface MapResultCallback {
    void accept(HashMap map);
}

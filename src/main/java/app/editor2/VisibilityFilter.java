/*
 * A Predicate whose test depends on kind. Kinds 0 and 1 match closed sheets. Kind 2 matches weak
 * Dialog references that are cleared or no longer showing, and any other kind does the same for
 * PopupWindow references.
 */
package app.editor2;

import android.app.Dialog;
import android.widget.PopupWindow;

import java.lang.ref.WeakReference;
import java.util.function.Predicate;

public final class VisibilityFilter implements Predicate {
    public final int kind;

    public VisibilityFilter(int kind) {
        this.kind = kind;
    }

    @Override
     public final boolean test(Object item) {
         switch (this.kind) {
             case 2:
                 WeakReference ref = (WeakReference) item;
                 Dialog dialog = (Dialog) ref.get();
                 // A garbage-collected referent counts as a match, just like a dismissed one.
                 return (dialog == null || !dialog.isShowing());
             default:
                 WeakReference ref2 = (WeakReference) item;
                 PopupWindow window = (PopupWindow) ref2.get();
                 return (window == null || !window.isShowing());
             case 1:
                 return ((Sheet) item).closed;
             case 0:
                 return ((Sheet) item).closed;
         }
     }
}

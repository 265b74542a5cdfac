package androidx.navigation.ui;

import app.editor2.ActionCallback;
import app.settings.adapters.AccountAdapter;
import app.settings.adapters.TextProvider;
import app.ui.SheetListFragment;

import co.renbevio.android.R;

/**
 * Holder chosen by {@code a}. 1 (wm_EditorActivity) and 4 (TabletEditorFragment) carry a picked
 * image file {@code d} for AttachmentCache.promptCompress, {@code b} telling whether it is a
 * temporary copy to delete. 3 labels the e-mail header of the account screen. 2 (the three-value
 * constructor) opens a sheet just created by SheetListFragment once the store has synced.
 */
public final class c implements TextProvider, ActionCallback {
    public final int a;
    public final boolean b;
    public final Object c;
    public final Object d;

    public c(int id, Object target, Object value, boolean flag) {
        this.a = id;
        this.c = target;
        this.d = value;
        this.b = flag;
    }

    public c(Object target, Object value, boolean flag) {
        this(2, target, value, flag);
    }

    /** Id 3: the bound address, or the plain section title when none is bound. */
    @Override
    public final String get() {
        AccountAdapter adapter = (AccountAdapter) this.c;
        return this.b ? (String) this.d : adapter.activity.getString(R.string.email);
    }

    /**
     * Id 2: d is the new sheet's guid, b whether it was created with content; an empty sheet
     * opens with the keyboard up.
     */
    @Override
    public final void onDone() {
        ((SheetListFragment) this.c).openEditor((String) this.d, !this.b);
    }
}

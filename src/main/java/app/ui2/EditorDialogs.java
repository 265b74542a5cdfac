package app.ui2;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.editor.ResultListener;
import app.sync.DisplayUtils;
import app.theme.ThemeManager;
import co.renbevio.android.editor.wm_FootnoteEditor;
import co.renbevio.android.editor.wm_ScrollView;

/**
 * Shows the text behind a count badge read-only in a bottom sheet. Links and images tapped in it
 * go to the listener, as in the editor that opened it.
 */
public final class EditorDialogs {

    public static Dialog show(Context context, String text, ResultListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        wm_ScrollView scrollView = new wm_ScrollView(context);
        scrollView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        int padding = DisplayUtils.dpToPx(16.0F, true);
        scrollView.setPadding(padding, padding, padding, padding);
        wm_FootnoteEditor editor = new wm_FootnoteEditor(context, null);
        editor.set_for_readonly(listener);
        scrollView.addView(editor, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(scrollView);
        // The text waits in the editor until it has a width, then loads.
        editor.set_readonly_footnote_text(text == null ? "" : text);
        dialog.show();
        return dialog;
    }
}

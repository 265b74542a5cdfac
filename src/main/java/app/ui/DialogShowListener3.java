/*
 * OnShowListener shared by three dialog kinds, chosen by mode and by the constructor that built
 * it. The first constructor always sets mode 1: it styles a colour picker dialog through
 * DialogUtils and gives the positive button a TagClickListener in place of the dialog's default
 * click handling. The other modes expect a wm_EditorActivity host (mode 0) or a
 * TabletEditorFragment host (any other value). They may focus the main editor, then apply the
 * theme button text colour to the view returned by a helper call that takes the theme, the
 * negative button and the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.theme.ThemeManager;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_FootnoteEditor;
import app.ui2.TabletEditorFragment;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {

  public final AlertDialog dialog;
  public final View view;
  /**
   * Typed Object because it holds a TagDialogFragment, a wm_EditorActivity or a
   * TabletEditorFragment depending on mode; a mismatch throws ClassCastException in onShow.
   */
  public final Object host;
  public final int mode;

  public DialogShowListener3(TagDialogFragment host, AlertDialog dialog, ColorPickerDialog view) {
    this.mode=1;
    this.host=host;
    this.dialog=dialog;
    this.view=view;
  }

  @Override
  public void onShow(DialogInterface dialogInterface) {
    switch (this.mode){
      case 0:{
        wm_EditorActivity activity = (wm_EditorActivity) this.host;
        // The keyboard is shown for the activity's main editor only when no footnote editor was
        // supplied.
        if ((wm_FootnoteEditor) this.view==null) {
          activity.show_keyboard(activity.editor);
        }
        Button justifyNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        com.tencent.mm.opensdk.modelbiz.a_2.p(ThemeManager.getInstance().theme, justifyNegative, dialog, -1).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
      case 1:{
        ColorPickerDialog l = (ColorPickerDialog) this.view;
        AlertDialog d=this.dialog;
        DialogUtils.styleDialog(d);
        d.getButton(AlertDialog.BUTTON_POSITIVE)
          .setOnClickListener(
            new TagClickListener((TagDialogFragment) this.host, l, d, 2));
        break;
      }
      default:{
        TabletEditorFragment ea = (TabletEditorFragment) this.host;
        if (((wm_FootnoteEditor) view)==null) {
          // The fragment focuses its main editor after a delay only when no footnote editor was
          // supplied.
          ea.focusViewDelayed(ea.editor);
        }
        Button justifyNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        com.tencent.mm.opensdk.modelbiz.a_2.p(ThemeManager.getInstance().theme, justifyNegative, dialog, -1).setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
        break;
      }
    }
  }

  public DialogShowListener3(Object host, wm_FootnoteEditor editor, AlertDialog dialog, int mode) {
    this.mode=mode;
    this.host=host;
    this.view=editor;
    this.dialog=dialog;
  }
}

/*
 * Confirms a reformat in the editor: on click it sets skipNextBackspace and then calls reformatAll
 * with the stored enabled flag. Kind 0 reads the editor from a wm_EditorActivity target, any other
 * kind from a TabletEditorFragment; the two paths are otherwise the same.
 */
package app.ui;

import android.content.DialogInterface;

import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_Editor;

import app.ui2.TabletEditorFragment;

public final class EditorConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final boolean enabled;
  
    public EditorConfirmListener(Object target, boolean enabled, int kind) {
      this.kind = kind;
      this.target = target;
      this.enabled = enabled;
    }
  
  private void onClickInternal(DialogInterface dialog, int which) {
    wm_Editor editor = ((wm_EditorActivity) target).editor;
    editor.skipNextBackspace = true;
    editor.reformatAll(enabled);
  }

  private void onClickInternal2(DialogInterface dialog, int which) {
      wm_Editor editor = ((TabletEditorFragment) target).editor;
      editor.skipNextBackspace = true;
      editor.reformatAll(enabled);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // A target of the wrong type for its kind throws ClassCastException on click.
    switch (kind) {
      case 0:
      this.onClickInternal(dialog, which);
      break;
      default:
      this.onClickInternal2(dialog, which);
      break;
    }
  }
  }

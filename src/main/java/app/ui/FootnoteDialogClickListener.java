/*
 * Handles a click on the link dialog: it reads three text fields and trims whitespace from each.
 * When the trimmed title is non-empty, it inserts a link through wm_FootnoteEditor.insertLink.
 * Mode 0 serves a wm_EditorActivity host and any other mode serves a TabletEditorFragment; the two
 * branches match step for step, except that the activity shows the keyboard where the fragment
 * calls focusViewDelayed. The target is tried in order: a supplied footnote editor, then a row and
 * column anchor in the host's main editor, then the main editor with a null anchor. An empty or
 * all-blank title makes the click do nothing.
 */
package app.ui;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.EditText;

import app.editor.FootnoteEditorRunnable;
import app.editor.RowColumnPair;
import app.ui2.TabletEditorFragment;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.editor.wm_FootnoteEditor;

public final class FootnoteDialogClickListener
  implements DialogInterface.OnClickListener {
  /**
   * Must be a wm_EditorActivity in mode 0 and a TabletEditorFragment otherwise, or the cast in
   * onClick throws.
   */
  public final Object host;
  public final int mode;
  public final EditText titleInput;
  public final EditText subtitleInput;
  public final EditText noteInput;
  public final wm_FootnoteEditor editor;
  /**
   * Row and column in the host's main editor; used only when no footnote editor is given and both
   * values are zero or greater.
   */
  public final RowColumnPair anchor;

  public FootnoteDialogClickListener(Object host, EditText titleInput,
                                     EditText subtitleInput,
                                     EditText noteInput,
                                     wm_FootnoteEditor editor,
                                     RowColumnPair anchor, int mode) {
    this.mode=mode;
    this.host=host;
    this.titleInput = titleInput;
    this.subtitleInput = subtitleInput;
    this.noteInput = noteInput;
    this.editor = editor;
    this.anchor = anchor;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (this.mode){
      case 0:{
        final wm_EditorActivity ea = (wm_EditorActivity) host;
        String linkTitle = titleInput.getText().toString();
        // Trims each field by Unicode code point, skipping leading and then trailing whitespace.
        // So a tab, space, "Title", space, newline sequence becomes "Title", and an all-whitespace
        // title becomes empty.
        int uStart = 0;
        int uEnd = linkTitle.length();
        while (uStart < uEnd) {
          final int uCp = linkTitle.codePointAt(uStart);
          if (!Character.isWhitespace(uCp)) break;
          uStart += Character.charCount(uCp);
        }
        while (uEnd > uStart) {
          final int uCp = Character.codePointBefore(linkTitle, uEnd);
          if (!Character.isWhitespace(uCp)) break;
          uEnd -= Character.charCount(uCp);
        }
        linkTitle = linkTitle.substring(uStart, uEnd);
        String uSubtitle = subtitleInput.getText().toString();
        int sStart = 0;
        int sEnd = uSubtitle.length();
        while (sStart < sEnd) {
          final int sCp = uSubtitle.codePointAt(sStart);
          if (!Character.isWhitespace(sCp)) break;
          sStart += Character.charCount(sCp);
        }
        while (sEnd > sStart) {
          final int sCp = Character.codePointBefore(uSubtitle, sEnd);
          if (!Character.isWhitespace(sCp)) break;
          sEnd -= Character.charCount(sCp);
        }
        uSubtitle = uSubtitle.substring(sStart, sEnd);
        String uNote = noteInput.getText().toString();
        int nStart = 0;
        int nEnd = uNote.length();
        while (nStart < nEnd) {
          final int nCp = uNote.codePointAt(nStart);
          if (!Character.isWhitespace(nCp)) break;
          nStart += Character.charCount(nCp);
        }
        while (nEnd > nStart) {
          final int nCp = Character.codePointBefore(uNote, nEnd);
          if (!Character.isWhitespace(nCp)) break;
          nEnd -= Character.charCount(nCp);
        }
        uNote = uNote.substring(nStart, nEnd);
        // Only the trimmed title gates the insertion; the subtitle and note may be empty strings.
        if (!TextUtils.isEmpty(linkTitle)) {
          if (editor != null) {
            final wm_FootnoteEditor ed = editor;
            // Removing the pending selectionTask first, and again before posting it below, leaves
            // at most one queued copy.
            final FootnoteEditorRunnable task = ed.selectionTask;
            ed.removeCallbacks(task);
            ed.selectionActive = true;
            // Opens a selection window ending 1000 ms from now on the uptime clock. The ends are
            // cleared to -1 so only values read back after insertLink count.
            ed.selectionDeadline =
              SystemClock.uptimeMillis() + 1000L;
            ed.selectionStart = -1;
            ed.selectionEnd = -1;
            ed.insertLink(linkTitle, uSubtitle, uNote, null);
            // Reads back the selection that insertLink left. If both ends are zero or more, the
            // task is posted again provided selectionActive is still set; if either end is
            // negative, selectionActive is cleared instead.
            ed.selectionStart = ed.get_selection_start();
            ed.selectionEnd = ed.get_selection_end();
            if (ed.selectionStart >= 0 && ed.selectionEnd >= 0) {
              if (ed.selectionActive) {
                ed.removeCallbacks(task);
                ed.post(task);
              }
            } else {
              ed.selectionActive = false;
            }
            // The keyboard goes to the footnote editor that received the link.
            ea.show_keyboard(ed);
          } else if (anchor != null && anchor.row >= 0 && anchor.column >= 0) {
            ea.editor.insertLink(linkTitle, uSubtitle, uNote, anchor);
          } else {
            // Fallback: the main editor takes focus before the insert with a null anchor, and the
            // keyboard is shown afterwards.
            ea.editor.requestFocus();
            ea.editor.insertLink(linkTitle, uSubtitle, uNote, null);
            ea.show_keyboard(ea.editor);
          }
        }
        break;
      }
      default:{
        // Same steps as mode 0 for a tablet fragment host; only the focusing call differs.
        TabletEditorFragment ea2 = (TabletEditorFragment) host;
        String linkTitle = titleInput.getText().toString();
        int uStart = 0;
        int uEnd = linkTitle.length();
        while (uStart < uEnd) {
          final int uCp = linkTitle.codePointAt(uStart);
          if (!Character.isWhitespace(uCp)) break;
          uStart += Character.charCount(uCp);
        }
        while (uEnd > uStart) {
          final int uCp = Character.codePointBefore(linkTitle, uEnd);
          if (!Character.isWhitespace(uCp)) break;
          uEnd -= Character.charCount(uCp);
        }
        linkTitle = linkTitle.substring(uStart, uEnd);
        String uSubtitle = subtitleInput.getText().toString();
        int sStart = 0;
        int sEnd = uSubtitle.length();
        while (sStart < sEnd) {
          final int sCp = uSubtitle.codePointAt(sStart);
          if (!Character.isWhitespace(sCp)) break;
          sStart += Character.charCount(sCp);
        }
        while (sEnd > sStart) {
          final int sCp = Character.codePointBefore(uSubtitle, sEnd);
          if (!Character.isWhitespace(sCp)) break;
          sEnd -= Character.charCount(sCp);
        }
        uSubtitle = uSubtitle.substring(sStart, sEnd);
        String uNote = noteInput.getText().toString();
        int nStart = 0;
        int nEnd = uNote.length();
        while (nStart < nEnd) {
          final int nCp = uNote.codePointAt(nStart);
          if (!Character.isWhitespace(nCp)) break;
          nStart += Character.charCount(nCp);
        }
        while (nEnd > nStart) {
          final int nCp = Character.codePointBefore(uNote, nEnd);
          if (!Character.isWhitespace(nCp)) break;
          nEnd -= Character.charCount(nCp);
        }
        uNote = uNote.substring(nStart, nEnd);
        if (!TextUtils.isEmpty(linkTitle)) {
          if (editor != null) {
            final wm_FootnoteEditor ed = editor;
            final FootnoteEditorRunnable task = ed.selectionTask;
            ed.removeCallbacks(task);
            ed.selectionActive = true;
            ed.selectionDeadline =
              SystemClock.uptimeMillis() + 1000L;
            ed.selectionStart = -1;
            ed.selectionEnd = -1;
            ed.insertLink(linkTitle, uSubtitle, uNote, null);
            ed.selectionStart = ed.get_selection_start();
            ed.selectionEnd = ed.get_selection_end();
            if (ed.selectionStart >= 0 && ed.selectionEnd >= 0) {
              if (ed.selectionActive) {
                ed.removeCallbacks(task);
                ed.post(task);
              }
            } else {
              ed.selectionActive = false;
            }
            // A delayed focus on the footnote editor replaces the activity's direct show_keyboard
            // call.
            ea2.focusViewDelayed(ed);
          } else if (anchor != null && anchor.row >= 0 && anchor.column >= 0) {
            ea2.editor.insertLink(linkTitle, uSubtitle, uNote, anchor);
          } else {
            ea2.editor.requestFocus();
            ea2.editor.insertLink(linkTitle, uSubtitle, uNote, null);
            ea2.focusViewDelayed(ea2.editor);
          }
        }
      }
    }
  }
}

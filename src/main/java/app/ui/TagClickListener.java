/*
 * Handles clicks in the tag sheet using three modes set at construction, with host, item and extra
 * cast differently per mode. Mode 0 handles a tag row: while managing, it toggles the tag's guid
 * in the sheet's selection and refreshes that row and the merge bar; otherwise it opens an
 * edit/delete chooser. Mode 1 applies the tag to or removes it from the sheet's sheetNames through
 * TagManager and refreshes the row. Any other mode checks the colour picker's value and, when
 * valid, stores it on the sheet and closes the dialog.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.editor2.Tag;
import app.editor2.TagManager;

import java.util.ArrayList;

public final class TagClickListener implements View.OnClickListener {

  public final int kind;

  public final Object host, item, extra;

  public TagClickListener(Object host, Object item, Object extra, int kind) {
    this.kind = kind;
    this.host = host;
    this.item = item;
    this.extra = extra;
  }

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        {
          // Tag row tapped: toggle selection while managing, otherwise offer edit/delete
          final TagListAdapter adapter = (TagListAdapter) host;
          final Tag tag = (Tag) item;
          final String guid = tag.guid;
          final TagViewHolder h = (TagViewHolder) extra;
          final TagDialogFragment sheet = adapter.sheet;
          if (sheet.manageEditing) {
            // A false result from add means the guid was already selected, so it is removed
            // instead; the one call both tests and inserts.
            if (!sheet.selectedGuids.add(guid)) sheet.selectedGuids.remove(guid);
            // The holder may be detached from the adapter, giving NO_POSITION; then no row is
            // refreshed, but the merge bar still updates.
            int position = h.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) adapter.notifyItemChanged(position);
            sheet.updateMergeBar();
          } else {
            final String[] items = {
              sheet.getString(R.string.edit), sheet.getString(R.string.tag_delete)
            };
            // The chooser lists the edit and delete entries in that order, and the
            // DialogActionListener built with mode 4 receives the sheet and tag to act on the
            // chosen entry.
            MaterialAlertDialogBuilder builder =
                DialogUtils.createBuilder(sheet.requireContext())
                    .setTitle(tag.title)
                    .setAdapter(
                        new ChoiceAdapter(sheet.requireContext(), R.layout.select_dialog_item_material, items),
                        new DialogActionListener(4, sheet, tag))
                    .setNegativeButton(R.string.cancel, null);
            DialogUtils.show(builder);
          }
          break;
        }
      case 1:
        {
          // Tag checkbox tapped: apply the tag to all sheets, or remove it when state is 2
          final TagListAdapter adapter = (TagListAdapter) host;
          final Tag tag = (Tag) item;
          final TagViewHolder h = (TagViewHolder) extra;
          TagManager tm = TagManager.getInstance();
          ArrayList selectedSheets = adapter.sheet.sheetNames;
          String guid = tag.guid;
          // Only the value 2 leads to removal; every other value returned, including 0 and 1,
          // applies the tag to all listed sheets.
          int state = tm.getSelectionState(guid, selectedSheets);
          if (state == 2) TagManager.getInstance().setTagOnSheets(guid, selectedSheets, false);
          else TagManager.getInstance().setTagOnSheets(guid, selectedSheets, true);
          int position = h.getBindingAdapterPosition();
          if (position != RecyclerView.NO_POSITION) adapter.notifyItemChanged(position);
          break;
        }
      default:
        {
          final TagDialogFragment sheet = (TagDialogFragment) host;
          final ColorPickerDialog picker = (ColorPickerDialog) item;
          final AlertDialog dialog = (AlertDialog) extra;
          EditText input = picker.colorInput;
          String color = picker.currentColor();
          // A null colour means the typed value was rejected: the error is shown on the input,
          // which takes focus, and the dialog stays open.
          if (color == null) {
            input.setError(picker.getContext().getString(R.string.tag_invalid_color));
            input.requestFocus();
          }
          if (color != null) {
            // The colour is stored before populateColors runs, and the dialog is dismissed only on
            // this valid path.
            sheet.editorColor = color;
            sheet.populateColors();
            dialog.dismiss();
          }
        }
    }
  }
}

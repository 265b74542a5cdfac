/*
 * Handles the positive button of a dialog over a history preview. Kind picks between writing the
 * previewed text back into the original sheet and saving it as a new sheet with the same title.
 * Both paths look up the sheet by the preview's guid, re-run the search with the previewed text,
 * notify listeners over the default EventBus and finish the activity.
 */
package app.ui2;

import android.content.DialogInterface;
import android.widget.Toast;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.sync.SyncScheduler;

import co.renbevio.android.R;

import java.util.HashMap;
import java.util.Objects;

import app.events.GroupEvent;
import app.events.SheetEvent;
import org.greenrobot.eventbus.EventBus;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final HistoryPreviewFragment host;
    // 0 = restore into the sheet, otherwise save as a new sheet
    public final int kind;

    public DeleteConfirmListener(HistoryPreviewFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    private void onClick0(DialogInterface dialogInterface, int action) {
        HistoryPreviewFragment window = this.host;
        SyncScheduler.getInstance().runSearch(window.sheetText);

        Sheet sheet = SheetStore.getInstance().findSheet(window.sheetGuid);
        // The sheet is changed only when it is found and pendingSync is set; otherwise the
        // activity still closes, with no event and no toast.
        if (sheet != null && sheet.pendingSync) {
            String text = window.sheetText;
            // A null sheetText throws NullPointerException here, after runSearch has already run.
            Objects.requireNonNull(text);
            sheet.editContent(0, text);

            EventBus bus = EventBus.getDefault();
            // The event's data map is created inline in the next statement, so event.data is set
            // before the object entry is added and the event is posted.
            SheetEvent event = new SheetEvent();
            (event.data = new HashMap<>()).put("guid", window.sheetGuid);
            event.data.put("object", sheet);
            event.contentChanged = true;
            bus.post(event);

            Toast.makeText(window.requireContext(), R.string.restore_to_sheet_done, Toast.LENGTH_LONG).show();
        }
        window.requireActivity().finish();
    }

    private void onClick1(DialogInterface dialogInterface) {
        HistoryPreviewFragment window = this.host;

        Sheet sheet = SheetStore.getInstance().findSheet(window.sheetGuid);
        if (sheet == null) {
            return;
        }

        // A null sheetText is saved as an empty string. The returned value is used as the new
        // sheet's guid; when it is null, nothing else runs and the activity stays open.
        String result = SheetStore.getInstance().saveSheetContent(sheet.title, window.sheetText == null ? "" : window.sheetText);
        if (result != null) {
            Sheet newSheet = SheetStore.getInstance().findSheet(result);
            if (newSheet != null) {
                Group group = GroupManager.getInstance().findItem(newSheet.title);
                if (group != null) {
                    String text = window.getString(R.string.restore_to_new_done);
                    Toast.makeText(window.requireContext(), String.format(text, group.getDisplayTitle()), Toast.LENGTH_LONG).show();
                }
            }

            SyncScheduler.getInstance().runSearch(window.sheetText);
            EventBus.getDefault().post(new GroupEvent(null));
            window.requireActivity().finish();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int action) {
        switch (this.kind) {
            case 0:
                onClick0(dialogInterface, action);
                break;
            default:
                onClick1(dialogInterface);
                break;
        }
    }
}

/*
 * Read-only preview of one sheet version on the history screen. setupViews reads the fragment
 * arguments and either loads the live sheet from the database or builds a Sheet from stored
 * history text, then gives it to the read-only editor. The editor reports back through
 * ResultListener: links open in a chooser, a single name opens an editor dialog held in the dialog
 * field, and a list of names starts the image preview screen. Any open dialog is dismissed with
 * the view; the editor is refreshed on start and detached from its bus on stop.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.apiclient.ModeTask;
import app.editor.ResultListener;
import app.editor2.Sheet;
import app.sync.Database;
import app.theme.ThemeManager;
import app.ui.DismissClearListener;
import app.ui.ScrollChangeListener;
import co.renbevio.android.R;
import co.renbevio.android.activities.wm_ImagePreviewActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

public class HistoryPreviewFragment extends BaseFragment implements ResultListener {
    public wm_Editor editor;
    public NestedScrollView scrollView;

    public TextView titleView;
    public ImageView moreButton;

    /**
     * The editor dialog currently open, if any; replaced on each onNameLoaded and dismissed in
     * onDestroyView.
     */
    public Dialog dialog;
    public String sheetGuid = null;

    public HistoryPreviewFragment() {
    }

    /**
     * Reset to null at the start of each setupViews; it stays null when no history guid is given.
     */
    public String sheetText = null;
    /**
     * Whether the more button is offered for a history version; defaults to true when the argument
     * is absent.
     */
    public boolean restoreAllowed = true;

    @Override
    public int getLayoutId() {
        return R.layout.wm_tablet_fragment_historypreview;
    }

    @Override
    public void initViews(View root) {
        editor = root.findViewById(R.id.edit_text);
        // Puts the editor in read-only mode with this fragment as the listener for the callbacks
        // below.
        editor.set_for_readonly(this);

        scrollView = root.findViewById(R.id.scroll_view);

        titleView = root.findViewById(R.id.title_view);

        scrollView.setOnScrollChangeListener(new ScrollChangeListener(3, this));

        ImageView backButton = root.findViewById(R.id.back_btn);
        // Back and more share ToolbarClickListener and are told apart by mode 0 and 1.
        backButton.setOnClickListener(new ToolbarClickListener(this, 0));
        moreButton = root.findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new ToolbarClickListener(this, 1));

    }

    @Override
    public void setupViews() {
        sheetText = null;
        Sheet sheet = null;
        Bundle args = getArguments();
        if (args != null) {
            String historyGuid = args.getString("guid");
            sheetGuid = args.getString("sheet_guid");
            boolean canBeRestored = args.getBoolean("can_be_restored");
            restoreAllowed = args.getBoolean("restore_allowed", true);

            if (!canBeRestored) {
                sheet = Database.getInstance().getSheet(sheetGuid);
                sheetText = sheet.getContent();
                titleView.setText(getString(R.string.current_version));
                moreButton.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(historyGuid)) {
                    sheetText = Database.getInstance().getHistoryContent(historyGuid, sheetGuid);

                    // Sheet built from the history text, with pendingSync set; missing history
                    // content is restored as an empty string.
                    sheet = new Sheet("history", "history", "", 0, 0, null, null, 0, false, false, false);
                    sheet.pendingSync = true;
                    sheet.restoreContent((sheetText == null) ? "" : sheetText);

                    String dateTitle = args.getString("date_title");
                    titleView.setText(dateTitle);
                    moreButton.setVisibility(restoreAllowed? View.VISIBLE : View.GONE);
                }
            }
            // Runs whenever arguments exist, including when neither branch produced a sheet.
            editor.setPage(sheet);
        }
    }

    @Override
    public void onDestroyView() {
        // Closes any dialog still open so it does not outlive the view, and clears the reference.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (editor != null)
            editor.refreshSheet();
    }

    @Override
    public void onStop() {
        // Detaches before super.onStop, while the fragment is still started.
        if (editor != null)
            editor.detachFromBus();
        super.onStop();
    }

    @Override
    public void applyTheme() {
        scrollView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
    }

    @Override
    public void onText(String text) {
        // Each callback returns early once the fragment is no longer added, because the context
        // and activity calls that follow require attachment.
        if (!isAdded()) return;

        String href = text;
        Uri uri = Uri.parse(href);
        if (TextUtils.isEmpty(uri.getScheme()) && href.contains("@")) {
            uri = Uri.parse("mailto:"+href);
        }
        String scheme = uri.getScheme();
        if (scheme == null) { scheme=""; }
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)) {
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(Intent.createChooser(in, null));
        }
    }

    @Override
    public final void onTriple(String href, String title, String text) {
        if (!isAdded()) return;

        DebugLog.show(requireContext(), href, title, text);
    }

    @Override
    public void onNameLoaded(String name) {

        if (!isAdded()) return;

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = EditorDialogs.show(requireContext(), name, this);

        dialog.setOnDismissListener(new DismissClearListener(1, this));

    }

    @Override
    public void onNamesLoaded(String name, ArrayList<String> names) {
        if (!isAdded()) return;

        Bundle bundle = new Bundle();
        bundle.putString("default_key", name);
        bundle.putStringArrayList("all_keys", names);
        ((wm_Tablet_MainActivity) requireActivity()).startScreenWithBundle((wm_Tablet_MainActivity) requireActivity(), wm_ImagePreviewActivity.class, bundle, 0);
    }

    public final ModeTask updateTask = new ModeTask(12, this);

}

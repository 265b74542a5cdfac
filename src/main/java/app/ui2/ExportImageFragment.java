/*
 * Dialog fragment that hosts an export preview. On creation it embeds an ExportPreviewFragment in
 * its container and passes on the sheet GUID list from its own arguments. It answers the preview
 * host callbacks by opening the subscription page or dismissing itself.
 */
package app.ui2;

import android.os.Bundle;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

public class ExportImageFragment extends BaseDialogFragment implements app.ui2.ExportPreviewHost {
    @Override
    public final void onPreviewShown() {
        // Callbacks can arrive after the fragment is detached, when requireActivity would throw.
        if (!isAdded()) return;
        if (requireActivity() instanceof wm_Tablet_MainActivity) {
            // The page asks for the watermark-free export, which needs a subscription.
            ((wm_Tablet_MainActivity) requireActivity()).openSubscribePage();
        }
    }

    @Override
    public final void onDismissRequested() {
        dismissDialog();
    }

    @Override
    public final int getBackgroundRes() {
        return R.drawable.wm_tablet_dialog_background;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_export_image;
    }

    @Override
    public final void onAfterCreate() {
        int id = R.id.export_fragment_container;
        // The tag check keeps a recreated dialog, whose child manager has already restored the
        // preview, from adding a second copy.
        if (getChildFragmentManager().findFragmentByTag("export_image_web") instanceof ExportPreviewFragment) {
            return;
        }
        Bundle args = getArguments();
        // Missing arguments give a null list, which is still put into the child's arguments under
        // the same key.
        ArrayList<String> guidList = args == null ? null : args.getStringArrayList("export_sheet_guids");
        ExportPreviewFragment preview = new ExportPreviewFragment();
        Bundle pargs = new Bundle();
        pargs.putStringArrayList("export_sheet_guids", guidList);
        preview.setArguments(pargs);
        getChildFragmentManager().beginTransaction().replace(id, preview, "export_image_web").commit();
    }
}

/*
 * Handles dialog buttons raised by the editor fragment, with the mode picking one action: open the
 * subscription page, open the app's system settings page, request camera permission, or close the
 * footnote editor.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
	public final int	mode;

	public final TabletEditorFragment	fragment;

	public PermissionDialogClickListener(TabletEditorFragment fragment, int mode) {
		this.mode = mode;
		this.fragment = fragment;
	}

	// -----------------------------------------------------------------

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0:
				// The isAdded check matters because requireActivity throws when the fragment is
				// detached.
				if (fragment.isAdded()) ((wm_Tablet_MainActivity) fragment.requireActivity()).openSubscribePage();
				break;
			case 1: // open the app's system settings
				fragment.startActivity(new Intent()
						.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
						.setData(Uri.parse("package:" + fragment.requireActivity().getPackageName())));
				break;
			case 2:
				fragment.cameraPermissionLauncher.launch("android.permission.CAMERA");
				break;
			default:
				fragment.closeFootnoteEditor(false, true);
				break;
		}
	}
}

/*
 * Hosts an export preview fragment and handles closing it. The activity creates the fragment only
 * when no fragment is already registered under the "export_image_web" tag. The GUID list from the
 * intent is copied into the fragment's arguments under the same "export_sheet_guids" key. The home
 * arrow stops the exporter's WebView and sends a dismiss request through the fragment or exporter
 * host. When the preview reports that it is shown, this activity opens the subscription screen.
 */
package co.renbevio.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import app.ui.BaseActivity;

import java.util.ArrayList;

import app.export.ImageExporter;

import app.ui2.ExportPreviewHost;
import app.ui2.ExportPreviewFragment;

/**
 * Host for the export image preview; passes the sheet GUIDs from the
 * launching intent on to the preview fragment.
 */
public class wm_ExportPreviewActivity extends BaseActivity
        implements ExportPreviewHost {

    /**
     * Set either from the fragment manager in initContent or from the fragment created in
     * onInitViews, and null until one of them has run.
     */
    public ExportPreviewFragment previewFragment;

    @Override
    public final String getTitleText() {
        return getString(R.string.export_image_title);
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_export_preview;
    }

    @Override
    public final void initContent(final Bundle savedInstanceState) {
        // Finds a fragment the manager already holds under this tag, such as after the activity is
        // recreated, so onInitViews does not add a second one.
        previewFragment = (ExportPreviewFragment)
                getSupportFragmentManager().findFragmentByTag("export_image_web");
    }

    @Override
    public final void onInitViews() {
        // A fragment was found by tag, so it keeps its own arguments and state, and nothing new is
        // added.
        if (previewFragment != null) {
            return;
        }
        final Bundle extras = getIntent().getExtras();
        // Without extras the fragment still gets the key, but its value is null.
        final ArrayList<String> sheetGuids = extras == null
                ? null
                : extras.getStringArrayList("export_sheet_guids");

        final ExportPreviewFragment fragment = new ExportPreviewFragment();
        final Bundle fragmentArgs = new Bundle();
        fragmentArgs.putStringArrayList("export_sheet_guids",
                sheetGuids);
        fragment.setArguments(fragmentArgs);
        this.previewFragment = fragment;

        // Replace clears anything else in the container, and the tag is the one initContent looks
        // up on the next creation.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.export_fragment_container, previewFragment,
                        "export_image_web")
                .commit();
    }

    /**
     * The home arrow cancels a running export and asks the host to dismiss;
     * without a preview fragment the activity simply finishes.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (previewFragment != null) {
                final ImageExporter exporter =
                        previewFragment.exporter;
                if (exporter != null) {
                    // Stop the in-flight export before dismissing.
                    try {
                        // The JavaScript guard only calls the cancel function if the loaded page
                        // defines it, so pages without it fail quietly.
                        if (exporter.webView != null) {
                            exporter.webView.evaluateJavascript(
                                    "window.renbevioCancelExport && window.renbevioCancelExport()",
                                    null);
                            exporter.webView.stopLoading();
                        }
                    } catch (Throwable ignored) {
                    }
                    // Any Throwable from the WebView calls is ignored, so the dismiss request
                    // below still runs.
                    final ExportPreviewHost host =
                            exporter.exportSource.findHost();
                    if (host != null) {
                        host.onDismissRequested();
                    }
                } else {
                    final ExportPreviewHost host =
                            previewFragment.findHost();
                    if (host != null) {
                        host.onDismissRequested();
                    }
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean isAccountScreen() {
        return false;
    }

    @Override
    public final void onPreviewShown() {
        // Request code 0 is passed to the launcher along with the subscription activity class.
        launchActivity(this, wm_SubscribeActivity.class, 0);
    }

    /** The preview asks to close: this screen holds nothing else. */
    @Override
    public final void onDismissRequested() {
        finish();
    }
}

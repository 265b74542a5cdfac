/*
 * Launch entry point that shows the splash screen and forwards to the tablet or phone main
 * activity, then finishes itself. ACTION_VIEW and ACTION_SEND intents that carry a URI are turned
 * into import extras, together with the read grant and clip data the target needs to open that
 * URI. onNewIntent repeats the same routing for intents delivered to a running instance.
 */
package co.renbevio.android.activities;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.core.state.b;
import androidx.core.splashscreen.SplashScreen;

import app.sync.DisplayUtils;
import app.sync.DownloadState;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

public class wm_LuancherActivity extends AppCompatActivity {
    public static final int NO_ANIMATION = 0;

    public final void routeIntent() {
        Intent intent = getIntent();
        // The target depends only on DisplayUtils.isTablet(); the import extras below are added to
        // it either way.
        Intent toIntent = DisplayUtils.isTablet() ? new Intent(this, wm_Tablet_MainActivity.class) : new Intent(this, wm_MainActivity.class);
        Uri sourceUri = null;
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            sourceUri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            // A failure reading EXTRA_STREAM is treated as no stream, and the intent data is tried
            // next.
            try {
                sourceUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } catch (Exception ignore) {
            }
            if (sourceUri == null) {
                sourceUri = intent.getData();
            }
        }
        // Clip data is only a fallback for view and send intents
        if (sourceUri == null && (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action))
                && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
            sourceUri = intent.getClipData().getItemAt(0).getUri();
        }
        if (sourceUri != null) {
            String type = intent.getType();
            Bundle importExtras = new Bundle();
            importExtras.putBoolean("import", true);
            importExtras.putString("type", type);
            importExtras.putString("uri", sourceUri.toString());
            toIntent.putExtras(importExtras);
            // Only the read-permission bit is copied from the incoming flags, so the target can
            // open the URI without inheriting other flags.
            toIntent.addFlags(intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.getClipData() != null) {
                toIntent.setClipData(intent.getClipData());
            } else {
                // Without incoming clip data, the URI is wrapped in a raw ClipData so the read
                // grant still travels with it.
                toIntent.setClipData(ClipData.newRawUri("import", sourceUri));
            }
            DownloadState.getInstance().restoreOnLaunch = false;
        }
        startActivity(toIntent);
        // Passing 0 for both animations disables the transition, so the hand-off is not visible.
        overridePendingTransition(NO_ANIMATION, NO_ANIMATION);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // AndroidX requires installSplashScreen before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wm_activity_luancher);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        splashScreen.setKeepOnScreenCondition(new b(10));
        routeIntent();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because getIntent, which routeIntent reads, would otherwise return
        // the intent that first launched the activity.
        setIntent(intent);
        routeIntent();
    }
}

/*
 * Shows the account's invitation cards in a horizontally snapping RecyclerView and shares a card
 * link, asking for storage write permission first on older Android releases. The layout is chosen
 * by orientation, initContent wires the list and the snap helper, and onInitViews copies the
 * account items into invitees before attaching the adapter. cardSharingHandle either stores the
 * link in pendingLink and launches the permission request, whose result goes to
 * InviteResultListener, or hands the link straight to a background task.
 */
package co.renbevio.android.activities.settings;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.trusted.TrustedTaskRunnable;
import androidx.constraintlayout.core.state.b;
import androidx.constraintlayout.helper.widget.a_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;

import app.ui.BaseActivity;

import app.settings.adapters.InviteCardAdapter;
import app.settings.adapters.GridPagerSnapHelper;
import app.settings.adapters.InviteResultListener;

import java.util.ArrayList;

import app.sync.UserAccount;
import app.sync.ExecutorUtil;

import app.api.ApiClient;

public class wm_InviteActivity extends BaseActivity {
    // Read by callers before launching this screen; it carries no data.
    public static final int requestCode = 0;


    public TextView titleText;
    public RecyclerView cardView;
    public ArrayList invitees;
    public InviteCardAdapter adapter;
    /**
     * Holds the link whose sharing waits for the permission answer; null when nothing is waiting.
     */
    public String pendingLink = null;

    /**
     * Registered in a field initializer so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new InviteResultListener(this));

    @Override
    public final void applyToolbarColors() {
        // When toolbar is null, no colors are applied.
        if (toolbar != null) {
            toolbar.setBackgroundColor(getColor(R.color.ui_invite_background_color));
            toolbar.setTitleTextColor(Color.WHITE);
        }
    }

    @Override
    public final String getTitleText() {
        return getString(R.string.invitation_title2);
    }

    @Override
    public final boolean isAccountScreen() {
        return true;
    }

    @Override
    public final int getLayoutId() {
        // Any orientation other than portrait, including undefined, falls through to the landscape
        // layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return R.layout.wm_activity_invite;
        } else {
            return R.layout.wm_activity_invite_landspace;
        }
    }

    @Override
    public final void initContent(Bundle savedInstanceState) {
        titleText = findViewById(R.id.title_text);

        cardView = findViewById(R.id.card_view);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        cardView.setLayoutManager(manager);

        GridPagerSnapHelper snapHelper = new GridPagerSnapHelper();
        snapHelper.attachToRecyclerView(cardView);
        // Snapping is switched on only after the helper has been attached to cardView.
        snapHelper.snapEnabled = true;
    }

    @Override
    public final void onInitViews() {
        // The tips code is fetched only while the account reports more items.
        if (UserAccount.getInstance().hasMoreItems)
            ApiClient.getInstance().fetchTipsCode(new b(21));

        ArrayList originalList = UserAccount.getInstance().getItems();
        invitees  = new ArrayList<>();
        // invitees is a new list, so adding to or removing from it leaves the list returned by
        // getItems unchanged.
        invitees.addAll(originalList);
        ExecutorUtil.execute("main", new a_2(18, this));

        adapter = new InviteCardAdapter(this);
        cardView.setAdapter(adapter);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void applySystemBarColors() {
        // Set the system bar colors
        getWindow().setNavigationBarColor(getColor(R.color.ui_invite_background_color));
        getWindow().setStatusBarColor(getColor(R.color.ui_invite_background_color));
        // This call replaces all system UI visibility flags with LAYOUT_STABLE alone, clearing any
        // flags set earlier.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public final void cardSharingHandle(String link) {
        // Below API level 30 the write-storage permission is checked first. From API level 30 on,
        // or once the permission is granted, the link goes straight to the background task with no
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // no permission yet: keep the link until the permission result arrives
            pendingLink = link;
            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            ExecutorUtil.execute(null, new TrustedTaskRunnable(11, this, link));
        }
    }
}

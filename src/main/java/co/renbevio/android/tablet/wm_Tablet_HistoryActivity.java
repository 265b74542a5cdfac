/*
 * Shows a sheet's version history in a centred panel sized by orientation. initViews sizes and
 * hides the container and posts a delayed task. setupContent reads the sheet guid and read-only
 * flag from the intent and adds or re-shows a HistoryFragment, and applyToolbarStyle tints the
 * container's background. The back key is consumed and runs animateExit instead of the default
 * handling.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.g_2;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.sync.UiHandler;

import app.mindmap.layout.ActionTask;

import app.ui2.BaseActivity;
import app.ui2.TopMarginUpdater;
import app.ui2.ActivityAnimListener;
import app.ui2.HistoryFragment;

import app.theme.ThemeManager;

public class wm_Tablet_HistoryActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public FragmentManager fragmentManager;
    public String sheetGuid;
    public boolean readOnly;
    public FrameLayout container;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_activity_history;
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        container = findViewById(R.id.container_layout);
        container.setVisibility(View.GONE);
        int container_height;
        int container_width;
        // Landscape takes 49% of the width by 77% of the height, and portrait 77% by 49%. A
        // 1600×2560 portrait screen gives 1232×1254 px, truncated by the int casts.
        if (isLandscape) {
            container_height = (int) (wm_Application.getScreenHeight() * 0.77);
            container_width = (int) (wm_Application.getScreenWidth() * 0.49);
        } else {
            container_height = (int) (wm_Application.getScreenHeight() * 0.49);
            container_width = (int) (wm_Application.getScreenWidth() * 0.77);
        }
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        containerParams.width = container_width;
        containerParams.height = container_height;
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);
        UiHandler.postDelayed(new ActionTask(10, this), 100L);
        findViewById(R.id.root_layout).setOnClickListener(new g_2(21, this));
    }

    @Override
    public final void setupContent() {
        // sheetGuid stays empty without extras, but becomes null when extras exist without the
        // history_sheet_guid key, since Bundle.getString returns null for a missing key.
        sheetGuid = "";
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            sheetGuid = intent.getString("history_sheet_guid");
            readOnly = intent.getBoolean("readonly", false);
        }
        fragmentManager = getSupportFragmentManager();
        // Looks the fragment up by the version_history tag, so one kept across activity recreation
        // is shown again rather than added twice. Only a newly created fragment gets the guid
        // argument and a back-stack entry.
        HistoryFragment fragment = (HistoryFragment) fragmentManager.findFragmentByTag(getString(R.string.version_history));
        if (fragment == null) {
            String finalSheetGuid = sheetGuid;
            fragment = new HistoryFragment();
            Bundle arguments = new Bundle();
            arguments.putString("sheet_guid", finalSheetGuid);
            fragment.setArguments(arguments);
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                    replace(R.id.content_layout, fragment, getString(R.string.version_history)).
                    addToBackStack(getString(R.string.version_history)).commit();
        } else {
            fragmentManager.beginTransaction().
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                    show(fragment).
                    commit();
        }
    }

    @Override
    public final void applyToolbarStyle() {
        super.applyToolbarStyle();
        // Depends on initViews having set container; the cast requires the layout background to be
        // a GradientDrawable.
        GradientDrawable bgDrawable = (GradientDrawable) container.getBackground();
        if (bgDrawable != null) {
            bgDrawable.setColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.panelBackgroundColor()));
        }
    }

    public final void animateExit() {
        // Runs an int from 0 to the screen height over 100 ms with ease-in-out, feeding
        // TopMarginUpdater code 0 and ActivityAnimListener code 1.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, wm_Application.getScreenHeight()).setDuration(100L);
        valueAnimator.addUpdateListener(new TopMarginUpdater(this, 0));
        valueAnimator.addListener(new ActivityAnimListener(this, 1));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(valueAnimator);
        animatorSet.start();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default handling does not run and leaving
        // goes through animateExit.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            animateExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

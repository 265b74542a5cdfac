/*
 * Hosts LockPasswordFragment alone in a centered panel sized from the screen. initViews hides and
 * sizes the container, then posts an ActionTask after 100 ms. setupContent adds a new fragment
 * marked from_main, or shows one that already exists. applyToolbarStyle recolors the panel, and
 * the Back key plays a 100 ms closing animation through the lock password updater and listener.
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
import app.ui2.LockPasswordAnimatorListener;
import app.ui2.LockPasswordFragment;
import app.ui2.LockPasswordTopMarginAnimatorUpdater;

import app.theme.ThemeManager;

public class wm_Tablet_SettingsLockPasswordActivity extends BaseActivity {

    public static final int initialMode = 0;

    public FrameLayout containerLayout;

    public FragmentManager fragmentManager;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_activity_lock_password;
    }

    @Override
    public final boolean isHistoryScreen() {
        return true;
    }

    @Override
    public final void setupContent() {
        fragmentManager = getSupportFragmentManager();
        // A fragment found by tag after recreation is reused, so the from_main argument is
        // attached only when a new fragment is built; saved arguments stay with a recreated
        // fragment.
        LockPasswordFragment lockPasswordFragment = (LockPasswordFragment) fragmentManager.findFragmentByTag(getString(R.string.set_lock_password));
        if (lockPasswordFragment == null) {
            lockPasswordFragment = new LockPasswordFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_main", true);
            lockPasswordFragment.setArguments(bundle);
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, lockPasswordFragment, getString(R.string.set_lock_password))
                    .addToBackStack(getString(R.string.set_lock_password))
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(lockPasswordFragment)
                    .commit();
        }
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        containerLayout = findViewById(R.id.container_layout);
        // Unlike the settings panel, the container starts GONE even after a restore, and the
        // ActionTask is posted every time.
        containerLayout.setVisibility(View.GONE);

        // The panel is sized as a fraction of the screen, depending on orientation
        final int containerWidth;
        final int containerHeight;
        if (isLandscape) {
            containerHeight = (int) (wm_Application.getScreenHeight() * 0.77);
            containerWidth = (int) (wm_Application.getScreenWidth() * 0.49);
        } else {
            containerHeight = (int) (wm_Application.getScreenHeight() * 0.49);
            // For example, on a 1600x2560 portrait screen the height is 2560*0.49 = 1254 and the
            // width is 1600*0.77 = 1232, both truncated by the cast.
            containerWidth = (int) (wm_Application.getScreenWidth() * 0.77);
        }


        // The cast needs FrameLayout params, and CENTER gravity places the panel in the middle of
        // its parent.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        layoutParams.width = containerWidth;
        layoutParams.height = containerHeight;
        layoutParams.gravity = Gravity.CENTER;
        containerLayout.setLayoutParams(layoutParams);

        UiHandler.postDelayed(new ActionTask(12, this), 100);

        findViewById(R.id.root_layout).setOnClickListener(new g_2(28, this));
    }

    @Override
    public final void applyToolbarStyle() {
        super.applyToolbarStyle();
        // Only the fill of the existing GradientDrawable changes, and a null background is left
        // alone.
        GradientDrawable gd = (GradientDrawable) containerLayout.getBackground();
        if (gd != null) {
            ColorStateList colorStateList = ColorStateList.valueOf(ThemeManager.getInstance().theme.panelBackgroundColor());
            gd.setColor(colorStateList);
        }
    }

    public final void animateClose() {
        // Animates from 0 to the screen height in 100 ms, feeding each value to
        // LockPasswordTopMarginAnimatorUpdater and lifecycle events to
        // LockPasswordAnimatorListener.
        ValueAnimator va = ValueAnimator.ofInt(0, wm_Application.getScreenHeight()).setDuration(100);
        va.addUpdateListener(new LockPasswordTopMarginAnimatorUpdater(this, 0));
        va.addListener(new LockPasswordAnimatorListener(this, 1));

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(va);
        set.start();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the close animation replaces the default handling; other keys go to
        // super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            animateClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

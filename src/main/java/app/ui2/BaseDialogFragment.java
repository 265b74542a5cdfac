/*
 * Base dialog fragment. Its final onCreateView inflates getLayoutId, optionally tints a background
 * drawable to the theme's dialog colour, then calls setupView, onLayoutReady and onAfterCreate in
 * that order. onStart sizes the dialog window as a fraction of the screen that depends on
 * orientation, and sets its animations. Fragments whose usesEventBus is true subscribe to the
 * default EventBus, and theme-change events rerun onLayoutReady. The lifecycle overrides are
 * final, so subclasses work through the overridable hooks.
 */
package app.ui2;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import app.events.StateEvent;
import app.theme.ThemeManager;
import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.util.Objects;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseDialogFragment extends DialogFragment {
    /**
     * By default only FormatSettingsFragment instances subscribe; registration, unregistration and
     * event use all depend on this check.
     */
    public boolean usesEventBus() {
        return this instanceof FormatSettingsFragment;
    }

    public final void dismissDialog() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    /**
     * Resolves the name as a drawable in the activity's package. An unknown name gives id 0, which
     * getDrawable rejects with an exception, so it ends in the group_icon_01 fallback like any
     * other failure.
     */
    public final Drawable loadDrawable(String drawableName) {
        try {
            int drawableId = getResources().getIdentifier(drawableName, "drawable",
                    requireActivity().getPackageName());
            return ContextCompat.getDrawable(requireActivity(), drawableId);
        } catch (Exception e) {
            return ContextCompat.getDrawable(requireActivity(), R.drawable.group_icon_01);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (usesEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final void finalize() {
        if (usesEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // A getBackgroundRes of 0, the default, keeps the window's own background; only a positive
        // id is tinted and installed.
        if (getDialog() != null && getBackgroundRes() > 0) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), getBackgroundRes(), null);
            if (drawable != null) {
                drawable.setTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                Window dialogWindow = this.getDialog().getWindow();
                // Throws when the dialog has no window instead of skipping the background.
                Objects.requireNonNull(dialogWindow);
                dialogWindow.setBackgroundDrawable(drawable);
            }
        }
        // setupView receives the inflated root before onLayoutReady, which runs again on every
        // theme change, and onAfterCreate runs last.
        setupView(root);
        onLayoutReady();
        onAfterCreate();
        return root;
    }

    @Override
    final public void onDestroy() {
        if (usesEventBus() && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
    @Subscribe
    public void onEvent(StateEvent event) {
        if (event.themeChanged)
            onLayoutReady();
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.height = (int)((double) wm_Application.getScreenHeight() * 0.77);
                    layoutParams.width = (int)((double) wm_Application.getScreenWidth() * 0.49);
                } else {
                    layoutParams.height = (int)((double) wm_Application.getScreenHeight() * 0.49);
                    layoutParams.width = (int)((double) wm_Application.getScreenWidth() * 0.77);
                }
                window.setAttributes((android.view.WindowManager.LayoutParams)layoutParams);
            }
        }
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.wm_tablet_fragment_dialog_animation);
        }
    }
    /**
     * Subclasses override this to name the layout inflated in onCreateView.
     */
    public int getLayoutId() {
        return 0;
    }
    /**
     * Optional background drawable id; 0 means none.
     */
    public int getBackgroundRes() {
        return 0;
    }

    public void setupView(View rootView) {}
    public void onAfterCreate() {}
    public void onLayoutReady() {}
    /**
     * The default dismissal only closes the dialog; overrides can add work before or instead of
     * it.
     */
    public void onDismissRequested() {
        this.dismissDialog();
    }
}

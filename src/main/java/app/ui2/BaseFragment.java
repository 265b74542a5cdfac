/*
 * Provides the base for the app's screens, with lifecycle methods that call overridable hooks in a
 * fixed order. onCreateView inflates the id from getLayoutId, then runs initViews, applyTheme and
 * setupViews. onCreate registers the fragment with the default EventBus so that a StateEvent with
 * themeChanged set runs applyTheme again, and onDestroy unregisters it. onStart and onStop keep
 * the shared stopped flag current, and each start calls onVisible. Helpers cover the keyboard, the
 * status bar height, drawable lookup by name, and routing dialogs through a hosting BaseActivity.
 */
package app.ui2;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.renbevio.android.R;

import app.editor2.VisibilityFilter;
import app.events.StateEvent;
import app.mindmap.layout.ActionTask;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseFragment extends Fragment {

    /**
     * Starts false, is set false in onStart just before onVisible, and is set true in onStop
     * before the superclass call.
     */
    public boolean stopped = false;

    /**
     * Does the same work as refreshData: both only call refreshUi.
     */
    public void reloadData() {
        refreshUi();
    }

    /**
     * Subclasses override this, because onCreateView inflates whatever id it returns.
     */
    public int getLayoutId() {
        return 0;
    }

    public final int getStatusBarHeight() {
        // This 24 dp value, in pixels, is used when the platform has no status_bar_height
        // dimension; getIdentifier returns 0 when no resource matches, which is why the check is >
        // 0.
        int defaultHeight = DisplayUtils.dpToPx(24.0F, true);
        int resourceId = requireActivity().getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return requireContext().getResources().getDimensionPixelSize(resourceId);
        }
        return defaultHeight;
    }

    public void initViews(View view) {
    }

    public void setupViews() {
    }

    public void onVisible() {
    }

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public void hideKeyboard() {
        // requireActivity throws when the fragment is not attached, so a detached fragment returns
        // here.
        if (!isAdded()) return;
        View focus = requireActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService("input_method");
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Focus is requested first, so the view already holds focus when the runnable runs 100 ms
     * later.
     */
    public void focusViewDelayed(View view) {
        view.requestFocus();
        view.postDelayed(new com.google.android.material.bottomappbar.ShowKeyboardRunnable(
                view, 3), 100L);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // onCreate is final, so subclasses cannot skip the bus registration; they customize
        // through the view hooks instead.
        super.onCreate(savedInstanceState);
        // j is called only when e returns false for this fragment. onDestroy undoes it with l under
        // the matching check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        // A clickable root consumes touches that its children leave unhandled, so they do not
        // reach views underneath.
        view.setClickable(true);
        // applyTheme runs after initViews has filled the subclass view fields and before
        // setupViews, so on first creation any fields that setupViews creates are still null here.
        applyTheme();
        setupViews();
        return view;
    }

    public void applyTheme() {
    }

    /**
     * With EventBus's default thread mode, this runs on the thread that posted the event.
     */
    @Subscribe
    public void onEvent(StateEvent event) {
        if (event.themeChanged) {
            applyTheme();
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public final void finalize() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        // This runs on every start, including returns to the foreground, not only the first time.
        onVisible();
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    public void refreshData() {
        refreshUi();
    }

    public void refreshUi() {
        // The work is posted to the executor named "main" rather than run inline.
        ExecutorUtil.execute2("main", new ActionTask(8, this));
    }

    public final Drawable loadDrawableByName(String resName) {
        try {
            // getIdentifier returns 0 for an unknown name, and getDrawable then throws; the catch
            // turns that into the default group icon.
            int resId = getResources().getIdentifier(resName, "drawable",
                    requireActivity().getPackageName());
            return ContextCompat.getDrawable(requireActivity(), resId);
        } catch (Exception e) {
            return ContextCompat.getDrawable(requireActivity(), R.drawable.group_icon_01);
        }
    }

    public final void registerListener(GroupPopupMenu popupMenu) {
        FragmentActivity parentActivity = getActivity();
        // This does nothing unless the host activity is a BaseActivity.
        if (parentActivity instanceof BaseActivity activity) {
            ArrayList dialogs = activity.pendingDialogs;
            // Entries matching the filter are pruned before the new menu is added, and the weak
            // reference does not keep the menu alive.
            dialogs.removeIf(new VisibilityFilter(3));
            dialogs.add(new WeakReference(popupMenu));
        }
    }

    public final void showDialog(Dialog dialog) {
        FragmentActivity parentActivity = getActivity();
        // A BaseActivity host receives the dialog as is, even when it is null; otherwise a
        // non-null dialog is shown directly.
        if (parentActivity instanceof BaseActivity activity) {
            activity.showDialog(dialog);
        } else if (dialog != null) {
            dialog.show();
        }
    }
}

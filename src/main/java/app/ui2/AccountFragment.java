/*
 * Account settings screen for the tablet layout. initViews binds a list backed by
 * AccountSettingsAdapter, plus a title, a progress bar, and back and more buttons; applyTheme
 * tints whichever of those views exist. Each ExportEvent is queued in pendingEvents: while the
 * fragment is not stopped, the list refreshes at once, otherwise the refresh waits for onVisible.
 * setupViews raises backupPaused on the shared SyncScheduler, and showEmailWarning is a static
 * helper that shows a themed confirmation dialog from the host activity.
 */
package app.ui2;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;

import app.events.ExportEvent;
import app.sync.SyncScheduler;
import app.theme.ThemeManager;
import app.ui.ScreenEnumUtil;

import java.util.ArrayList;
import java.util.Objects;
import org.greenrobot.eventbus.Subscribe;

public class AccountFragment extends BaseFragment {
    public final AccountSettingsAdapter adapter = new AccountSettingsAdapter(this);
    /**
     * Holds events received while the fragment is stopped; a non-empty list means the adapter
     * still owes one refresh.
     */
    public final ArrayList<ExportEvent> pendingEvents = new ArrayList<>();
    /**
     * AndroidX requires registerForActivityResult to run before the fragment is started, which a
     * field initialiser satisfies.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> imagePicker =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ImagePickerCallback(this));
    public ProgressBar progressBar;
    public TextView titleView;
    public ImageView backButton, moreButton;

    /**
     * Does nothing once the fragment is detached, where requireActivity would throw. The host
     * activity must be a wm_Tablet_SettingsActivity or the cast fails.
     */
    public static void showEmailWarning(AccountFragment view) {
        if (view.isAdded()) {
            wm_Tablet_SettingsActivity host = (wm_Tablet_SettingsActivity) view.requireActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(host, R.style.alert_dialog_theme);
            builder.setTitle(R.string.modify_email_password);
            builder.setMessage(R.string.modify_email_warn);
            builder.setPositiveButton(R.string.ok, new SettingsDialogClickListener(host, 1));
            builder.setNegativeButton(R.string.cancel, new DialogDismissListener(15));
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogButtonColorizer(dialog, 19));
            // The window background is set before show; requireNonNull throws if the dialog has no
            // window.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
            dialog.show();
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_tablet_fragment_account;
    }

    /**
     * The view fields stay null until this runs, which is why applyTheme checks each one.
     */
    @Override
    public final void initViews(View v) {
        progressBar = v.findViewById(R.id.loading_view);
        RecyclerView view = v.findViewById(R.id.account_view);
        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself.
        view.setHasFixedSize(true);
        view.setLayoutManager(new LinearLayoutManager(requireContext()));
        view.setAdapter(adapter);

        titleView = v.findViewById(R.id.title_view);

        backButton = v.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new NavigationClickListener(this, 0));

        moreButton = v.findViewById(R.id.more_btn);
        // Same listener class as the back button; the second argument selects which navigation it
        // performs.
        moreButton.setOnClickListener(new NavigationClickListener(this, 1));
    }

    @Override
    public final void setupViews() {
        // Opening the account screen makes the user info due; the flag is only set here.
        SyncScheduler.getInstance().backupPaused = true;
    }

    @Override
    public final void onVisible() {
        // The loop body runs at most once: three queued events give one full refresh, and an empty
        // queue gives none.
        for (ExportEvent event : pendingEvents) {
            adapter.notifyDataSetChanged();
            break;
        }
        pendingEvents.clear();
    }

    /**
     * Invoked by EventBus for each posted ExportEvent once this fragment is registered as a
     * subscriber.
     */
    @Subscribe
    public void onEvent(ExportEvent event) {
        pendingEvents.add(event);
        // stopped is inherited state; when it is set, the event stays queued for onVisible.
        if (!stopped) {
            for (ExportEvent e : pendingEvents) {
                adapter.notifyDataSetChanged();
                break;
            }
            pendingEvents.clear();
        }
    }

    @Override
    public final void applyTheme() {
        // Each view is tinted only if initViews has already assigned it.
        if (progressBar != null)
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));
        if (titleView != null) titleView.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
        if (backButton != null)
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, backButton);
        if (moreButton != null)
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, moreButton);
    }
}

/*
 * Shows the settings screens inside a centered floating panel sized from the screen dimensions.
 * initViews records whether a saved state exists, sizes the panel, and on a fresh start hides it
 * and posts a SettingsRunnable. setupContent either puts the fragments the FragmentManager
 * recreated back into fields, or pushes SettingsFragment and, when the intent asks for it,
 * ThemeFragment on top. applyToolbarStyle recolors the panel and every fragment held in a field.
 * The Back key runs a short closing animation. confirmSignOut checks the database for unsynced or
 * encrypted content and either warns in a dialog or proceeds at once.
 */
package co.renbevio.android.tablet;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.g_2;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import java.util.ArrayList;

import app.sync.Database;
import app.sync.ExecutorUtil;
import app.sync.UiHandler;


import app.theme.ThemeManager;

import app.ui2.AccountFragment;
import app.ui2.BaseActivity;
import app.ui2.DeleteFragment;
import app.ui2.DialogDismissListener;
import app.ui2.FontPickerFragment;
import app.ui2.InviteFragment;
import app.ui2.LockPasswordFragment;
import app.ui2.MoreFragment;
import app.ui2.PrivacySettingsFragment;
import app.ui2.SettingsDialogClickListener;
import app.ui2.SettingsDownloadFragment;
import app.ui2.SettingsFragment;
import app.ui2.SettingsRunnable;
import app.ui2.SettingsActivityAnimatorListener;
import app.ui2.SettingsTopMarginAnimatorUpdater;
import app.ui2.ShortcutsSheetFragment;
import app.ui2.ShowFragment;
import app.ui2.StorageFragment;
import app.ui2.StyleFragment;
import app.ui2.StylePreviewFragment;
import app.ui2.ThemeFragment;
import app.sync.DatabaseLock;

public class wm_Tablet_SettingsActivity extends BaseActivity {
    /**
     * Passed to SettingsRunnable when initViews runs without a saved state.
     */
    public static final int initialMode = 0;

    /**
     * Panel width in pixels, set in initViews; the height it is paired with is only a local there.
     */
    public int panelWidth;
    public RelativeLayout containerLayout;

    public FragmentManager fragmentManager;

    /**
     * Each fragment field stays null until setupContent finds it after a restore or showAppearance
     * creates it; applyToolbarStyle themes only the non-null ones.
     */
    public SettingsFragment settingsFragment;
    public AccountFragment listFragment;
    public PrivacySettingsFragment sheetsFragment;
    public ShortcutsSheetFragment tagsFragment;
    public InviteFragment themeFragment;
    public ThemeFragment appearanceFragment;
    public StyleFragment dataFragment;
    public StorageFragment syncFragment;
    public MoreFragment aboutFragment;
    public SettingsDownloadFragment aboutInfoFragment;
    public StylePreviewFragment accountFragment;
    public DeleteFragment passwordFragment;
    public ShowFragment backupFragment;
    public FontPickerFragment notificationFragment;
    public LockPasswordFragment lockPasswordFragment;

    /**
     * True when initViews received a saved state Bundle; setupContent reads it, so initViews must
     * run first or the value stays false and fresh fragments are built.
     */
    public boolean restoredState;

    @Override
    public final int getLayoutResId() {
        return R.layout.wm_tablet_activity_settings;
    }

    @Override
    public final boolean isHistoryScreen() {
        return true;
    }

    @Override
    public final void setupContent() {
        fragmentManager = getSupportFragmentManager();
        // After a restore the fragments are matched back into fields by type instead of being
        // added again; if the list is empty despite a restore, the else branch rebuilds the stack.
        if (restoredState && !fragmentManager.getFragments().isEmpty()) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                // The chain stops at the first type that matches, so a fragment matching several
                // classes fills only the earliest field, and with two fragments of one type the
                // later one in the list wins.
                if (fragment instanceof SettingsFragment) {
                    settingsFragment = (SettingsFragment) fragment;
                } else if (fragment instanceof StorageFragment) {
                    syncFragment = (StorageFragment) fragment;
                } else if (fragment instanceof AccountFragment) {
                    listFragment = (AccountFragment) fragment;
                } else if (fragment instanceof MoreFragment) {
                    aboutFragment = (MoreFragment) fragment;
                } else if (fragment instanceof DeleteFragment) {
                    passwordFragment = (DeleteFragment) fragment;
                } else if (fragment instanceof StyleFragment) {
                    dataFragment = (StyleFragment) fragment;
                } else if (fragment instanceof StylePreviewFragment) {
                    accountFragment = (StylePreviewFragment) fragment;
                } else if (fragment instanceof ShowFragment) {
                    backupFragment = (ShowFragment) fragment;
                } else if (fragment instanceof FontPickerFragment) {
                    notificationFragment = (FontPickerFragment) fragment;
                } else if (fragment instanceof InviteFragment) {
                    themeFragment = (InviteFragment) fragment;
                } else if (fragment instanceof PrivacySettingsFragment) {
                    sheetsFragment = (PrivacySettingsFragment) fragment;
                } else if (fragment instanceof ShortcutsSheetFragment) {
                    tagsFragment = (ShortcutsSheetFragment) fragment;
                } else if (fragment instanceof LockPasswordFragment) {
                    lockPasswordFragment = (LockPasswordFragment) fragment;
                } else if (fragment instanceof ThemeFragment) {
                    appearanceFragment = (ThemeFragment) fragment;
                } else if (fragment instanceof SettingsDownloadFragment) {
                    aboutInfoFragment = (SettingsDownloadFragment) fragment;
                }
            }
        } else {
            boolean showAppearance = false;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The flag is false when the extra is absent or the intent carries no extras.
                showAppearance = bundle.getBoolean("open_theme", false);
            }

            // Looking up by tag avoids adding a second SettingsFragment; the same string is used
            // as the back stack entry name.
            settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(getString(R.string.settings));
            if (settingsFragment == null) {
                settingsFragment = new SettingsFragment();
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.content_layout, settingsFragment, getString(R.string.settings))
                        .addToBackStack(getString(R.string.settings))
                        .commit();
            } else {
                fragmentManager.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .show(settingsFragment)
                        .commit();
            }

            // Committed after the settings transaction, so the appearance entry is queued above
            // settings on the back stack.
            if (showAppearance) {
                showAppearance();
            }
        }
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        restoredState = savedInstanceState != null;

        containerLayout = findViewById(R.id.container_layout);

        // The panel is sized as a fraction of the screen, depending on orientation
        final int containerHeight;
        if (isLandscape) {
            // In landscape the two factors swap. For example, on a 2560x1600 screen the height is
            // 1600*0.77 = 1232 and the width is 2560*0.49 = 1254.4, truncated to 1254 by the cast.
            containerHeight = (int) (wm_Application.getScreenHeight() * 0.77);
            panelWidth = (int) (wm_Application.getScreenWidth() * 0.49);
        } else {
            containerHeight = (int) (wm_Application.getScreenHeight() * 0.49);
            panelWidth = (int) (wm_Application.getScreenWidth() * 0.77);
        }


        // The cast needs the container's params to be FrameLayout.LayoutParams; Gravity.CENTER
        // then centers the panel in its parent.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        layoutParams.width = panelWidth;
        layoutParams.height = containerHeight;
        layoutParams.gravity = Gravity.CENTER;
        containerLayout.setLayoutParams(layoutParams);

        // After a restore the panel is shown at once; on a fresh start it stays GONE and the
        // runnable posted 100 ms later with initialMode takes over.
        if (restoredState) {
            containerLayout.setVisibility(View.VISIBLE);
        } else {
            containerLayout.setVisibility(View.GONE);

            UiHandler.postDelayed(new SettingsRunnable(this, initialMode), 100);
        }

        findViewById(R.id.root_layout).setOnClickListener(new g_2(22, this));
    }

    @Override
    public final void applyToolbarStyle() {
        super.applyToolbarStyle();
        // Only the fill color of the existing GradientDrawable is replaced, so any shape set in
        // the layout stays; a null background is skipped.
        GradientDrawable gd = (GradientDrawable) containerLayout.getBackground();
        if (gd != null) {
            ColorStateList colorStateList = ColorStateList.valueOf(ThemeManager.getInstance().theme.panelBackgroundColor());
            gd.setColor(colorStateList);
        }

        // Null checks are needed because only the fragments restored or created so far are
        // assigned to fields.
        if (settingsFragment != null) {
            settingsFragment.applyTheme();
        }
        if (syncFragment != null) {
            syncFragment.applyTheme();
        }
        if (listFragment != null) {
            listFragment.applyTheme();
        }
        if (aboutFragment != null) {
            aboutFragment.applyTheme();
        }
        if (passwordFragment != null) {
            passwordFragment.applyTheme();
        }
        if (dataFragment != null) {
            dataFragment.applyTheme();
        }
        if (accountFragment != null) {
            accountFragment.applyTheme();
        }
        if (backupFragment != null) {
            backupFragment.applyTheme();
        }
        if (notificationFragment != null) {
            notificationFragment.applyTheme();
        }
        if (themeFragment != null) {
            themeFragment.applyTheme();
        }
        if (sheetsFragment != null) {
            sheetsFragment.applyTheme();
        }
        if (tagsFragment != null) {
            tagsFragment.applyTheme();
        }
        if (lockPasswordFragment != null) {
            lockPasswordFragment.applyTheme();
        }
        if (appearanceFragment != null) {
            appearanceFragment.applyTheme();
        }
        if (aboutInfoFragment != null) {
            aboutInfoFragment.applyTheme();
        }
    }

    public final void animateClose() {
        // Animates an int from 0 to the screen height over 100 ms; each value goes to
        // SettingsTopMarginAnimatorUpdater, and start and end events go to
        // SettingsActivityAnimatorListener.
        ValueAnimator va = ValueAnimator.ofInt(0, wm_Application.getScreenHeight()).setDuration(100);
        va.addUpdateListener(new SettingsTopMarginAnimatorUpdater(this, 0));
        va.addListener(new SettingsActivityAnimatorListener(this, 1));

        AnimatorSet set = new AnimatorSet();
        // The set holds a single animator, and the interpolator set here is applied to it, easing
        // both ends of the motion.
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(va);
        set.start();
    }

    public final void showAppearance() {
        // Reuses an existing ThemeFragment by tag; a new one slides in with the custom animations
        // and is pushed so Back returns to the previous screen.
        appearanceFragment = (ThemeFragment) fragmentManager.findFragmentByTag(getString(R.string.appearance));
        if (appearanceFragment == null) {
            appearanceFragment = new ThemeFragment();
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout)
                    .replace(R.id.content_layout, appearanceFragment, getString(R.string.appearance))
                    .addToBackStack(getString(R.string.appearance))
                    .commit();
        } else {
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .show(appearanceFragment)
                    .commit();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK acts: code 500 leads to the sign-out check, and 600 refreshes
        // listFragment's adapter if that fragment is attached; every other result reaches only
        // super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 500) {
                confirmSignOut();
            } else if (requestCode == 600) {
                if (listFragment != null) {
                    listFragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and the close animation runs instead; any other key goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            animateClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void confirmSignOut() {
        // Four checks are combined: encrypted sheets, sheets whose content awaits sync, sheets
        // flagged need_sync = 3, and pending tag or sheet-tag rows. Any one of them triggers the
        // warning.
        ArrayList encryptedSheets = Database.getInstance().getEncryptedSheets();

        Database contentDatabase = Database.getInstance();
        DatabaseLock contentLock = contentDatabase.lock;
        // The database lock is held only for the query, and it is released before the next step.
        contentLock.acquire();
        // Counts sheets whose need_sync_content is 1 or 4; only the row count is used.
        ArrayList sheets = contentDatabase.query("SELECT guid, version_content, content, update_time FROM sheets where need_sync_content = 1 or (need_sync_content = 4)",
                null);
        contentLock.release();
        int sheetNeedSyncCount = sheets.size();

        Database sheetDatabase = Database.getInstance();
        DatabaseLock sheetLock = sheetDatabase.lock;
        sheetLock.acquire();
        ArrayList needSyncSheets = sheetDatabase.query("SELECT id FROM sheets where need_sync = 3", null);
        sheetLock.release();
        boolean sheetNeedSync = false;
        // Only emptiness matters here; the returned ids are not read.
        if (!needSyncSheets.isEmpty()) {
            sheetNeedSync = true;
        }

        Database tagDatabase = Database.getInstance();
        // limit 1 lets each exists stop at the first pending row, and the sheet_tags query runs
        // only when no tags row is pending.
        boolean hasAssociationNeedSync = tagDatabase.exists("SELECT id FROM tags where need_sync <> 0 limit 1")
                || tagDatabase.exists("SELECT id FROM sheet_tags where need_sync <> 0 limit 1");

        // A null encryptedSheets list counts as none.
        if ((encryptedSheets != null && !encryptedSheets.isEmpty()) ||
                (sheetNeedSyncCount > 0) ||
                sheetNeedSync ||
                hasAssociationNeedSync) {

            // The early return means SettingsRunnable with 1 runs here only when nothing is
            // pending; otherwise the positive button's SettingsDialogClickListener handles the
            // choice.
            AlertDialog.Builder bilder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            bilder.setMessage(R.string.exit_account_warn);
            bilder.setPositiveButton(R.string.signout, new SettingsDialogClickListener(this, 0));
            bilder.setNegativeButton(R.string.cancel, new DialogDismissListener(14));
            bilder.show();
            return;
        }

        // With nothing pending, no dialog is shown and the runnable is handed straight to
        // ExecutorUtil.runOnMain.
        ExecutorUtil.runOnMain(new SettingsRunnable(this, 1));
    }

}

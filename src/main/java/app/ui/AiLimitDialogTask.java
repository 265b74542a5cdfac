/*
 * Delivers the outcome of an AI request to the object held in target, picking the branch by mode.
 * In mode 0, and in any mode other than 0 or 1, it first hides the progress bar. It then passes
 * both strings on when limited and allowed are both true, or builds a subscribe dialog with a
 * themed background when only limited is true; when limited is false nothing else happens. Mode 1
 * ends the login indicator on a WeChatLoginManager, then either queues the result on the main
 * executor or reports through notifyAuthStart. A constructor sets the fields and run only reads
 * them.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.sync.AuthNotifierBase;
import app.sync.ExecutorUtil;
import app.sync.UserAccount;
import app.sync.WeChatLoginManager;
import app.theme.ThemeManager;
import app.ui2.BaseActivity;
import app.ui2.DialogButtonColorizer;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.wm_Application;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.Reference;
import java.util.Objects;

/**
 * Handles the result of an AI request: shows the result when it is allowed,
 * or the "limit reached" subscribe dialog otherwise.
 *
 * Modes:
 *   0 — wm_MuseActivity
 *   1 — WeChatLoginManager: forwards the result to the main thread
 *       while a listener is still attached
 *   2 — wm_Tablet_EditorMuseView
 */
public final class AiLimitDialogTask implements Runnable {

    /**
     * Mode 1 is set by the WeChatLoginManager constructor; the other constructor accepts any
     * value. Every value other than 0 and 1 casts target to wm_Tablet_EditorMuseView and throws
     * ClassCastException if target is another type.
     */
    public final int mode;
    public final Object target;
    /**
     * In modes 0 and 2, limited gates all output and allowed then chooses between the two outputs:
     * true and true shows the result, true and false shows the dialog, and false shows nothing.
     */
    public final boolean limited;
    public final boolean allowed;
    public final String primaryText;
    public final String secondaryText;

    /**
     * The booleans arrive as limited and then allowed, and mode comes last; target must be the
     * type that the chosen mode casts to.
     */
    public AiLimitDialogTask(final KeyEvent.Callback callback, final boolean b, final boolean b2, final String s3, final String s4, final int mode) {
        this.mode = mode;
        this.target = callback;
        this.limited = b;
        this.allowed = b2;
        this.primaryText = s3;
        this.secondaryText = s4;
    }

    @Override
    public final void run() {
        switch (this.mode) {

            case 0: {
                wm_MuseActivity activity = (wm_MuseActivity) this.target;
                activity.progressBar.setVisibility(View.GONE);
                boolean b = limited;
                // Example: limited true with allowed false skips shareContent and falls through to
                // the dialog branch below.
                if (b && allowed) {
                    activity.shareContent(this.primaryText, secondaryText);
                }
                else if (b) {
                    // Subscribed users get the ai_limited_member text and everyone else gets
                    // ai_limited; both versions still offer the subscribe button.
                    String msg = UserAccount.getInstance().isSubscribed() ? wm_Application.getStringResource(R.string.ai_limited_member)
                            : wm_Application.getStringResource(R.string.ai_limited);
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, R.style.material_dialog);
                    builder.setMessage(msg);
                    builder.setPositiveButton(activity.getString(R.string.sub_now), new DialogClickListener3(2, activity));
                    // The negative button needs no listener, because AlertDialog dismisses itself
                    // after any button click.
                    builder.setNegativeButton(activity.getString(R.string.sub_not_now), null);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogShowListener(alertDialog, 14));
                    Window alertDialogWindow = alertDialog.getWindow();
                    // Throws NullPointerException before show when the dialog has no window,
                    // rather than failing inside setBackgroundDrawable.
                    Objects.requireNonNull(alertDialogWindow);
                    // The color is read from the current theme when the dialog is built and fixed
                    // in the ColorDrawable, so a later theme change does not recolor a dialog that
                    // is already open.
                    alertDialogWindow.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    alertDialog.show();
                }
                return;
            }
            case 1: {
                AuthNotifierBase manager = (WeChatLoginManager) this.target;
                // The loading view is hidden first, on both the success path and the failure path.
                manager.notifyAuthEnd(false);
                if (this.limited) {
                    Reference<?> listener = manager.weakListener;
                    // The result is dropped when the weak listener is missing or already
                    // collected. Otherwise ActionRunnable kind 12 (login success) is queued on "main" with the
                    // manager and both strings.
                    if (listener != null && listener.get() != null) {
                        ExecutorUtil.execute2("main", new ActionRunnable((Object) manager, (Object) this.primaryText, (Object) this.secondaryText, 12));
                    }
                }
                else {
                    // When limited is false, allowed is passed to the failure report and both strings are
                    // ignored.
                    manager.notifyAuthStart(this.allowed);
                }
                return;
            }
            default: {
                // Same flow as mode 0, but on the tablet view, with a different click-listener
                // mode and a different show listener.
                wm_Tablet_EditorMuseView view = (wm_Tablet_EditorMuseView) this.target;
                view.progressBar.setVisibility(View.GONE);
                boolean b = limited;
                if (b && allowed) {
                    view.insertAiTag(this.primaryText, secondaryText);
                }
                else if (b) {
                    Context ctx = view.context;
                    String msg = UserAccount.getInstance().isSubscribed() ? wm_Application.getStringResource(R.string.ai_limited_member)
                            : wm_Application.getStringResource(R.string.ai_limited);
                    final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx, R.style.material_dialog);
                    builder.setMessage(msg);
                    builder.setPositiveButton(ctx.getString(R.string.sub_now), new DialogClickListener3(8, view));
                    builder.setNegativeButton(ctx.getString(R.string.sub_not_now), null);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogButtonColorizer(alertDialog, 0));
                    Window alertDialogWindow = alertDialog.getWindow();
                    Objects.requireNonNull(alertDialogWindow);
                    alertDialogWindow.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                    // A BaseActivity context routes the dialog through its own showDialog; any
                    // other context shows the dialog directly.
                    if (ctx instanceof BaseActivity) {
                        ((BaseActivity) ctx).showDialog(alertDialog);
                    }
                    else {
                        alertDialog.show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Mode is fixed at 1. Note that allowed comes last here, after the two strings, while the
     * other constructor takes it second.
     */
    public AiLimitDialogTask(final WeChatLoginManager a, final boolean b, final String s, final String s2, final boolean b2) {
        this.mode = 1;
        this.target = a;
        this.limited = b;
        this.primaryText = s;
        this.secondaryText = s2;
        this.allowed = b2;
    }
}

/*
 * Handles a dialog button press by branching on a type code fixed at construction and casting the
 * stored target to the one screen or helper that type expects. Most branches navigate: they open
 * the subscribe, account-delete or login screens, open an account page through a browser chooser,
 * finish or close a screen, or push a fragment. Types 6 and 12 flip a consent checkbox and then
 * resume a pending payment. Type 7 records privacy acceptance and resumes the login route chosen
 * earlier. If the target's class does not match its type, the cast throws a ClassCastException.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.api.ApiClient;
import app.apiclient.PrivacyCallback;
import app.sync.PrivacyPolicyDialog;
import app.sync.UserAccount;
import app.ui2.AccountFragment;
import app.ui2.DeleteFragment;
import app.ui2.HistoryAdapter;
import app.ui2.ImagePickerCallback;
import app.ui2.MoreFragment;
import app.ui2.TabletEditorFragment;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_AccountDeleteActivity;
import co.renbevio.android.activities.settings.wm_AccountMoreActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LoginAppleActivity;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.wm_PasswordForgotActivity;
import co.renbevio.android.activities.wm_TableActivity;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;

import java.lang.ref.Reference;
import android.view.View;
import androidx.fragment.app.FragmentTransaction;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Values 0 to 12 have their own cases, and any other value
     * takes the default branch.
     */
    public final int type;
    /**
     * Declared as Object so one listener class serves every branch. Each case casts it, so the
     * caller must pair each type with the matching object.
     */
    public final Object target;

    public DialogClickListener3(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        switch (this.type) {
            case 0: {
                // For type 0 the target is a HistoryAdapter, and its activity opens the
                // subscribe screen.
                BaseActivity baseActivity = ((app.ui.HistoryAdapter) this.target).activity;
                baseActivity.launchActivity(baseActivity, wm_SubscribeActivity.class, 0);
                return;
            }
            case 1: {
                wm_LoginEmailActivity loginEmailActivity = (wm_LoginEmailActivity) this.target;
                int code = wm_LoginEmailActivity.DEFAULT_CODE;
                // Intent.createChooser makes the system show an app picker for viewing the account
                // page instead of going straight to a default handler.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://myaccount.app.example"));
                loginEmailActivity.startActivity(Intent.createChooser(intent, null));
                return;
            }
            case 2: {
                BaseActivity baseActivity = (wm_MuseActivity) this.target;
                int code = wm_MuseActivity.DEFAULT_CODE;
                baseActivity.launchActivity(baseActivity, wm_SubscribeActivity.class, 0);
                return;
            }
            // Same browser-chooser route as type 1, started from the password-reset screen.
            case 3: {
                wm_PasswordForgotActivity passwordForgotActivity = (wm_PasswordForgotActivity) this.target;
                int code = wm_PasswordForgotActivity.DEFAULT_CODE;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://myaccount.app.example"));
                passwordForgotActivity.startActivity(Intent.createChooser(intent, null));
                return;
            }
            case 4: {
                Activity activity = (wm_TableActivity) this.target;
                int code = wm_TableActivity.DEFAULT_CODE;
                activity.finish();
                return;
            }
            case 5: {
                BaseActivity baseActivity = (wm_AccountMoreActivity) this.target;
                int code = wm_AccountMoreActivity.NONE;
                baseActivity.launchActivity(baseActivity, wm_AccountDeleteActivity.class, 0);
                return;
            }
            case 6: {
                wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) this.target;
                int code = wm_SubscribeActivity.defaultCode;
                // The flag flips on every press, and the image follows the new value: unchecked
                // before means the checked image now, and the reverse.
                boolean wasSubscribed = subscribeActivity.isSubscribed;
                subscribeActivity.isSubscribed = !wasSubscribed;
                if (!wasSubscribed) {
                    subscribeActivity.privacyCheck.setImageResource(R.drawable.ic_check_box);
                } else {
                    subscribeActivity.privacyCheck.setImageResource(R.drawable.ic_uncheck_box);
                }
                // After the toggle, state 1 or 2 reopens lastUrl through one of two payment
                // openers, and any other state only updates the checkbox. The reopening does not
                // depend on whether the box is now checked.
                int state = subscribeActivity.state;
                if (state == 1) {
                    subscribeActivity.openWechatPay(subscribeActivity.lastUrl);
                    return;
                } else if (state == 2) {
                    subscribeActivity.openPayUrl(subscribeActivity.lastUrl);
                    return;
                } else {
                    return;
                }
            }
            case 7: {
                PrivacyPolicyDialog policyDialog = (PrivacyPolicyDialog) this.target;
                PrivacyCallback callback = policyDialog.owner;
                // With no owner, acceptance is not stored and no login route runs, but the dialog
                // is still dismissed below.
                if (callback != null) {
                    UserAccount.getInstance().setShowPrivacy(true);
                    // The owner's host must be a wm_LoginActivity, or this cast fails.
                    wm_LoginActivity accountActivity = (wm_LoginActivity) callback.host;
                    // The box is ticked before any route runs. Routes 2, 3 and 4 still go through
                    // checkAgreement with their own code and proceed only when it returns true,
                    // while route 1 runs without that check.
                    accountActivity.agreeCheckBox.setChecked(true);
                    // Continue with the login method that was chosen before the policy was accepted.
                    int loginType = callback.loginType;
                    if (loginType == 1) {
                        accountActivity.loginWithWechat();
                    } else if (loginType == 2) {
                        if (accountActivity.checkAgreement(2)) {
                            accountActivity.launchActivity(accountActivity, wm_LoginAppleActivity.class, 100);
                        }
                    } else if (loginType == 3) {
                        if (accountActivity.checkAgreement(3)) {
                            accountActivity.wechatHelper.checkAccessToken();
                        }
                    } else if (loginType == 4 && accountActivity.checkAgreement(4)) {
                        accountActivity.launchActivity(accountActivity, wm_LoginEmailActivity.class, 200);
                    }
                }
                // Dismissed explicitly on every path of this case, including when the owner is
                // null.
                dialog.dismiss();
                return;
            }
            case 8: {
                wm_Tablet_EditorMuseView museView = (wm_Tablet_EditorMuseView) this.target;
                // The editor fragment is held through a Reference, so it may already be gone. When
                // get() returns null, the press does nothing.
                Reference ref = museView.delegate;
                if (ref != null && ref.get() != null) {
                    ((TabletEditorFragment) museView.delegate.get()).reset();
                    return;
                }
                return;
            }
            case 9: {
                Fragment fragment = ((HistoryAdapter) this.target).fragment;
                // requireActivity throws when the fragment is not attached, so a press after the
                // fragment has been removed is ignored.
                if (fragment.isAdded()) {
                    // The host activity must be a wm_Tablet_HistoryActivity for this cast to
                    // succeed.
                    wm_Tablet_HistoryActivity historyActivity = (wm_Tablet_HistoryActivity) fragment.requireActivity();
                    historyActivity.startScreen(historyActivity, wm_Tablet_SettingsSubscribeActivity.class, 0);
                    return;
                }
                return;
            }
            case 10: {
                AccountFragment accountFragment = (AccountFragment) this.target;
                // The progress bar is shown before the request starts. The ImagePickerCallback
                // built around the fragment is the callback passed to sendRelieveMail.
                accountFragment.progressBar.setVisibility(View.VISIBLE);
                ApiClient.getInstance().sendRelieveMail(new ImagePickerCallback(accountFragment));
                return;
            }
            case 11: {
                Fragment fragment = (MoreFragment) this.target;
                if (fragment.isAdded()) {
                    wm_Tablet_SettingsActivity settingsActivity = (wm_Tablet_SettingsActivity) fragment.requireActivity();
                    // The delete-account string serves as both the fragment tag and the back-stack
                    // name, so a fragment added here is found by this same lookup on the next
                    // press.
                    settingsActivity.passwordFragment = (DeleteFragment) settingsActivity.fragmentManager.findFragmentByTag(settingsActivity.getString(R.string.delete_account));
                    if (settingsActivity.passwordFragment == null) {
                        // On the first press, a new fragment replaces whatever content_layout
                        // holds, using custom enter, exit, pop-enter and pop-exit animations. The
                        // back-stack entry lets Back return to the previous fragment.
                        settingsActivity.passwordFragment = new DeleteFragment();
                        settingsActivity.fragmentManager.beginTransaction().setCustomAnimations(R.anim.wm_tablet_anim_rightin, R.anim.wm_tablet_anim_leftout, R.anim.wm_tablet_anim_leftin, R.anim.wm_tablet_anim_rightout).replace(R.id.content_layout, settingsActivity.passwordFragment, settingsActivity.getString(R.string.delete_account)).addToBackStack(settingsActivity.getString(R.string.delete_account)).commit();
                        return;
                    } else {
                        // Later presses reuse the found fragment and only show it with the
                        // standard open transition, adding no back-stack entry.
                        settingsActivity.fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).show(settingsActivity.passwordFragment).commit();
                        return;
                    }
                }
                return;
            }
            case 12: {
                wm_Tablet_SettingsSubscribeActivity subscribeActivity = (wm_Tablet_SettingsSubscribeActivity) this.target;
                int code = wm_Tablet_SettingsSubscribeActivity.DEFAULT_CODE;
                boolean wasAgreed = subscribeActivity.agreed;
                subscribeActivity.agreed = !wasAgreed;
                if (!wasAgreed) {
                    subscribeActivity.privacyCheck.setImageResource(R.drawable.ic_check_box);
                } else {
                    subscribeActivity.privacyCheck.setImageResource(R.drawable.ic_uncheck_box);
                }
                // Same toggle as type 6, but this tablet screen resumes payment based on
                // retryCount: 1 and 2 reopen pendingUrl through two different openers, and any
                // other value only updates the checkbox.
                int retryCount = subscribeActivity.retryCount;
                if (retryCount == 1) {
                    subscribeActivity.openPayUrlWithWeChat(subscribeActivity.pendingUrl);
                    return;
                } else if (retryCount == 2) {
                    subscribeActivity.openPayUrl(subscribeActivity.pendingUrl);
                    return;
                } else {
                    return;
                }
            }
            default: {
                // Any type outside 0 to 12 lands here, so the target must be a
                // wm_Tablet_TableActivity.
                wm_Tablet_TableActivity tableActivity = (wm_Tablet_TableActivity) this.target;
                int code = wm_Tablet_TableActivity.DEFAULT_CODE;
                tableActivity.closeTable();
                return;
            }
        }
    }
}

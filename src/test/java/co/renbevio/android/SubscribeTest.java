package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.sync.UserAccount;
import app.sync.SyncScheduler;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_MainActivity;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.NotesServer;

/** The subscription as a new account meets it: the trial hint, the favourites prompt and an Alipay purchase. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class SubscribeTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aNewAccountIsOnTrialAndTheHintAndTheFavouritesPromptLeadToThePlans() {
        FreshStores.signIn("trial@mail.example");
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        SyncTest.sync(() -> "trial".equals(UserAccount.getInstance().subscription));
        SyncTest.pause();
        TextView hint = main.statusText;
        assertTrue(hint.isShown());
        assertEquals(main.getString(R.string.trial_hint), hint.getText().toString());
        hint.performClick();
        assertEquals(wm_SubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The settings screen reads the account as on trial, with no AI plan.
        wm_SettingsActivity settings = Robolectric.buildActivity(wm_SettingsActivity.class).setup().get();
        assertTrue(StartTest.shows(settings.getWindow().getDecorView(), settings.getString(R.string.trial_user)));

        // Favourites come with a subscription: the prompt's "see the plans" opens them.
        GroupsTest.row(main, main.getString(R.string.fav)).performClick();
        SyncTest.pause();
        assertTrue(StartTest.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.fav_sub_alert)));
        GroupsTest.click(main.subscribeDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(wm_SubscribeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAlipayPurchaseThatIsNotPaidLeavesTheAccountUnsubscribed() {
        FreshStores.signIn("buyer@mail.example");
        wm_SubscribeActivity plans = Robolectric.buildActivity(wm_SubscribeActivity.class).setup().get();
        // The agreement is ticked, then the pay page asks for the yearly plan through Alipay.
        plans.privacyCheck.performClick();
        assertTrue(plans.webClient.shouldOverrideUrlLoading(plans.webView,
                request("renbevio://pay/ali/subscription/year")));

        long end = System.currentTimeMillis() + 20_000;
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
            SyncTest.pause();
        }
        assertEquals("Alipay is not available", ShadowToast.getTextOfLatestToast());
        assertFalse(plans.isFinishing());
        assertFalse(UserAccount.getInstance().isSubscribed());
    }

    @Test
    public void aRefusedPaymentCodeSaysTheCodeIsNotValidAndTheAccountStaysUnpaid() {
        FreshStores.signIn("code@mail.example");
        wm_SubscribeActivity plans = Robolectric.buildActivity(wm_SubscribeActivity.class).setup().get();
        shadowOf(plans).clickMenuItem(R.id.code_item);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.payout_code_value)).setText(" cafa08db ");
        GroupsTest.click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The server stand-in refuses every code.
        AccountTest.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(plans.getString(R.string.invalid_payment_code), ShadowToast.getTextOfLatestToast());
        assertFalse(UserAccount.getInstance().isSubscribed());
    }

    /** Signs in a new account and has it paid (see subscribe). */
    static void signInSubscribed(String email) throws Exception {
        subscribe(FreshStores.signIn(email));
    }

    /**
     * The server stand-in counts the account as paid for a month; the app learns it on its next sync passes,
     * asking again (as the subscribe screen has it after a payment) while an answer given before is still coming in.
     */
    static void subscribe(String address) throws Exception {
        server.TestAccounts.paidUntil(NotesServer.shared(), address, System.currentTimeMillis() / 1000 + 30 * 86400L);
        SyncTest.sync(() -> {
            if (UserAccount.getInstance().isSubscribed()) {
                return true;
            }
            SyncScheduler.getInstance().lockedPaused = true;
            return false;
        });
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        };
    }
}

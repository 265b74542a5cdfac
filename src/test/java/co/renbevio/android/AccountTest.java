/*
 * Drives the app's sign-in, password, sign-out and invite-code screens under Robolectric against
 * one shared NotesServer, then checks the resulting UserAccount state. Each test builds every
 * activity by hand from the intent the previous screen started, and hands each child's result code
 * and intent back to its parent with receiveResult, innermost screen first. The server is fetched
 * once for the class and stopped after the last test, and online() marks the active network as
 * having internet before each test. Requests finish on other threads, so every wait goes through
 * await, which idles the main looper and polls until a value appears or ten seconds pass.
 */
package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import app.settings.adapters.CardViewHolder;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LoginEmailActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_PasswordActivity;
import co.renbevio.android.activities.settings.wm_AccountActivity;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SettingsActivity;
import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;
import server.TestAccounts;

/** Sign-in by e-mail and a member's invite code, against the server stand-in (stubs/server), through the app's own screens. */
// The JDK's own TLS on both ends: Robolectric's Conscrypt provider breaks the JDK server's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * As a JUnit rule it is applied around each test method, with a new instance for each test.
     */
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /**
     * Static so that every test in the class talks to one server, set in startServer and stopped
     * in stopServer.
     */
    static NotesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // accountWithPassword also calls NotesServer.shared(), so the tests and the helpers reach
        // this same instance.
        server = NotesServer.shared();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void online() {
        // The device is online (Robolectric's network has no capabilities of its own).
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capability is attached to whatever getActiveNetwork returns, so code that reads the
        // active network's capabilities sees NET_CAPABILITY_INTERNET.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), online);
    }

    @Test
    public void aNewUserSignsInWithTheCodeMailedToThem() {
        String address = "new.user@mail.example";
        // The sign-in screen: the agreement is ticked and the e-mail link opens the e-mail screen.
        wm_LoginActivity login = Robolectric.buildActivity(wm_LoginActivity.class).setup().get();
        ShadowActivity.IntentForResult toEmail = toEmailScreen(login);
        // Request code 200 ties this start to the result that is handed back to the sign-in screen
        // further down.
        assertEquals(200, toEmail.requestCode);

        // The address is new: the server mails a code, and the screen asks for it.
        wm_LoginEmailActivity email = Robolectric.buildActivity(wm_LoginEmailActivity.class, toEmail.intent).setup().get();
        email.emailLayout.getEditText().setText(address);
        email.loginButton.performClick();
        await(() -> email.codeLayout.getVisibility() == View.VISIBLE);
        // lastCode reads the code the server recorded for this address, so exactly the mailed code
        // is typed.
        email.codeLayout.getEditText().setText(server.lastCode(address));
        email.loginButton.performClick();

        // The checked code leads to the set-password step, which signs the new account in.
        ShadowActivity.IntentForResult toPassword = await(() -> shadowOf(email).getNextStartedActivityForResult());
        assertEquals(300, toPassword.requestCode);
        wm_PasswordActivity password = Robolectric.buildActivity(wm_PasswordActivity.class, toPassword.intent).setup().get();
        password.passwordLayout.getEditText().setText("secret-123");
        password.confirmPasswordLayout.getEditText().setText("secret-123");
        password.submitButton.performClick();
        await(password::isFinishing);
        // The order matters: the e-mail screen finishes only once it has the password screen's
        // result, and the sign-in screen only once it has the e-mail screen's result.
        shadowOf(email).receiveResult(toPassword.intent, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        assertTrue(email.isFinishing());
        shadowOf(login).receiveResult(toEmail.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserAccount.getInstance().isLoggedIn());
        assertEquals(server.userId(address), UserAccount.getInstance().userId);
    }

    @Test
    public void aWrongCodeIsRefused() {
        String address = "careless.user@mail.example";
        wm_LoginEmailActivity email = Robolectric.buildActivity(wm_LoginEmailActivity.class).setup().get();
        email.emailLayout.getEditText().setText(address);
        email.loginButton.performClick();
        await(() -> email.codeLayout.getVisibility() == View.VISIBLE);
        // Picks a code that must differ from the mailed one in its first digit: a real code of
        // 042517 gives 111111, and any code not starting with 0 gives 000000.
        String wrong = "0".equals(server.lastCode(address).substring(0, 1)) ? "111111" : "000000";
        email.codeLayout.getEditText().setText(wrong);
        email.loginButton.performClick();

        String refused = email.getString(R.string.verification_error);
        // Waits for the helper text, since the server's refusal arrives asynchronously.
        await(() -> email.codeLayout.getHelperText() != null);
        assertEquals(refused, email.codeLayout.getHelperText().toString());
        // One more idle lets any activity start posted after the refusal show up before the test
        // checks that none was started.
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(email).getNextStartedActivity());
        assertTrue(!UserAccount.getInstance().isLoggedIn());
    }

    @Test
    public void aPasswordSignsInOnlyWhenRight() throws Exception {
        String address = "returning.user@mail.example";
        // The account exists with password secret-123 before the screen opens, so the server
        // treats the address as known and the screen switches to password mode.
        accountWithPassword(address);
        // The address has an account: the screen asks for its password.
        wm_LoginEmailActivity email = Robolectric.buildActivity(wm_LoginEmailActivity.class).setup().get();
        email.emailLayout.getEditText().setText(address);
        email.loginButton.performClick();
        await(() -> email.passwordMode);

        // In password mode the same codeLayout field takes the password, and a wrong one keeps the
        // screen open.
        email.codeLayout.getEditText().setText("secret-456");
        email.loginButton.performClick();
        await(() -> email.codeLayout.getHelperText() != null);
        assertEquals(email.getString(R.string.password_error4), email.codeLayout.getHelperText().toString());
        assertTrue(!email.isFinishing());

        email.codeLayout.getEditText().setText("secret-123");
        email.loginButton.performClick();
        await(email::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
        // The result intent's user_id extra must carry the server's id for this address.
        assertEquals(server.userId(address), shadowOf(email).getResultIntent().getStringExtra("user_id"));
    }

    @Test
    public void aMemberSharesTheirInviteCode() throws Exception {
        String address = "member@mail.example";
        String[] account = TestAccounts.signedIn(server, address);
        // The membership ends thirty days from now in epoch seconds: currentTimeMillis / 1000 is
        // seconds, and 30 * 86400 = 2,592,000.
        TestAccounts.paidUntil(server, address, System.currentTimeMillis() / 1000 + 30 * 86400);
        // Runs whatever was posted to the main looper while the account was set up, before login.
        ShadowLooper.idleMainLooper();
        UserAccount.getInstance().login(account[1], account[0]);
        // The scheduler's pass reads the membership, then the member's codes.
        SyncTest.sync(() -> !UserAccount.getInstance().getItems().isEmpty());

        wm_InviteActivity invite = Robolectric.buildActivity(wm_InviteActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The looper was idled first so that the list has laid out its first card, at adapter
        // position 0.
        CardViewHolder card = (CardViewHolder) invite.cardView.findViewHolderForAdapterPosition(0);
        String code = card.cardNumberView.getText().toString();
        card.copyButton.performClick();
        ClipboardManager clipboard = invite.getSystemService(ClipboardManager.class);
        // The copied text must contain copy_text3 formatted with the shown code.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(invite.getString(R.string.copy_text3, code)));
        // The share card is drawn with the code and saved to the pictures.
        card.downloadButton.performClick();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file name is built from the code, and the length is polled because the image is
        // written off the main thread.
        await(() -> new File(pictures, "IMG_" + code + ".jpeg").length() > 0);
    }

    @Test
    @Config(qualifiers = "h1200dp") // every settings row on the screen
    public void eachAccountSignedInThroughTheScreenAndSignedOutInTheSettingsGetsTheSignInScreenAgain() throws Exception {
        // No account: the main screen opens the sign-in screen, and a sign-in there closes it.
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        // The first sign-in uses the sign-in screen that main's setup started, since there is no
        // account yet.
        signInThroughTheScreens(main, "first@mail.example");
        signOutInTheSettings(main);
        // The sign-in screen is open again (signInThroughTheScreens finds it): the next account signs in there.
        signInThroughTheScreens(main, "second@mail.example");
        signOutInTheSettings(main);
        // After the second sign-out, main has started the sign-in screen once more.
        assertEquals(wm_LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings -> Account -> Sign out, the results handed back as each screen ends. */
    static void signOutInTheSettings(wm_MainActivity main) {
        // The home menu item is what opens settings for a result.
        shadowOf(main).clickMenuItem(android.R.id.home);
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        wm_SettingsActivity settings = Robolectric.buildActivity(wm_SettingsActivity.class, toSettings.intent).setup().get();
        SettingsTest.clickText(settings, settings.getString(R.string.settings_account));
        ShadowActivity.IntentForResult toAccount = shadowOf(settings).getNextStartedActivityForResult();
        wm_AccountActivity account = Robolectric.buildActivity(wm_AccountActivity.class, toAccount.intent).setup().get();
        SettingsTest.clickText(account, account.getString(R.string.signout));
        // Results go back innermost first, with the looper idled after each, so main handles
        // settings' result only after settings has handled the sign-out.
        shadowOf(settings).receiveResult(toAccount.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        ShadowLooper.idleMainLooper();
        shadowOf(main).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(!UserAccount.getInstance().isLoggedIn());
    }

    /** A new account of the server stand-in whose password is secret-123. */
    static void accountWithPassword(String address) throws Exception {
        // The password request's fields: an empty old password and the new password.
        HashMap<String, String> password = new HashMap<>();
        password.put("old_password", "");
        password.put("password", "secret-123");
        // The request is sent with element 1 of the array that TestAccounts.signedIn returns for
        // the new account.
        SyncTest.call("user/password", password, TestAccounts.signedIn(NotesServer.shared(), address)[1]);
    }

    /** On the sign-in screen the agreement is ticked and the e-mail link tapped; the e-mail screen it starts. */
    static ShadowActivity.IntentForResult toEmailScreen(wm_LoginActivity login) {
        // The agreement box is ticked before the link is used.
        login.agreeCheckBox.setChecked(true);
        Spanned link = (Spanned) login.emailLoginView.getText();
        // The first ClickableSpan over the whole link text is clicked directly, with the link view
        // passed as its argument.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(login.emailLoginView);
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /** A new account with a password signs in through the sign-in screen that the main screen opened. */
    static void signInThroughTheScreens(Activity main, String address) throws Exception {
        accountWithPassword(address);
        // Polled, because main starts the sign-in screen either at setup or after a sign-out is
        // handled.
        ShadowActivity.IntentForResult toLogin = await(() -> shadowOf(main).getNextStartedActivityForResult());
        assertEquals(wm_LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        wm_LoginActivity login = Robolectric.buildActivity(wm_LoginActivity.class, toLogin.intent).setup().get();
        ShadowActivity.IntentForResult toEmail = toEmailScreen(login);
        wm_LoginEmailActivity email = Robolectric.buildActivity(wm_LoginEmailActivity.class, toEmail.intent).setup().get();
        email.emailLayout.getEditText().setText(address);
        email.loginButton.performClick();
        await(() -> email.passwordMode);
        email.codeLayout.getEditText().setText("secret-123");
        email.loginButton.performClick();
        await(email::isFinishing);
        // The e-mail screen's result makes the sign-in screen finish, and the sign-in screen's
        // result then goes back to main.
        shadowOf(login).receiveResult(toEmail.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(UserAccount.getInstance().isLoggedIn());
    }

    /** Runs the main looper until the condition holds (the requests go to the server on other threads). */
    static void await(BooleanSupplier condition) {
        // The boolean becomes TRUE or null, so a single polling loop serves both overloads.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    static <T> T await(java.util.function.Supplier<T> value) {
        // The deadline is ten seconds after the first call.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each check comes after an idle, so callbacks that other threads posted have run.
            ShadowLooper.idleMainLooper();
            T result = value.get();
            if (result != null) {
                return result;
            }
            // Fails the test with "timed out" once the deadline has passed without a non-null
            // value.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short sleep gives the server threads time between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        }
    }
}

package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.editor.AiMenuPopup;
import app.editor2.GroupManager;
import app.editor2.SheetStore;
import app.sync.Database;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.editor.wm_KeyboardView;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import server.NotesServer;

/** The editor's AI menu and the gates in front of it. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AiTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aNewAccountIsAskedForConsentThenForAPhoneThenItsPolishIsAnswered() throws Exception {
        FreshStores.signIn("poet@mail.example");
        wm_EditorActivity activity = polishTheSelectedParagraph();

        // Consent first: agreeing is kept on the device at once, and the polish goes on to the phone binding.
        Intent toPrivacy = shadowOf(activity).getNextStartedActivity();
        wm_AIPrivacyActivity privacy = agree(toPrivacy);
        shadowOf(activity).receiveResult(toPrivacy, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        MindMapTest.settle();
        Intent toPhone = shadowOf(activity).getNextStartedActivity();
        assertEquals(wm_AIBindPhoneActivity.class.getName(), toPhone.getComponent().getClassName());
        assertEquals("Plan\nwrite the report\n", activity.editor.getText().toString());

        // The binding screen takes the four-digit code the server sends; then the polish is answered.
        NotesServer server = NotesServer.shared();
        wm_AIBindPhoneActivity phone = Robolectric.buildActivity(wm_AIBindPhoneActivity.class, toPhone).setup().get();
        phone.phoneField.getEditText().setText("13800138000");
        phone.getCodeButton.performClick();
        SyncTest.sync(() -> server.lastCode("13800138000") != null);
        phone.codeField.getEditText().setText(server.lastCode("13800138000"));
        phone.submitButton.performClick();
        AccountTest.await(phone::isFinishing);
        shadowOf(activity).receiveResult(toPhone, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        SyncTest.sync(() -> URLDecoder.decode(activity.editor.getText().toString(), StandardCharsets.UTF_8)
                .contains("write the report\\\": this is the stand-in server's answer.")
                && Database.getInstance().rawQuery("SELECT key FROM ai", null).isEmpty());
    }

    @Test
    public void theMusePagesAiLinkAsksForConsentOnceThenForAPhone() throws Exception {
        FreshStores.signIn("muse@mail.example");
        wm_MuseActivity muse = Robolectric.buildActivity(wm_MuseActivity.class).setup().get();
        String link = "renbevio://idea/?new_sheet_with_ai=list_ideas&type=poem";
        muse.webViewClient.shouldOverrideUrlLoading(muse.webView, TabletTest.link(link));
        ShadowLooper.idleMainLooper();
        agree(shadowOf(muse).getNextStartedActivity());

        muse.webViewClient.shouldOverrideUrlLoading(muse.webView, TabletTest.link(link));
        ShadowLooper.idleMainLooper();
        assertEquals(wm_AIBindPhoneActivity.class.getName(), shadowOf(muse).getNextStartedActivity().getComponent().getClassName());
    }

    /** The privacy screen this intent opens: its box is ticked and Agree tapped, which the server takes. */
    static wm_AIPrivacyActivity agree(Intent toPrivacy) {
        assertEquals(wm_AIPrivacyActivity.class.getName(), toPrivacy.getComponent().getClassName());
        wm_AIPrivacyActivity privacy = Robolectric.buildActivity(wm_AIPrivacyActivity.class, toPrivacy).setup().get();
        privacy.privacyCheckView.performClick();
        privacy.agreeButton.performClick();
        AccountTest.await(privacy::isFinishing);
        assertTrue(UserAccount.getInstance().aiPrivacyShown);
        return privacy;
    }

    /** Opens a sheet, selects its second paragraph and chooses AI menu, Polish, light polish. */
    static wm_EditorActivity polishTheSelectedParagraph() throws Exception {
        GroupManager.getInstance().addGroup("Work", "", null, () -> { });
        MindMapTest.settle();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Work"}).get(0).get(0);
        String sheet = SheetStore.getInstance().saveSheetContent(group, "Plan\nwrite the report\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                .putExtra("sheet_id", sheet).putExtra("group_title", "Work");
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        MindMapTest.settle();
        activity.editor.setSelection(5, 21);
        polish(activity.keyboardView);
        return activity;
    }

    /** The keyboard bar's AI button opens the menu; Polish, then its light variant, is chosen. */
    static void polish(wm_KeyboardView keyboard) throws Exception {
        keyboard.showPopup(keyboard);
        AiMenuPopup popup = keyboard.popup;
        View row = new View(keyboard.getContext());
        new androidx.navigation.h_2(popup.adapter, 1, 4).onClick(row);
        new androidx.navigation.h_2(popup.adapter, 0, 4).onClick(row);
        MindMapTest.settle();
    }
}

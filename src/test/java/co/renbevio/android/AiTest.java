package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.ai.CategoryStore;
import app.ai.ChatMessage;
import app.editor.AiActionItem;
import app.editor.AiMenuPopup;
import app.editor2.SheetStore;
import app.sync.Database;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_MuseActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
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
        consentAndBindAPhone(activity, "13800138000");
        SyncTest.sync(() -> URLDecoder.decode(activity.editor.getText().toString(), StandardCharsets.UTF_8)
                .contains("write the report\\\": this is the stand-in server's answer.")
                && Database.getInstance().rawQuery("SELECT key FROM ai", null).isEmpty());
    }

    @Test
    public void anAccountRefusedAiSeesTheLimitInItsBlockAndNoMoreTasksAreSentTillItSignsOut() throws Exception {
        // A trial that has run out: the server refuses AI.
        NotesServer.shared().ageAccount(FreshStores.signIn("late@mail.example"), 16);
        wm_EditorActivity activity = polishTheSelectedParagraph();
        consentAndBindAPhone(activity, "13800138001");

        // The task is refused once; its block then says so and no further try is sent.
        SyncTest.sync(() -> drawnText(activity.editor).contains(activity.getString(R.string.ai_limited)));
        int[] polls = {0};
        SyncTest.sync(() -> ++polls[0] > 50);
        assertEquals("1", Database.getInstance().rawQuery("SELECT err_count FROM ai", null).get(0).get(0));

        // Signing out ends the refusal: the next account, on a running trial, has its Polish answered.
        activity.finish();
        UserAccount.getInstance().logout();
        FreshStores.signIn("next@mail.example");
        wm_EditorActivity next = polishTheSelectedParagraph();
        consentAndBindAPhone(next, "13800138003");
        SyncTest.sync(() -> URLDecoder.decode(next.editor.getText().toString(), StandardCharsets.UTF_8)
                .contains("this is the stand-in server's answer."));
    }

    /** What the editor draws as text over its own (the AI blocks' messages among it). */
    static String drawnText(wm_Editor editor) {
        StringBuilder drawn = new StringBuilder();
        editor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(editor.getWidth(), editor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.append(text).append('\n');
            }
        });
        return drawn.toString();
    }

    @Test
    public void theMusePagesAiLinkAsksForConsentOnceThenForAPhone() throws Exception {
        FreshStores.signIn("muse@mail.example");
        wm_MuseActivity muse = Robolectric.buildActivity(wm_MuseActivity.class).setup().get();
        agree(tapMuseLink(muse));
        assertEquals(wm_AIBindPhoneActivity.class.getName(), tapMuseLink(muse).getComponent().getClassName());
    }

    @Test
    public void museShowsAnAccountRefusedAiTheLimitDialogWhoseSubscribeOpensTheSubscribeScreen() throws Exception {
        NotesServer.shared().ageAccount(FreshStores.signIn("late-muse@mail.example"), 16);
        wm_MuseActivity muse = Robolectric.buildActivity(wm_MuseActivity.class).setup().get();
        agree(tapMuseLink(muse));
        bindAPhone(tapMuseLink(muse), "13800138002");

        // Now the server is asked and refuses: the limit dialog's Subscribe opens the subscribe screen.
        tapMuseLink(muse);
        AlertDialog dialog = AccountTest.await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(muse.getString(R.string.ai_limited), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        GroupsTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(wm_SubscribeActivity.class.getName(), shadowOf(muse).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedAnswerBecomesTextWithACardWhoseKeepLeavesItAndDiscardRemovesIt() throws Exception {
        // A sheet with two answered AI blocks: the chat in each tag ends with the answer.
        String second = answered("k2", "Drop that.");
        wm_Editor editor = openSheet("Plan\n" + answered("k1", "Keep this.") + "\n" + second + "\n").editor;

        // Tapped, the first answer becomes its text with a card under it; Keep leaves the text alone.
        tap(editor, editor.getText().toString().indexOf("![ait:k1"));
        assertTrue(editor.getText().toString().startsWith("Plan\nKeep this.\n![aic:"));
        action(editor, 2);
        assertEquals("Plan\nKeep this.\n" + second + "\n", editor.getText().toString());

        // The second one's Discard removes the answer with its card.
        tap(editor, editor.getText().toString().indexOf("![ait:k2"));
        action(editor, 1);
        assertEquals("Plan\nKeep this.\n", editor.getText().toString());
    }

    /** An AI block whose chat holds the answer. */
    static String answered(String key, String answer) {
        ArrayList<ChatMessage> chat = new ArrayList<>();
        chat.add(new ChatMessage("user", "write the report"));
        chat.add(new ChatMessage("assistant", answer));
        return "![ait:" + key + "?" + CategoryStore.toJson(chat) + "]";
    }

    /** A tap on the editor at the text offset's place. */
    static void tap(wm_Editor editor, int offset) {
        android.text.Layout layout = editor.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + editor.getPaddingLeft() + 2;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + editor.getTotalPaddingTop();
        tapAt(editor, x, y);
    }

    static void tapAt(wm_Editor editor, float x, float y) {
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        MindMapTest.settle();
    }

    /** A tap on the card's action of this kind (2 Keep, 1 Discard). */
    static void action(wm_Editor editor, int kind) {
        for (Object o : editor.actions) {
            AiActionItem item = (AiActionItem) o;
            if (item.kind == kind) {
                tapAt(editor, (item.offset + item.totalWidth) / 2f, (item.margin + item.paddingEnd) / 2f);
                return;
            }
        }
        throw new AssertionError("no card action " + kind);
    }

    /**
     * The polish of this editor asked for consent: it is given, then the phone screen binds this
     * number with the code the server sends, and the polish goes on.
     */
    static void consentAndBindAPhone(wm_EditorActivity activity, String number) throws Exception {
        // Consent first: agreeing is kept on the device at once, and the polish goes on to the phone binding.
        Intent toPrivacy = shadowOf(activity).getNextStartedActivity();
        wm_AIPrivacyActivity privacy = agree(toPrivacy);
        shadowOf(activity).receiveResult(toPrivacy, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        MindMapTest.settle();
        Intent toPhone = shadowOf(activity).getNextStartedActivity();
        assertEquals("Plan\nwrite the report\n", activity.editor.getText().toString());

        // Then the phone is bound and the polish goes on.
        wm_AIBindPhoneActivity phone = bindAPhone(toPhone, number);
        shadowOf(activity).receiveResult(toPhone, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
    }

    /** The binding screen this intent opens takes the number and the four-digit code the server sends. */
    static wm_AIBindPhoneActivity bindAPhone(Intent toPhone, String number) throws Exception {
        assertEquals(wm_AIBindPhoneActivity.class.getName(), toPhone.getComponent().getClassName());
        NotesServer server = NotesServer.shared();
        wm_AIBindPhoneActivity phone = Robolectric.buildActivity(wm_AIBindPhoneActivity.class, toPhone).setup().get();
        phone.phoneField.getEditText().setText(number);
        phone.getCodeButton.performClick();
        SyncTest.sync(() -> server.lastCode(number) != null);
        phone.codeField.getEditText().setText(server.lastCode(number));
        phone.submitButton.performClick();
        AccountTest.await(phone::isFinishing);
        return phone;
    }

    /** The Muse page's AI link is tapped; returns the screen it starts, if any. */
    static Intent tapMuseLink(wm_MuseActivity muse) {
        muse.webViewClient.shouldOverrideUrlLoading(muse.webView, TabletTest.link("renbevio://idea/?new_sheet_with_ai=list_ideas&type=poem"));
        ShadowLooper.idleMainLooper();
        return shadowOf(muse).getNextStartedActivity();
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
        wm_EditorActivity activity = openSheet("Plan\nwrite the report\n");
        activity.editor.setSelection(5, 21);
        polish(activity.keyboardView);
        return activity;
    }

    /** Opens a new sheet with this text in the editor. */
    static wm_EditorActivity openSheet(String text) {
        String sheet = SheetStore.getInstance().saveSheetContent(SheetsTest.group("Work"), text);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), wm_EditorActivity.class)
                .putExtra("sheet_id", sheet).putExtra("group_title", "Work");
        wm_EditorActivity activity = Robolectric.buildActivity(wm_EditorActivity.class, intent).setup().get();
        MindMapTest.settle();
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

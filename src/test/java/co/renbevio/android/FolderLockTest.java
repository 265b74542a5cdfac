package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import app.editor2.GroupManager;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A subscriber locks a group with a folder password, unlocks it from the main screen and changes the password. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class FolderLockTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aLockedGroupOpensOnlyWithTheFolderPasswordWhichCanBeChanged() throws Exception {
        // A subscriber's group that the server already holds (the lock is sent as a change of it).
        String address = FreshStores.signIn("locker@mail.example");
        String group = SyncTest.newGroup("Private");
        SubscribeTest.subscribe(address);
        SyncTest.sync(() -> SheetsTest.count("SELECT COUNT(*) FROM groups WHERE guid = ? AND need_sync = 0", group) == 1);
        wm_MainActivity main = Robolectric.buildActivity(wm_MainActivity.class).setup().get();
        SheetsTest.settle();

        // "Lock" without a folder password asks for one first; once it is set the group is locked.
        GroupsTest.menu(main, "Private", R.id.lock_item);
        wm_ChangeLockPasswordActivity setPassword = passwordScreen(main);
        enter(setPassword, null, "lock1234");
        SyncTest.sync(() -> GroupManager.getInstance().canExpand(group));

        // Tapped on the main screen it asks for the password: empty and wrong keep it locked.
        int toasts = ShadowToast.shownToastCount();
        unlock(main, "");
        assertEquals(toasts, ShadowToast.shownToastCount());
        unlock(main, "wrong99");
        assertEquals(main.getString(R.string.password_error4), ShadowToast.getTextOfLatestToast());
        assertTrue(GroupManager.getInstance().canExpand(group));
        unlock(main, "lock1234");
        assertFalse(GroupManager.getInstance().canExpand(group));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(wm_SheetsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(group, opened.getStringExtra("group"));

        // Changed with the old password, the new one is kept on the server and in the account.
        wm_ChangeLockPasswordActivity change = Robolectric.buildActivity(wm_ChangeLockPasswordActivity.class).setup().get();
        enter(change, "lock1234", "safe5678");
        assertEquals(DisplayUtils.md5("safe5678"), UserAccount.getInstance().getLockPasswordMd5());
    }

    static wm_ChangeLockPasswordActivity passwordScreen(wm_MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(wm_ChangeLockPasswordActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(wm_ChangeLockPasswordActivity.class, next).setup().get();
    }

    /** Fills the password screen (the old password only where one is set) and waits for the server's answer. */
    static void enter(wm_ChangeLockPasswordActivity screen, String old, String password) {
        if (old != null) {
            screen.oldPasswordLayout.getEditText().setText(old);
        }
        screen.passwordLayout.getEditText().setText(password);
        screen.verificationLayout.getEditText().setText(password);
        screen.commitButton.performClick();
        SyncTest.sync(screen::isFinishing);
    }

    /** Taps the locked group's row and confirms the password dialog with the text. */
    static void unlock(wm_MainActivity main, String password) {
        GroupsTest.row(main, "Private").performClick();
        SyncTest.pause();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_text)).setText(password);
        GroupsTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
        SyncTest.pause();
    }
}

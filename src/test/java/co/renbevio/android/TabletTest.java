package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebResourceRequest;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.editor.EditorFocusRunnable;
import app.editor.HeadingMarker;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.mindmap.layout.Connector;
import app.mindmap.layout.MindMapTask;
import app.renbevio.sheet.SheetFileUtil;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.ui.TagDialogFragment;
import app.ui2.AccountFragment;
import app.ui2.GroupPopupMenu;
import app.ui2.GroupSelectorDialogFragment;
import app.ui2.HistoryFragment;
import app.ui2.HistoryPreviewFragment;
import app.ui2.LockPasswordFragment;
import app.ui2.PrivacySettingsFragment;
import app.ui2.SettingsDownloadFragment;
import app.ui2.ShowFragment;
import app.ui2.StyleFragment;
import app.ui2.TagDragCallback;
import co.renbevio.android.activities.settings.wm_HelpActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LuancherActivity;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_HistoryActivity;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsLockPasswordActivity;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The tablet main screen (groups, sheets and the editor side by side) and the panels it opens. */
// The JDK's own TLS on both ends: Robolectric's Conscrypt provider breaks the JDK server's TLS set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.TABLET)
public class TabletTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    /** The screens a test opened are closed, so none of them takes the next test's events. */
    @After
    public void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        opened.clear();
    }

    @Test
    public void aSheetChosenInTheListOpensInTheEditorPane() throws Exception {
        wm_Tablet_MainActivity main = planAndShopping();

        // The newest sheet is open first; a tap on the other one shows that one in the editor pane.
        assertTrue(main.editorFragment.editor.getText().toString().contains("bread"));
        row(main, "Shopping");
        row(main, "Plan").performClick();
        SheetsTest.settle();
        assertTrue(main.editorFragment.editor.getText().toString().contains("write the report"));
    }

    @Test
    public void theKeyboardsFormatButtonOpensTheFormatPanelWithEveryControlLabelled() throws Exception {
        SubscribeTest.signInSubscribed("formatter@mail.example");
        SheetStore.getInstance().saveSheetContent(SheetsTest.group("Work"), "Plan\nwrite the report");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();

        main.keyboardView.formatButton.performClick();
        idle();
        View panel = main.getSupportFragmentManager().findFragmentByTag("tablet_format_fragment").getView();
        int[] controls = {R.id.btn_format, R.id.switch_remove_spaces, R.id.switch_remove_empty_lines,
                R.id.switch_insert_empty_lines, R.id.switch_space_between_words, R.id.switch_indent,
                R.id.switch_fullwidth_punctuation, R.id.tv_description, R.id.tv_remove_spaces, R.id.tv_remove_empty_lines,
                R.id.tv_insert_empty_lines, R.id.tv_space_between_words, R.id.tv_indent, R.id.tv_fullwidth_punctuation};
        for (int id : controls) {
            assertFalse(((TextView) panel.findViewById(id)).getText().toString().trim().isEmpty());
        }
        assertEquals(main.getString(R.string.format_button), ((TextView) panel.findViewById(R.id.btn_format)).getText().toString());
    }

    @Test
    public void aLongPressOnFavouritesOffersToHideThem() throws Exception {
        FreshStores.signIn("reader@mail.example");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();
        RecyclerView groups = main.groupFragment.groupList;
        groups.measure(0, 0);
        groups.layout(0, 0, 1000, 2000);
        View fav = SettingsTest.find(groups, main.getString(R.string.fav));
        while (fav.getParent() != groups) {
            fav = (View) fav.getParent();
        }
        assertTrue(fav.performLongClick());
        idle();
        android.widget.ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(main.getString(R.string.close_fav),
                ((TextView) choices.getAdapter().getView(0, null, choices)).getText().toString());
    }

    @Test
    public void theInfoPaneOpensTheHistoryWhichPreviewsAnOlderVersionAndRestoresIt() throws Exception {
        String sheet = HistoryTest.putSheet();
        Sheet saved = SheetStore.getInstance().findSheet(sheet);
        saved.editContent(0, HistoryTest.SECOND);
        assertTrue(saved.waitForSave());
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();

        // The editor pane's more button shows the info pane, whose history button opens the history panel.
        main.editorFragment.moreButton.performClick();
        idle();
        main.editorInfoView.findViewById(R.id.history_btn).performClick();
        idle();
        Intent toHistory = shadowOf(main).getNextStartedActivityForResult().intent;
        wm_Tablet_HistoryActivity history = open(wm_Tablet_HistoryActivity.class, toHistory);
        idle();

        // Rows: the current text, then the saved first version, which is previewed.
        RecyclerView versions = ((HistoryFragment) page(history.fragmentManager)).historyView;
        versions.measure(0, 0);
        versions.layout(0, 0, 1000, 2000);
        versions.findViewHolderForAdapterPosition(4).itemView.performClick();
        SheetsTest.settle();
        HistoryPreviewFragment preview = (HistoryPreviewFragment) page(history.fragmentManager);
        assertEquals(HistoryTest.FIRST, preview.editor.getText().toString());

        // More -> Restore -> OK: the sheet has its first text again, in the editor pane too.
        preview.moreButton.performClick();
        popupItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(history.isFinishing());
        assertTrue(SheetStore.getInstance().findSheet(sheet).waitForSave());
        assertEquals(HistoryTest.FIRST, Database.getInstance().loadSheet(sheet).getContent());
        SheetsTest.settle();
        assertEquals(HistoryTest.FIRST, main.editorFragment.editor.getText().toString());
    }

    @Test
    public void theSettingsRowsOpenTheirPagesAndSigningOutLeadsToTheSignInScreen() throws Exception {
        FreshStores.signIn("reader@mail.example");
        ShadowLooper.idleMainLooper();
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();
        // The groups panel's menu: its third entry opens the settings panel.
        main.groupFragment.editButton.performClick();
        popupItem(2);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        wm_Tablet_SettingsActivity settings = open(wm_Tablet_SettingsActivity.class, toSettings);
        idle();

        // Each page row opens its page in the panel (back returns to the list); the others open screens.
        Object[][] pages = {{R.string.settings_general, StyleFragment.class}, {R.string.settings_adv, ShowFragment.class},
                {R.string.settings_privacy, PrivacySettingsFragment.class}, {R.string.settings_desktop, SettingsDownloadFragment.class}};
        for (Object[] row : pages) {
            settingsRow(settings, (Integer) row[0]);
            assertEquals(row[1], page(settings.fragmentManager).getClass());
            assertTrue(StartTest.shows(page(settings.fragmentManager).getView(), settings.getString((Integer) row[0])));
            settings.fragmentManager.popBackStackImmediate();
        }
        Object[][] screens = {{R.string.settings_unsubscribe, wm_Tablet_SettingsSubscribeActivity.class},
                {R.string.settings_tutorial, wm_HelpActivity.class}, {R.string.help_faq1, wm_HelpActivity.class},
                {R.string.feed_back, wm_HelpActivity.class}};
        for (Object[] row : screens) {
            settingsRow(settings, (Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // Account -> Sign out: the panel hands the sign-out to the main screen, which asks for a sign-in.
        settingsRow(settings, R.string.settings_account);
        RecyclerView account = ((AccountFragment) page(settings.fragmentManager)).getView().findViewById(R.id.account_view);
        SettingsTest.clickText(account, settings.getString(R.string.signout));
        idle();
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertFalse(UserAccount.getInstance().isLoggedIn());
        assertEquals(wm_LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFolderPasswordIsSetAndAnAlipayPaymentStaysUnpaid() throws Exception {
        FreshStores.signIn("payer@mail.example");
        ShadowLooper.idleMainLooper();
        wm_Tablet_SettingsLockPasswordActivity lock = open(wm_Tablet_SettingsLockPasswordActivity.class, null);
        idle();
        LockPasswordFragment form = (LockPasswordFragment) page(lock.fragmentManager);
        form.passwordLayout.getEditText().setText("2468");
        form.verificationLayout.getEditText().setText("2468");
        form.commitButton.performClick();
        AccountTest.await(() -> DisplayUtils.md5("2468").equals(UserAccount.getInstance().getLockPasswordMd5()));
        idle();
        assertTrue(lock.isFinishing());

        // The trial hint under the groups opens the subscription panel: the pay page packed for tablets.
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();
        main.groupFragment.trialHint.performClick();
        wm_Tablet_SettingsSubscribeActivity pay = open(wm_Tablet_SettingsSubscribeActivity.class, shadowOf(main).getNextStartedActivity());
        idle();
        assertTrue(shadowOf(pay.webView).getLastLoadedUrl().startsWith(Uri.fromFile(pay.indexFile) + "?theme="));

        // Its Alipay link makes an order, which the billing stand-in leaves unpaid.
        assertTrue(pay.webClient.shouldOverrideUrlLoading(pay.webView, link("renbevio://pay/ali/subscription/pro_year")));
        assertEquals("Alipay is not available", AccountTest.await(ShadowToast::getTextOfLatestToast));
        assertFalse(UserAccount.getInstance().isSubscribed());
    }

    @Test
    public void theEditorsAiMenuPolishAsksANewAccountForConsentAndLeavesTheSheetAlone() throws Exception {
        FreshStores.signIn("poet@mail.example");
        SheetStore.getInstance().saveSheetContent(SheetsTest.group("Work"), "Plan\nwrite the report");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();
        main.editorFragment.editor.setSelection(5, 21);
        AiTest.polish(main.keyboardView);

        Intent toPrivacy = shadowOf(main).getNextStartedActivity();
        assertEquals(wm_AIPrivacyActivity.class.getName(), toPrivacy.getComponent().getClassName());
        assertEquals("polish", toPrivacy.getStringExtra("ai_running_type"));
        assertEquals("Plan\nwrite the report", main.editorFragment.editor.getText().toString());
    }

    @Test
    public void aGroupsMenuNestsRenamesSortsAndDeletesIt() throws Exception {
        String gamma = SheetsTest.group("Gamma");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();

        // Long press on a group row: its menu dialog lists the group's actions.
        groupMenu(main, "Gamma", R.string.new_group);
        main.groupFragment.nameInput.setText("Kids");
        GroupsTest.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(gamma, GroupsTest.column("Kids", "parent_folder"));

        groupMenu(main, "Gamma", R.string.edit_group);
        main.groupFragment.nameInput.setText("Omega");
        GroupsTest.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(gamma, GroupsTest.rows("Omega").get(0).get(0));
        assertTrue(StartTest.shows(main.groupFragment.groupList, "Omega"));
        assertFalse(StartTest.shows(main.groupFragment.groupList, "Gamma"));

        groupMenu(main, "Omega", R.string.sort_group);
        entry(main.getString(R.string.sort_title));
        assertEquals("1", GroupsTest.column("Omega", "sort_type"));

        groupMenu(main, "Omega", R.string.del_group);
        GroupsTest.click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", GroupsTest.column("Omega", "parent_folder"));
    }

    @Test
    public void aGroupDraggedOverSeveralRowsKeepsItsPlaceAndOneDroppedOnAnotherNestsInIt() throws Exception {
        for (String title : new String[] {"Delta", "Gamma", "Beta", "Alpha"}) {
            SheetsTest.group(title);
        }
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();
        // The groups pane's menu: its second entry starts sorting.
        main.groupFragment.editButton.performClick();
        popupItem(1);
        RecyclerView list = main.groupFragment.groupList;

        // Alpha, Beta, Gamma, Delta top to bottom: Alpha dragged down past Delta lands last, and stays there.
        GroupsTest.drag(new TagDragCallback(main.groupFragment), list, "Alpha", "Delta", 100);
        assertEquals("[[Beta], [Gamma], [Delta], [Alpha]]", Database.getInstance().rawQuery(
                "SELECT title FROM groups WHERE parent_folder = '' AND guid NOT IN ('0', '1') ORDER BY rank", null).toString());

        // Beta dropped onto Delta goes into it.
        GroupsTest.drag(new TagDragCallback(main.groupFragment), list, "Beta", "Delta", 0);
        assertEquals(GroupsTest.rows("Delta").get(0).get(0), GroupsTest.column("Beta", "parent_folder"));
    }

    @Test
    public void aTagMadeFromASheetsMenuShowsInTheGroupsPaneAndFiltersTheSheets() throws Exception {
        SubscribeTest.signInSubscribed("tagger@mail.example"); // tags are a subscriber's feature
        String work = SheetsTest.group("Work");
        SheetStore.getInstance().saveSheetContent(work, "Shopping\nbread");
        String plan = SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();

        // The sheet's menu: Add tags, then a new tag in the picker. The sync running behind may
        // reload the sheets, which drops the one pressed (SheetFragment.getSheets); then it is
        // long-pressed again, as a user would.
        TagDialogFragment picker = null;
        for (int attempt = 0; picker == null && attempt < 3; attempt++) {
            assertTrue(row(main, "Plan").performLongClick());
            idle();
            entry(main.getString(R.string.tag_add));
            picker = (TagDialogFragment) main.getSupportFragmentManager().findFragmentByTag("wm_tag_picker");
        }
        TagsTest.find(picker.getDialog().getWindow().getDecorView(), main.getString(R.string.tag_create_new)).performClick();
        picker.nameEditor.setText("Urgent");
        picker.saveButton.performClick();
        SheetsTest.settle();
        assertEquals(1, SheetsTest.count("SELECT COUNT(*) FROM sheet_tags WHERE sheet_guid = ? AND tag_guid = ?", plan, TagsTest.guid("Urgent")));
        picker.dismiss();
        SheetsTest.settle();

        // The Tags row's arrow opens it on the tag, whose row shows only the sheet tagged. The pane
        // lists the new tag once the group thread has rebuilt its tree.
        AccountTest.await(() -> {
            Group tags = GroupManager.getInstance().findItem("tags_root");
            return tags != null && tags.children != null && !tags.children.isEmpty();
        });
        GroupsTest.row(main.groupFragment.groupList, main.getString(R.string.tags)).findViewById(R.id.group_access_view).performClick();
        SheetsTest.settle();
        GroupsTest.row(main.groupFragment.groupList, "Urgent").performClick();
        SheetsTest.settle();
        assertTrue(StartTest.shows(main.sheetFragment.sheetsView, "Plan"));
        assertFalse(StartTest.shows(main.sheetFragment.sheetsView, "Shopping"));
    }

    @Test
    public void aHeadingsOutlineOpensAsAMindMapBesideTheEditorAndANodeEditGoesBackIntoTheSheet() throws Exception {
        String group = SheetsTest.group("Work");
        SheetStore.getInstance().saveSheetContent(group, "# Plan\n- Write\n\t- Draft\n- Ship\n");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();

        // The mind map marker beside the heading in the editor pane opens the map over it.
        HeadingMarker marker = (HeadingMarker) main.editorFragment.editor.bulletMarkers.values().iterator().next();
        new EditorFocusRunnable(main.editorFragment.editor, marker, 1).run();
        MindMapTest.settle();
        wm_MindMapView map = main.mindMapView;
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(2, map.rootNode.children.size());
        Connector draft = map.rootNode.children.get(0).children.get(0);
        assertTrue(draft.text, draft.text.contains("Draft"));

        new MindMapTask(map, draft, 0).run();
        map.editor.setText("Outline");
        map.commitEdit();
        MindMapTest.settle();
        assertEquals("# Plan\n- Write\n\t- Outline\n- Ship\n", main.editorFragment.editor.getText().toString());

        // The close button hands the editor back.
        main.mindMapBackButton.performClick();
        MindMapTest.settle();
        assertFalse(main.mindMapOpen);
        assertTrue(main.editorFragment.editor.isEnabled());
    }

    @Test
    public void sheetsSelectedInThePaneEnableItsActionsWhoseDeleteMovesThemToTheTrash() throws Exception {
        wm_Tablet_MainActivity main = planAndShopping();

        // The pane's menu → Select; each sheet tapped is marked, and the actions button comes on.
        main.sheetFragment.groupEditButton.performClick();
        popupItem(0);
        SheetsTest.settle();
        assertFalse(main.sheetFragment.menuButton.isEnabled());
        row(main, "Plan").performClick();
        row(main, "Shopping").performClick();
        assertTrue(main.sheetFragment.menuButton.isEnabled());

        main.sheetFragment.menuButton.performClick();
        GroupPopupMenu actions = (GroupPopupMenu) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popupItem(actions.items.indexOf(main.getString(R.string.del_sheet)));
        SheetsTest.settle();
        assertEquals(2, SheetsTest.count("SELECT COUNT(*) FROM sheets WHERE folder = '1'"));
    }

    @Test
    public void filesOpenedWithTheAppBecomeSheetsOfTheChosenFolderWhichThePaneListsAtOnce() throws Exception {
        FreshStores.signIn("reader@mail.example");
        String work = SheetsTest.group("Work");
        String home = SheetsTest.group("Home");
        String market = "Night market\nbring small coins";
        String original = SheetStore.getInstance().saveSheetContent(work, market);
        File own = new File(RuntimeEnvironment.getApplication().getCacheDir(), "market.renbevio");
        assertTrue(SheetFileUtil.exportSheetFile(own, original));
        File md = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books.md");
        Files.writeString(md.toPath(), "# Books\nto read");
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.txt");
        Files.writeString(txt.toPath(), "Shopping\nbread");
        // {file, type, content, folder, its title, sheets of it there}: each folder is chosen first while another is shown, then
        // while it is shown; the app's own file once beside its original (kept as a copy), then with its original gone.
        Object[][] files = {{md, "text/markdown", "# Books\nto read", home, "Home", 1}, {txt, "text/plain", "Shopping\nbread", home, "Home", 1},
                {own, "application/octet-stream", market, work, "Work", 2}, {own, "application/octet-stream", market, work, "Work", 2}};
        for (Object[] file : files) {
            if (file == files[3]) {
                Database.getInstance().deleteSheet(original);
            }
            Activity launcher = open(wm_LuancherActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile((File) file[0]), (String) file[1]));
            wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, shadowOf(launcher).getNextStartedActivity());
            SheetsTest.settle();

            // The folder chooser lists the groups; the import thread makes the sheet, and the pane lists the folder with it.
            GroupSelectorDialogFragment chooser = (GroupSelectorDialogFragment) main.getSupportFragmentManager().findFragmentByTag("group_selector");
            tapAndJoin(GroupsTest.row(chooser.requireView().findViewById(R.id.group_list_view), (String) file[4]));
            if (file == files[2]) {
                ShadowLooper.idleMainLooper();
                SheetsTest.confirm();
            }
            SheetsTest.settle();
            assertEquals(file[3], main.sheetFragment.currentQuery);
            // The list is read again off the main thread; a busy machine may take longer than settle waits.
            AccountTest.await(() -> file[5].equals(rows(main.sheetFragment.sheetsView, ((String) file[2]).split("\n")[1])));
            assertEquals(file[5], SheetsTest.count("SELECT COUNT(*) FROM sheets WHERE folder = ? AND content = ?", (String) file[3], (String) file[2]));
        }
    }

    /** Taps the view and joins the plain threads the tap started (ExecutorUtil's nameless tasks). */
    static void tapAndJoin(View view) throws InterruptedException {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        view.performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10_000);
            }
        }
    }

    /** How many rows of the list show the text. */
    static int rows(RecyclerView list, String text) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            rows += StartTest.shows(list.getChildAt(i), text) ? 1 : 0;
        }
        return rows;
    }

    /** The main screen over the group Work with the sheets Plan and Shopping, the newer. */
    static wm_Tablet_MainActivity planAndShopping() {
        String work = SheetsTest.group("Work");
        SheetStore.getInstance().saveSheetContent(work, "Plan\nwrite the report");
        SheetStore.getInstance().saveSheetContent(work, "Shopping\nbread");
        wm_Tablet_MainActivity main = open(wm_Tablet_MainActivity.class, null);
        SheetsTest.settle();
        return main;
    }

    /** Long-presses the group pane's row showing title and taps the entry of its menu dialog. */
    static void groupMenu(wm_Tablet_MainActivity main, String title, int entry) {
        assertTrue(GroupsTest.row(main.groupFragment.groupList, title).performLongClick());
        idle();
        entry(main.getString(entry));
    }

    /** Taps the entry showing text in the list of the dialog last shown. */
    static void entry(String text) {
        android.widget.ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (StartTest.shows(items.getChildAt(i), text)) {
                items.performItemClick(items.getChildAt(i), i, i);
                SheetsTest.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    static final List<ActivityController<?>> opened = new ArrayList<>();

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Lets the panels' delayed starts and slide animations run. */
    static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static Fragment page(androidx.fragment.app.FragmentManager fragments) {
        return fragments.findFragmentById(R.id.content_layout);
    }

    /** Taps an entry of the popup menu last shown. */
    static void popupItem(int position) {
        RecyclerView items = ((GroupPopupMenu) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).recyclerView;
        items.measure(0, 0);
        items.layout(0, 0, 500, 500);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps a row of the settings list (laid out whole, as if scrolled to). */
    static void settingsRow(wm_Tablet_SettingsActivity settings, int title) throws Exception {
        RecyclerView list = settings.findViewById(R.id.settings_view);
        ShadowLooper.idleMainLooper();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        View row = SettingsTest.find(list, settings.getString(title));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        SheetsTest.settle();
    }

    /** A tap on a link in a web page. */
    static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The sheets pane's bound row showing text. */
    static View row(wm_Tablet_MainActivity main, String text) {
        return GroupsTest.row(main.sheetFragment.sheetsView, text);
    }
}

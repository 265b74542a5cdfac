package co.renbevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.text.style.StyleSpan;
import app.editor2.GroupManager;
import app.markdown.MarkdownParser3;
import app.editor2.SheetStore;
import app.sync.Database;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_SheetsActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.OutputStream;
import java.util.List;
import androidx.recyclerview.widget.RecyclerView;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_ScrollBar;
import androidx.core.widget.NestedScrollView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The editor: a sheet opened from the list is written, styled from the keyboard bar, undone and saved. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartTest.PHONE)
public class EditorTest {
    @org.junit.Rule public final FreshStores fresh = new FreshStores();

    @Test
    public void aSheetOpenedFromTheListIsWrittenFormattedUndoneAndSaved() {
        FreshStores.signIn("editor@mail.example");
        GroupManager.getInstance().addGroup("Drafts", "", null, () -> { });
        ShadowLooper.idleMainLooper();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Drafts"}).get(0).get(0);
        String sheet = SheetStore.getInstance().saveSheetContent(group, "Plan\nwrite the report");
        wm_SheetsActivity sheets = Robolectric.buildActivity(wm_SheetsActivity.class,
                new Intent().putExtra("group", group).putExtra("create_sheet", false)).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = find(sheets.sheetListFragment.getView(), RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(sheets).getNextStartedActivity();
        ActivityController<wm_EditorActivity> c = Robolectric.buildActivity(wm_EditorActivity.class, open).setup();
        wm_EditorActivity editorActivity = c.get();
        ShadowLooper.idleMainLooper();
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        assertEquals("Plan\nwrite the report", editor.getText().toString());
        assertFalse(bold(editor, editor.length() - 2));

        // Select a word and make it bold from the keyboard bar's style panel.
        editor.setSelection(editor.length() - 6, editor.length());
        editorActivity.findViewById(R.id.kb_style_btn).performClick();
        RecyclerView styles = editorActivity.findViewById(R.id.kb_style_view);
        styles.measure(0, 0);
        styles.layout(0, 0, 1000, 1000);
        styles.findViewHolderForAdapterPosition(6).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Plan\nwrite the **report**", editor.getText().toString());
        assertTrue(bold(editor, editor.length() - 4)); // shown in bold

        // Undo from the keyboard bar's undo row takes the bold back off.
        editorActivity.findViewById(R.id.kb_undo_btn).performClick();
        editorActivity.findViewById(R.id.kb_undo_left_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Plan\nwrite the report", editor.getText().toString());
        assertFalse(bold(editor, editor.length() - 2));

        // Type a word at the end.
        editor.setSelection(editor.length());
        editor.getText().insert(editor.length(), " today");
        ShadowLooper.idleMainLooper();

        // Leaving saves the text into the database; it is shown when the sheet is opened again.
        editorActivity.onBackPressed();
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        AccountTest.await(() -> "Plan\nwrite the report today".equals(
                Database.getInstance().loadSheet(sheet).getContent()));
        wm_EditorActivity again = Robolectric.buildActivity(wm_EditorActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Plan\nwrite the report today",
                ((wm_Editor) again.findViewById(R.id.edit_view)).getText().toString());
    }

    @Test
    public void theStylePanelsBlockItemsAndEscapeAndThePictureMenusLinkDoWhatTheySay() throws Exception {
        wm_EditorActivity editorActivity = open("styles@mail.example", "one\ntwo\nthree\nfour\nfive word");
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);

        // Ordered list, quote, code block, comment block and escape character, each on its own line.
        String[] words = {"one", "two", "three", "four", "word"};
        int[] items = {5, 10, 13, 14, 15};
        for (int i = 0; i < items.length; i++) {
            int start = editor.getText().toString().indexOf(words[i]);
            editor.setSelection(start, start + words[i].length());
            style(editorActivity, items[i]);
        }
        assertEquals("1. one\n> two\n`` three\n%% four\nfive \\word", editor.getText().toString());

        // The picture button's menu lists its five entries; "Add link" opens the link dialog.
        assertEquals(5, pictureMenu(editorActivity, 2).getAdapter().getCount());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.link_url_field));
    }

    @Test
    public void textTypedAfterAListIsMadeIsKeptInTheSheet() {
        wm_EditorActivity editorActivity = open("lists@mail.example", "Shopping\n");
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        // An ordered list on the empty last line, then a word typed there.
        editor.setSelection(editor.length());
        style(editorActivity, 5);
        editor.getText().insert(editor.length(), "milk");
        MindMapTest.settle();
        assertEquals("Shopping\n1. milk", editor.cacheEntry.getContent());
        // An unordered list made of the first line, then more typed at the end.
        editor.setSelection(0, 8);
        style(editorActivity, 4);
        editor.getText().insert(editor.length(), " and tea");
        MindMapTest.settle();
        assertEquals("- Shopping\n1. milk and tea", editor.cacheEntry.getContent());
    }

    @Test
    public void anItemOutdentedFromTheKeyboardBarTakesItsChildrenAlong() {
        wm_EditorActivity editorActivity = open("outdent@mail.example", "notes\n".repeat(5) + "- one\n\t- two\n\t\t- three\n\t\t\t- four\n\t\t- five");
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        editor.setSelection(editor.getText().toString().indexOf("two"));
        editorActivity.findViewById(R.id.kb_left_tab_btn).performClick();
        MindMapTest.settle();
        assertEquals("notes\n".repeat(5) + "- one\n- two\n\t- three\n\t\t- four\n\t- five", editor.getText().toString());
    }

    /** Picks the keyboard bar's style panel item. */
    static void style(wm_EditorActivity editorActivity, int item) {
        editorActivity.findViewById(R.id.kb_style_btn).performClick();
        RecyclerView styles = editorActivity.findViewById(R.id.kb_style_view);
        styles.measure(0, 0);
        styles.layout(0, 0, 1000, 1000);
        styles.findViewHolderForAdapterPosition(item).itemView.performClick();
        MindMapTest.settle();
    }

    @Test
    public void aPhotoTakenFromThePictureMenuIsInsertedAndACancelledOneIsNot() throws Exception {
        wm_EditorActivity editorActivity = open("camera@mail.example", "Trip\n");
        // The user allows the camera when asked.
        shadowOf(editorActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // "Take photo": the camera writes its picture to the uri it was given and returns OK.
        pictureMenu(editorActivity, 0);
        ShadowActivity.IntentForResult camera = shadowOf(editorActivity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (OutputStream out = editorActivity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editorActivity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        MindMapTest.settle();
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        assertEquals(1, editor.getLinkUrls().size());

        // A capture cancelled in the camera inserts nothing.
        pictureMenu(editorActivity, 0);
        shadowOf(editorActivity).receiveResult(shadowOf(editorActivity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        MindMapTest.settle();
        assertEquals(1, editor.getLinkUrls().size());

        // With "compress" chosen in the settings (a new account is also set so when its details come in),
        // a photo too large to keep as it is goes in compressed, under the photo's name.
        app.sync.DisplaySettings.getInstance().setImageType(1);
        pictureMenu(editorActivity, 0);
        camera = shadowOf(editorActivity).getNextStartedActivityForResult();
        try (OutputStream out = editorActivity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(2400, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editorActivity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        MindMapTest.settle();
        assertEquals(2, editor.getLinkUrls().size());
        assertTrue(editor.getText().toString().contains("?" + new java.io.File(editorActivity.cameraImagePath).getName() + "?2160x18?"));
    }

    @Test
    public void theKeyboardDeletesOnlyWhatItNamesAfterTheCaret() {
        wm_EditorActivity editorActivity = open("keys@mail.example", "abc");
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        InputConnection input = editor.onCreateInputConnection(new EditorInfo());
        // Nothing follows a caret at the end, so nothing is deleted.
        editor.setSelection(3);
        input.deleteSurroundingText(0, 1);
        assertEquals("abc", editor.getText().toString());
        // "All after the caret" deletes what follows it.
        editor.setSelection(1);
        input.deleteSurroundingText(0, Integer.MAX_VALUE);
        assertEquals("a", editor.getText().toString());
    }

    /** The editor on a new sheet holding text, in a group of a newly signed-in account. */
    static wm_EditorActivity open(String email, String text) {
        FreshStores.signIn(email);
        GroupManager.getInstance().addGroup("Drafts", "", null, () -> { });
        MindMapTest.settle();
        String group = Database.getInstance().rawQuery(
                "SELECT guid FROM groups WHERE title = ?", new String[] {"Drafts"}).get(0).get(0);
        String sheet = SheetStore.getInstance().saveSheetContent(group, text);
        wm_EditorActivity editorActivity = Robolectric.buildActivity(wm_EditorActivity.class, new Intent()
                .putExtra("sheet_id", sheet).putExtra("group_title", "Drafts")).setup().get();
        MindMapTest.settle();
        return editorActivity;
    }

    /** Opens the keyboard bar's picture menu and picks its entry item; returns the menu. */
    static ListView pictureMenu(wm_EditorActivity editorActivity, int item) {
        editorActivity.findViewById(R.id.kb_image_btn).performClick();
        MindMapTest.settle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(editorActivity.getWindowManager())).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 1000);
        menu.performItemClick(menu.getChildAt(item), item, menu.getAdapter().getItemId(item));
        MindMapTest.settle();
        return menu;
    }

    @Test
    public void theScrollBarOfALongSheetOpensItsOutlineAndAHeadingTappedThereIsScrolledTo() {
        String group = SheetsTest.group("Drafts");
        String body = "a line of the plan\n".repeat(40);
        String sheet = SheetStore.getInstance().saveSheetContent(group, "# Start\n" + body + "# Middle\n" + body + "# End\n" + body);
        wm_EditorActivity editorActivity = Robolectric.buildActivity(wm_EditorActivity.class, new Intent()
                .putExtra("sheet_id", sheet).putExtra("group_title", "Drafts")).setup().get();
        MindMapTest.settle();
        wm_ScrollBar bar = editorActivity.findViewById(R.id.scroll_bar);
        NestedScrollView scrollView = editorActivity.findViewById(R.id.scroll_view);
        assertEquals(View.VISIBLE, bar.getVisibility()); // shown once laid out, the sheet being longer than the screen

        // A tap on the thumb (where the bar draws it) lists the headings; a tap on "Middle" scrolls to it.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        Rect thumb = bar.thumbRegion.getBounds();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, thumb.centerX(), thumb.centerY(), 0));
        MindMapTest.settle();
        RecyclerView headings = editorActivity.findViewById(R.id.items_view);
        assertEquals(3, headings.getChildCount()); // the rows the panel shows, as the window lays it out
        TextView middle = headings.getChildAt(1).findViewById(R.id.item_title);
        assertEquals("Middle", middle.getText().toString());
        headings.getChildAt(1).performClick();
        MindMapTest.settle();
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        int line = editor.getLayout().getLineForOffset(editor.getText().toString().indexOf("Middle"));
        int top = editor.getTop() + editor.getTotalPaddingTop() + editor.getLayout().getLineTop(line);
        assertTrue(top >= scrollView.getScrollY() && top < scrollView.getScrollY() + scrollView.getHeight());
        assertEquals(View.GONE, bar.getVisibility()); // hidden after the jump, shown again as the sheet scrolls
        scrollView.scrollBy(0, -300);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void aFootnoteCopiedFromItsMarkersMenuPastesBackWithItsText() {
        String footnote = MarkdownParser3.encodeFootnote("due on friday");
        wm_EditorActivity editorActivity = open("footnote@mail.example", "write the report" + footnote + "\nsend it");
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);

        // The marker selected, as a tap on it selects it, opens its floating menu; Copy puts it on the clipboard.
        int marker = editor.getText().toString().indexOf(footnote);
        editor.setSelection(marker, marker + footnote.length());
        MindMapTest.settle();
        assertTrue(editor.actionMode.getMenu().performIdentifierAction(android.R.id.copy, 0));

        // Pasted at the end of the sheet, the footnote comes back with its text, not a hash.
        editor.setSelection(editor.length());
        editor.onTextContextMenuItem(android.R.id.paste);
        MindMapTest.settle();
        assertEquals("write the report" + footnote + "\nsend it" + footnote, editor.getText().toString());
    }

    @Test
    public void aMarkdownTablePastedBecomesATableThatKeepsItsCells() {
        wm_EditorActivity editorActivity = open("paste@mail.example", "Rooms\n");
        wm_Editor editor = editorActivity.findViewById(R.id.edit_view);
        ((android.content.ClipboardManager) editorActivity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", "| day | room |\n| --- | --- |\n| monday | 4b |"));
        editor.setSelection(editor.length());
        editor.onTextContextMenuItem(android.R.id.paste);
        MindMapTest.settle();
        String text = editor.getText().toString();
        String reference = text.substring(text.indexOf("![tbl:") + 6, text.lastIndexOf(']'));
        assertEquals("4b", new app.editor2.TableDocument(reference).getCell(1, 1));
    }

    static boolean bold(wm_Editor editor, int index) {
        for (StyleSpan span : editor.getText().getSpans(index, index + 1, StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) return true;
        }
        return false;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Runs the tablet note editor screen: initViews finds the editor, scroll view, scroll bar, slider
 * bar and muse view and wires their listeners, and the implemented listener interfaces route
 * editor callbacks to dialogs, other screens or the host activity's keyboard view. Keyboard
 * geometry lives in keyboardOffset, pendingKeyboard, hardwareKeyboard, readonlyMode,
 * keyboardLocked and keyboardCollapsed. restoreKeyboardState chooses between applyKeyboardOffset
 * and applyReadonlyOffset, and both end in updateKeyboardLayout and layoutFootnotePanel. A
 * footnote overlay is added to rootLayout by showDialog and removed by closeFootnoteEditor; while
 * it is open, refreshUi and getActiveEditor work on the footnote editor. Bus events that arrive
 * while the inherited stopped flag is set are queued and replayed in onVisible. Most
 * requireActivity calls cast the host to wm_Tablet_MainActivity, so that activity must be the
 * host.
 */
package app.ui2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui.DeferredTask;
import app.editor.EditorEventListener;
import app.editor.EditorListener;
import app.editor.MapResultCallback;
import app.editor.NotifyingSpannableBuilder;
import app.editor.ResultListener;
import app.editor.RowColumnPair;
import app.editor.ScrollBarListener;
import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;
import app.events.GroupEvent;
import app.events.SheetEvent;
import app.mindmap.layout.ActionTask;
import app.mindmap.layout.MindMapRequest;
import app.mindmap.layout.OutlineLayout;
import app.sync.AttachmentCache;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DownloadState;
import app.sync.ExecutorUtil;
import app.sync.UiHandler;
import app.sync.UserAccount;
import app.theme.ThemeManager;
import app.ui.DialogDismissListener;
import app.ui.DialogDismissListener2;
import app.ui.DialogShowListener;
import app.ui.DialogShowListener3;
import app.ui.DismissHandler;
import app.ui.EditorConfirmListener;
import app.ui.FootnoteDialogClickListener;
import app.ui.ScreenClickListener;
import app.ui.ScreenEnumUtil;
import app.ui.ScrollChangeListener;

import co.renbevio.android.activities.wm_ImagePreviewActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_FootnoteEditor;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.editor.wm_ScrollView;
import co.renbevio.android.editor.wm_SliderBar;
import co.renbevio.android.mindmap.wm_MindMapView;
import co.renbevio.android.tablet.wm_Tablet_EditorMuseView;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import co.renbevio.android.tablet.wm_Tablet_TableActivity;
import co.renbevio.android.wm_Application;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import org.greenrobot.eventbus.Subscribe;
import app.sync.FileCopier;

public class TabletEditorFragment extends BaseFragment
    implements EditorListener, ResultListener, EditorEventListener, MapResultCallback,
    ScrollBarListener {

    // Small keyboard offsets are raised to a minimum height.
    public static int adjustOffset(int i) {
        // On a compact display any offset below 300 becomes 800; elsewhere it becomes 910. Offsets
        // of 300 or more pass through unchanged: adjustOffset(120) gives 800 compact and 910
        // otherwise, while adjustOffset(400) gives 400 in both cases.
        if (DisplayUtils.isCompact()) {
            if (i >= 300) {
                return i;
            }
            return 800;
        }
        return i < 300 ? 910 : i;
    }

    /**
     * Returns whether the soft keyboard may open on focus. Non-editor views return true and are
     * left untouched. For the editor the flag is also written onto the view, false when the
     * configuration reports a QWERTY hardware keyboard, so focusViewDelayed and exitReadonlyMode
     * can use the result to decide whether to hide the IME.
     */
    public static boolean applySoftInputPolicy(View v) {
        if (!(v instanceof wm_Editor)) {
            return true;
        }
        boolean enabled = v.getResources().getConfiguration().keyboard
            != Configuration.KEYBOARD_QWERTY;
        ((wm_Editor) v).setShowSoftInputOnFocus(enabled);
        return enabled;
    }

    /**
     * The main editor. It stays non-null from initViews on, and most methods here use it without a
     * null check.
     */
    public wm_Editor editor;
    public ImageView readonlyButton;
    /**
     * Set while the note is read-only. It picks applyReadonlyOffset over applyKeyboardOffset for a
     * zero height, hides the caret and is cleared by exitReadonlyMode.
     */
    public boolean readonlyMode;
    /**
     * When set, heights pass through adjustOffset and applyKeyboardOffset resizes the keyboard
     * view instead of resetting it; applyReadonlyOffset and insertLinkInEditor clear it.
     */
    public boolean pendingKeyboard;
    /**
     * Last height stored by applyReadonlyOffset. It is zeroed by the non-pending path of
     * applyKeyboardOffset and read by getCount, beginSuspend and layoutFootnotePanel.
     */
    public int keyboardOffset;
    public wm_ScrollBar scrollBar;
    public wm_SliderBar sliderBar;
    public wm_ScrollView scrollView;
    /**
     * Refreshed from the configuration by restoreKeyboardState and exitReadonlyMode; hideKeyboard
     * passes it back into restoreKeyboardState.
     */
    public boolean hardwareKeyboard = false;
    public boolean keyboardLocked;
    public boolean keyboardCollapsed;
    /**
     * Guid of the sheet shown; updateEditorState treats null or an unknown guid as an empty page.
     */
    public String sheetGuid;
    public AppBarLayout appBar;
    public FrameLayout rootLayout;
    public ProgressBar loadingView;
    public TextView noDataView;
    public ImageView lockView;
    public View footnoteView;
    public View footnotePanel;
    public wm_FootnoteEditor footnoteEditor;
    /**
     * Selection captured when the footnote overlay opened; closeFootnoteEditor uses it as the
     * range to replace.
     */
    public RowColumnPair footnoteSelection;
    public View maskView;
    public ImageView fullButton;
    public ImageView moreButton;
    public wm_Tablet_EditorMuseView museView;
    public float touchStartX = 0.0f;
    public float touchStartY = 0.0f;
    /**
     * True between beginSuspend and finishSuspend; while set, updateKeyboardLayout and setLoading
     * skip openSheetOnShow.
     */
    public boolean layoutSuspended;
    /**
     * Chooses the longer 1200 ms delay in scheduleRestore; beginSuspend sets it when a keyboard
     * offset was in effect.
     */
    public boolean slowRelayout;
    /**
     * Dim state of the sheet panel captured on the first beginSuspend of a suspension and replayed
     * by finishSuspend.
     */
    public boolean panelWasOpen;
    /**
     * GroupEvents held while the fragment is stopped; onVisible drains them with a single state
     * refresh.
     */
    public final ArrayList pendingEvents = new ArrayList();
    /**
     * SheetEvents held until applyPendingUpdates can hand their sheets to the editor.
     */
    public final ArrayList pendingUpdates = new ArrayList();

    /**
     * Delayed relayout task. scheduleRestore posts it on rootLayout, and beginSuspend and
     * finishSuspend remove it so at most one copy is queued.
     */
    public final FragmentTask relayoutTask = new FragmentTask(this, 0);
    public final DeferredTask keyboardTask = new DeferredTask(11, this);
    /**
     * The activity result API requires launchers to be registered before the fragment is created,
     * which field initializers satisfy. Each handler gets its own index; index 4 is reused in
     * showDialog as a window insets listener.
     */
    public final ActivityResultLauncher cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
    public final ActivityResultLauncher pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultHandler(this, 1));
    public final ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 2));
    public final ActivityResultLauncher storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 3));
    public Dialog dialog;
    /**
     * Weak reference to the host activity, checked for null before each use so a callback arriving
     * after the activity is gone returns quietly.
     */
    public WeakReference activityRef;
    /**
     * Absolute path of the temp file created by takePhoto for the camera to write into.
     */
    public String photoPath;
    /**
     * Attachment name set by insertText and read by saveImageToGallery, including the retry after
     * the storage permission request.
     */
    public String imageName;

    /**
     * Ends a suspension begun by beginSuspend. The flag is read before it is cleared so the sheet
     * dim animation replays only when a suspension was actually active; a repeated call just
     * cancels any pending relayout and does nothing else.
     */
    public final void finishSuspend() {
        boolean wasSuspended = this.layoutSuspended;
        if (this.rootLayout != null) {
            this.rootLayout.removeCallbacks(this.relayoutTask);
        }
        this.layoutSuspended = false;
        this.slowRelayout = false;
        if (wasSuspended) {
            // requireActivity throws when the fragment is detached, so the dim step is skipped
            // then.
            if (isAdded()) {
                wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) requireActivity();
                boolean z = this.panelWasOpen;
                SheetFragment sheetFragment = wm_tablet_mainactivity.sheetFragment;
                if (sheetFragment != null) {
                    sheetFragment.animateDim(z);
                }
            }
        }
    }

    @Override
    public final int getLayoutId() {
        return co.renbevio.android.R.layout.wm_tablet_fragment_editor;
    }

    /**
     * Undoes finishEdit: the editor and scrolling are enabled again and the spinner is hidden.
     */
    @Override
    public final void onCancel() {
        this.editor.setEnabled(true);
        this.loadingView.setVisibility(View.GONE);
        this.scrollView.set_scrolling_enabled(true);
    }

    /**
     * Blocks input while a long edit runs: spinner shown, editor and scrolling disabled until
     * onCancel.
     */
    @Override
    public final void finishEdit() {
        this.loadingView.setVisibility(View.VISIBLE);
        this.editor.setEnabled(false);
        this.scrollView.set_scrolling_enabled(false);
    }

    /**
     * The isAdded guard keeps requireActivity from throwing when the callback arrives after
     * detach.
     */
    @Override
    public final void onDismissed() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateUndoButtons();
        }
    }

    @Override
    public final void onFinished() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateTabButtons();
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateImageButtonState();
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateNavButtons();
        }
    }

    /**
     * While the footnote overlay is open, focus on the main editor is handed to the footnote
     * editor and nothing else changes. Otherwise a collapsed keyboard view is expanded again, then
     * the stored offset and hardware flag go to restoreKeyboardState with the keyboard view's own
     * focus as the third argument.
     */
    @Override
    public final void hideKeyboard() {
        if (isFootnoteOpen() && this.editor.isFocused()) {
            this.footnoteEditor.requestFocus();
            return;
        }
        if (this.keyboardCollapsed && this.editor.isFocused()) {
            this.keyboardCollapsed = false;
            if (isAdded()) {
                ((wm_Tablet_MainActivity) requireActivity()).keyboardView.resetLayout();
            }
        }
        restoreKeyboardState(this.keyboardOffset, this.hardwareKeyboard, ((wm_Tablet_MainActivity) requireActivity()).keyboardView.hasFocus());
    }

    /**
     * An open footnote overlay counts as editor focus whether or not its editor holds focus.
     */
    public final boolean hasEditorFocus() {
        return this.editor.isFocused() || isFootnoteOpen();
    }

    /**
     * The overlay is open only while its view is attached to a parent and the footnote editor is
     * set; closeFootnoteEditor clears both, so a detached view reads as closed.
     */
    public final boolean isFootnoteOpen() {
        View view = this.footnoteView;
        return view != null && view.getParent() != null && this.footnoteEditor != null;
    }

    /**
     * Ignored in read-only mode or while a footnote is edited, and when checkAiAccess refuses the
     * guid. pendingKeyboard is cleared first so that refreshUi, through applyKeyboardOffset(0),
     * takes the reset path: padding and keyboardOffset drop to 0 and the caret is hidden before
     * the prompt is inserted.
     */
    public final void insertLinkInEditor(String link, String guid, String name) {
        if (this.readonlyMode || isFootnoteOpen()) {
            return;
        }
        if (isAdded() && !((wm_Tablet_MainActivity) requireActivity()).checkAiAccess(guid, false)) {
            return;
        }
        this.pendingKeyboard = false;
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).hideKeyboardNow();
        }
        refreshUi();
        this.editor.insertAiPrompt(link, guid, name);
    }

    /**
     * Hides the keyboard, then opens the link through a chooser with no title, so the user picks
     * the handling app.
     */
    @Override
    public final void openLink(String link) {
        refreshUi();
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(link));
        startActivity(Intent.createChooser(intent, null));
    }

    @Override
    public final void dismiss() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateTabButtons();
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateImageButtonState();
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateNavButtons();
        }
    }

    /**
     * Only acts in read-only mode with a root layout; the task is posted so it runs after the
     * current layout pass.
     */
    public final void relayoutIfPending() {
        if (!this.readonlyMode || rootLayout == null) {
            return;
        }
        rootLayout.post(new FragmentTask(this, 1));
    }

    @Override
    public final void refresh() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.updateUndoButtons();
        }
    }

    /**
     * Works on whichever editor is active, the footnote editor while the overlay is open. The IME
     * is hidden through that view's window token and its focus cleared, then
     * applyKeyboardOffset(0) settles padding; with pendingKeyboard set, that resizes the keyboard
     * view to height 0.
     */
    @Override
    public final void refreshUi() {
        // input_method is the value of Context.INPUT_METHOD_SERVICE.
        InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService("input_method");
        View view = isFootnoteOpen() ? this.footnoteEditor : this.editor;
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
        applyKeyboardOffset(0);
    }

    /**
     * Only events flagged contentChanged with a non-empty guid in their data map reach the editor;
     * the rest are dropped. The queue is cleared after the loop, so each event is applied once
     * whether it came through onEvent or onVisible.
     */
    public final void applyPendingUpdates() {
        ArrayList arrayList = this.pendingUpdates;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            SheetEvent sheetEvent = (SheetEvent) arrayList.get(i);
            if (sheetEvent.contentChanged) {
                String s = (String) sheetEvent.data.get("guid");
                if (!TextUtils.isEmpty(s)) {
                    Sheet findSheet = SheetStore.getInstance().findSheet(s);
                    this.editor.set_sheet_with_content_updated(findSheet);
                }
            }
        }
        arrayList.clear();
    }

    /**
     * true shows the mask and disables both toolbar buttons and the editor; false reverses each
     * step.
     */
    public final void setLockedUi(boolean z) {
        if (z) {
            this.maskView.setVisibility(View.VISIBLE);
            this.fullButton.setEnabled(false);
            this.moreButton.setEnabled(false);
            this.editor.setEnabled(false);
        } else {
            this.maskView.setVisibility(View.GONE);
            this.fullButton.setEnabled(true);
            this.moreButton.setEnabled(true);
            this.editor.setEnabled(true);
        }
    }

    /**
     * Does nothing without an image name or when the attachment cache has no original file. The
     * copy goes into the shared Pictures directory under a fixed prefix plus the name, its
     * modification time is set to now, and a media scanner broadcast makes it appear in the
     * gallery.
     */
    public final void saveImageToGallery() {
        if (TextUtils.isEmpty(imageName)) {
            return;
        }
        File original = AttachmentCache.getInstance().getOriginal(imageName);
        if (original != null) {
            File storagePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The mkdirs result is not checked; a directory that cannot be created surfaces as an
            // IOException from the copy.
            if (!storagePublicDirectory.exists()) {
                storagePublicDirectory.mkdirs();
            }
            File file = new File(storagePublicDirectory, "IMG_renbevio_" + imageName);
            try {
                FileCopier.copy(original, file);
                file.setLastModified(new Date().getTime());
                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                intent.setData(Uri.fromFile(file));
                requireActivity().sendBroadcast(intent);
                Toast.makeText(requireActivity(), co.renbevio.android.R.string.saved, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                file.delete();
                Toast.makeText(requireActivity(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The temp file name is "IMG_", the time as yyyyMMdd_HHmmss, "_", a random suffix and ".jpeg".
     * It lives in the app-specific pictures directory. If the file cannot be created, the camera
     * is not launched and the error is shown.
     */
    public final void takePhoto() {
        // Hides the keyboard before handing control to the camera.
        refreshUi();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String prefix = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + "_";
        File picturesDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Uri uri = null;
        File file = null;
        try {
            file = File.createTempFile(prefix, ".jpeg", picturesDir);
        } catch (IOException e) {
            Toast.makeText(requireActivity(), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), Toast.LENGTH_LONG).show();
        }
        if (file != null) {
            // The path is kept in a field because the camera result arrives later through the
            // launcher's handler.
            this.photoPath = file.getAbsolutePath();
            // FileProvider needs the authority to match a provider declared in the manifest; here
            // it is the package name plus .fileprovider, and a mismatch throws.
            uri = FileProvider.getUriForFile(requireContext(), requireActivity().getPackageName() + ".fileprovider", file);
        }
        if (uri != null) {
            // output is MediaStore.EXTRA_OUTPUT, and flag 2 is
            // Intent.FLAG_GRANT_WRITE_URI_PERMISSION, which lets the camera app write to the
            // content URI.
            intent.putExtra("output", uri);
            intent.addFlags(2);
            this.cameraLauncher.launch(intent);
        }
    }

    @Override
    public final void onFlagChanged(int count, boolean done) {
        // setItemChecked shows a toast whose text is the string resource with id count.
        setItemChecked(count, done);
    }

    /**
     * Opens the keyboard view's AI input with the given name, then posts EditorLayoutTask with
     * item_id after 300 ms so it runs once the input has opened.
     */
    @Override
    public final void selectItem(int item_id, String item_name) {
        int keyboard_height = item_id;
        String lang_name = item_name;

        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity())
                .keyboardView
                .openAiInput(lang_name);
        }
        UiHandler.postDelayed(new EditorLayoutTask(this, keyboard_height, 1), 300L);
    }

    @Override
    public final int getCount() {
        // 2 is Configuration.KEYBOARD_QWERTY, a hardware keyboard. The keyboard view's focus is
        // consulted only in that case.
        int i = wm_Application.instance.getResources().getConfiguration().keyboard;
        boolean is_hardware = (i == 2);
        boolean himself = false;
        if (is_hardware && this.isAdded())
        {
            himself = ((wm_Tablet_MainActivity) this.requireActivity()).keyboardView.hasFocus();
        }
        int offset;
        // This branch covers no hardware keyboard, or a hardware keyboard with neither the editor
        // nor the keyboard view focused. Only here is a zero offset replaced by minus the actions
        // bar height, which cancels the later subtraction of that bar.
        if (!is_hardware || !this.editor.isFocused() && !himself)
        {
            if (this.pendingKeyboard) {
                offset = adjustOffset(this.keyboardOffset);
            }
            else
            {
                offset = this.keyboardOffset;
                if (offset == 0)
                    offset = - (this.isAdded() ? ((wm_Tablet_MainActivity) this.requireActivity()).keyboardView
                    .get_keyboard_actions_bar_height()
                    : DisplayUtils.dpToPx(50f, true));

            }

        }
        else if (this.pendingKeyboard)
        {
            offset = adjustOffset(this.keyboardOffset);
        }
        else
        {
            offset = keyboardOffset;
        }

        // actionBarSize comes from the activity theme and stays 0 when detached or when the
        // attribute does not resolve.
        int action_bar_height = 0;
        if (isAdded())
        {
            TypedValue tv = new TypedValue();
            if (requireActivity().getTheme().
                      resolveAttribute(android.R.attr.actionBarSize, tv, true))
                action_bar_height = TypedValue.complexToDimensionPixelSize(tv.data,
                                                  getResources().getDisplayMetrics());
        }
        // Falls back to 50 dp when detached, matching the fallback used for the negative offset
        // above.
        int keyboard_action_bar_height = DisplayUtils.dpToPx(50f, true);
        if (isAdded())
            keyboard_action_bar_height =
                ((wm_Tablet_MainActivity) requireActivity()).keyboardView.get_keyboard_actions_bar_height();

        int h = wm_Application.getScreenHeight();

        // Example: screen 2000, action bar 112, actions bar 100, offset 0, not pending, no
        // hardware keyboard: offset becomes -100, and 2000 - 112 + 100 - 100 = 1888. With
        // pendingKeyboard set and keyboardOffset 120 on a non-compact display, offset is 910 and
        // the result is 2000 - 112 - 910 - 100 = 878.
        int count = h - action_bar_height - offset
                    - keyboard_action_bar_height;

        return count;
    }

    @Override
    public final void setItemChecked(int count, boolean done) {
        // makeText with an int treats count as a string resource id; done selects duration 1,
        // LENGTH_LONG, otherwise 0, LENGTH_SHORT.
        Toast.makeText(requireContext(), count, done ? 1 : 0).show();
    }

    /**
     * Asks before deleting all text. label goes to the confirm listener with index 1, cancel only
     * dismisses, and the window styling is applied only when the dialog has a window.
     */
    @Override
    public final void setEnabledState(boolean label) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                requireContext(), co.renbevio.android.R.style.alert_dialog_theme);
        builder.setMessage(co.renbevio.android.R.string.delete_all_text_warn);

        String text1 = getString(co.renbevio.android.R.string.delete_all_text_confirm);
        builder.setPositiveButton(text1, new EditorConfirmListener(this, label, 1));

        String text2 = getString(co.renbevio.android.R.string.cancel);

        builder.setNegativeButton(text2, new DialogDismissListener(10));

        AlertDialog dialogue = builder.create();
        dialogue.setOnShowListener(new DialogShowListener(dialogue, 27));
        if (dialogue.getWindow() != null) {
            dialogue.getWindow().setWindowAnimations(co.renbevio.android.R.style.dialog);
            dialogue.getWindow().setBackgroundDrawable(new ColorDrawable(
                    ThemeManager.getInstance().theme.dialogBackgroundColor()));
        }
        showDialog(dialogue);
    }

    /**
     * Every view is null-checked, so this can run before initViews has set the fields. The scroll
     * bar reloads its thumb bitmap from the theme's drag bar resource, and the muse view redraws
     * only when the theme name differs from the one it last recorded.
     */
    @Override
    public final void applyTheme() {
        View view = this.noDataView;
        if (view != null) {
            view.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        ImageView imageView = this.lockView;
        if (imageView != null) {
            imageView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
            this.lockView.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        }
        FrameLayout frameLayout = this.rootLayout;
        if (frameLayout != null) {
            frameLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        AppBarLayout appBarLayout = this.appBar;
        if (appBarLayout != null) {
            appBarLayout.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        wm_ScrollView scrollView = this.scrollView;
        if (scrollView != null) {
            scrollView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        }
        wm_SliderBar slideBar = this.sliderBar;
        if (slideBar != null) {
            slideBar.refreshColors();
        }
        wm_ScrollBar scrollBar = this.scrollBar;
        if (scrollBar != null) {
            // The cast assumes dragBarRes is a bitmap resource; the cached width and height must
            // follow the bitmap so the thumb is measured with the new image.
            BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(scrollBar.getResources(), ThemeManager.getInstance().theme.dragBarRes, null);
            if (drawable != null) {
                scrollBar.thumbBitmap = drawable.getBitmap();
                scrollBar.thumbWidth = scrollBar.thumbBitmap.getWidth();
                scrollBar.thumbHeight = scrollBar.thumbBitmap.getHeight();
            }
            scrollBar.invalidate();
        }
        ImageView imageView2 = this.fullButton;
        if (imageView2 != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, imageView2);
        }
        ImageView imageView3 = this.moreButton;
        if (imageView3 != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, imageView3);
        }
        ImageView imageView4 = this.readonlyButton;
        if (imageView4 != null) {
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, imageView4);
        }
        wm_Tablet_EditorMuseView museView = this.museView;
        if (museView != null) {
            museView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
            museView.contentview.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
            museView.progressBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));
            museView.fullButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor()));
            String themeName = ThemeManager.getInstance().getCurrentThemeName();
            // Recording the name after the redraw makes later calls with the same theme skip
            // refreshVisibility.
            if (!themeName.equals(museView.themeKey)) {
                museView.refreshVisibility();
                museView.themeKey = themeName;
            }
        }
    }

    /**
     * Stores the image name first so saveImageToGallery can also run later from the permission
     * result.
     */
    @Override
    public final void insertText(String imageName) {
        String str = imageName;

        this.imageName = str;
        // Below API 30 writing to the shared Pictures directory needs WRITE_EXTERNAL_STORAGE. It
        // saves at once when granted and otherwise starts the permission request; from API 30 on
        // it saves without asking.
        if (Build.VERSION.SDK_INT < 30) {
            if (ContextCompat
                        .checkSelfPermission(requireActivity(),
                                "android.permission.WRITE_EXTERNAL_STORAGE")
                    == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery();
            } else {
                storagePermissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        } else {
            saveImageToGallery();
        }
    }

    @Override
    public void onVisible() {
        // Nothing runs when the queue is empty. Queued sheet updates are applied after the group
        // state refresh.
        Iterator it = pendingEvents.iterator();
        // One refresh covers every queued event.
        if (it.hasNext()) {
            it.next();
            updateEditorState();
        }
        pendingEvents.clear();
        applyPendingUpdates();
    }

    @Override
    public final void sendPrompt(String str, String str2, String str3, RowColumnPair selection) {
        // Opens the link dialog for the main editor at the given selection, with no footnote
        // editor.
        showLinkDialog(str, str2, str3, selection, null);
    }

    @Override
    public final void setHint(String str) {
        Toast.makeText(requireContext(), str, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void onText(String str) {
        if (isAdded()) {
            String str2 = Database.name;
            Uri parse = Uri.parse(str);
            if (TextUtils.isEmpty(parse.getScheme()) && str.contains("@")) {
                parse = Uri.parse("mailto:" + str);
            }
            String scheme = parse.getScheme();
            if (scheme == null) {
                scheme = "";
            }
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme)) {
                Intent intent = new Intent("android.intent.action.VIEW", parse);
                startActivity(Intent.createChooser(intent, null));
            }
        }
    }

    /**
     * Requires a live activity in activityRef. Non-subscribers get the subscription dialog;
     * subscribers open the table screen with the paragraph location and table text under request
     * code 7004.
     */
    @Override
    public final void replaceTextAt(int location, String content) {
        WeakReference weakReference = this.activityRef;
        wm_Tablet_MainActivity wm_tablet_mainactivity;
        if (weakReference == null || weakReference.get() == null) {
            return;
        }
        wm_tablet_mainactivity = (wm_Tablet_MainActivity) this.activityRef.get();
        if (!UserAccount.getInstance().isSubscribed()) {
            wm_tablet_mainactivity.showSubscribeDialog(wm_tablet_mainactivity.getString(co.renbevio.android.R.string.table_sub_alert));
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("para_location", location);
            bundle.putString("table_text", content);
            wm_tablet_mainactivity.startScreenWithBundle(wm_tablet_mainactivity, wm_Tablet_TableActivity.class, bundle, 7004);
        }
    }

    /**
     * Opens the image preview with the tapped name as default key and every link URL in the editor
     * as the full list, then clears focus and hides the keyboard.
     */
    @Override
    public final void setTitle2(String nameo) {

        if (!this.isAdded())
        {
            return;
        }

        ArrayList linkUrls = this.editor
                .getLinkUrls();

        Bundle bundle = new Bundle();
        bundle.putString("default_key", nameo);
        bundle.putStringArrayList("all_keys", linkUrls);
        ((wm_Tablet_MainActivity) this.requireActivity())
            .startScreenWithBundle((wm_Tablet_MainActivity) this.requireActivity(),
                    wm_ImagePreviewActivity.class, bundle, 0);
        this.editor.clearFocus();
        this.refreshUi();
    }

    /**
     * Same preview launch as setTitle2 but with a caller-supplied list; the keyboard is hidden
     * after the launch.
     */
    @Override
    public final void onNamesUpdated(String str, ArrayList arrayList) {
        if (!isAdded()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("default_key", str);
        bundle.putStringArrayList("all_keys", arrayList);
        ((wm_Tablet_MainActivity) requireActivity()).startScreenWithBundle((wm_Tablet_MainActivity) requireActivity(), wm_ImagePreviewActivity.class, bundle, 0);
        refreshUi();
    }

    @Override
    public final void onNameUpdated(String str) {
        openLink(str);
    }

    /**
     * Opens the link dialog for the footnote editor with no selection.
     */
    @Override
    public final void onTripleUpdated(String str, String str2, String str3) {
        showLinkDialog(str, str2, str3, null, this.footnoteEditor);
    }

    @Override
    public final void onTriple(String str, String str2, String str3) {
        if (isAdded()) {
            DebugLog.show(requireContext(), str, str2, str3);
        }
    }

    /**
     * Like onNamesUpdated but leaves the keyboard as it is.
     */
    @Override
    public final void onNamesLoaded(String str, ArrayList arrayList) {
        if (!isAdded())
        {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("default_key",
                         str);
        bundle.putStringArrayList("all_keys",
                                   arrayList);
        ((wm_Tablet_MainActivity) this.requireActivity())
            .startScreenWithBundle((wm_Tablet_MainActivity) this.requireActivity(),
                    wm_ImagePreviewActivity.class, bundle, 0);
    }

    /**
     * Any earlier dialog is dismissed first so only one is open. The new one is stored so
     * onDestroyView can dismiss it, and EditorDismissListener is attached.
     */
    @Override
    public final void onNameLoaded(String nameo) {
        if (!isAdded())
        {
            return;
        }

        Dialog dialog = this.dialog;
        if (dialog != null)
            dialog.dismiss();

        this.dialog = EditorDialogs.show(
            requireContext(), nameo, this);
        this.dialog.setOnDismissListener(new EditorDismissListener(this, 0));
    }

    /**
     * Forwards the result to the host's mind map view; it is dropped when the activity is gone or
     * the mind map has not been inflated.
     */
    @Override
    public final void applyResult(NotifyingSpannableBuilder str, String str2) {
        WeakReference weakReference = this.activityRef;
        wm_MindMapView mindMapView;
        if (weakReference == null || weakReference.get() == null || (mindMapView = ((wm_Tablet_MainActivity) this.activityRef.get()).mindMapView) == null) {
            return;
        }
        mindMapView.onNodeUpdated(str, str2);
    }

    /**
     * Same forwarding as applyResult, with null as the second argument.
     */
    @Override
    public final void onResult(NotifyingSpannableBuilder ns) {
        WeakReference weakReference = this.activityRef;
        wm_MindMapView mindMapView;
        if (weakReference == null || weakReference.get() == null || (mindMapView = ((wm_Tablet_MainActivity) this.activityRef.get()).mindMapView) == null) {
            return;
        }
        mindMapView.onNodeUpdated(ns, null);
    }

    /**
     * Stores the request in DownloadState, runs ActionTask 7 on the main executor and opens the
     * mind map over the editor. The stub is inflated only on the first call; later calls reuse the
     * views already stored on the activity. The editor is disabled while the map is shown.
     */
    @Override
    public final void requestAi(int type, String key, String text, NotifyingSpannableBuilder ns) {
        refreshUi();

        if (isAdded()) {
            wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) requireActivity();
            DownloadState.getInstance().mindMapRequest = new MindMapRequest(type, key, text, ns);
            ExecutorUtil.execute2("main", new ActionTask(7, wm_tablet_mainactivity));
            wm_KeyboardView wm_keyboardview = wm_tablet_mainactivity.keyboardView;
            if (wm_keyboardview != null) {
                wm_keyboardview.resetLayout();
            }
            ViewStub viewStub = wm_tablet_mainactivity.mindMapStub;
            // A ViewStub drops out of its parent once inflated, so a null parent means the map
            // views already exist.
            if (viewStub != null && viewStub.getParent() != null) {
                View inflate = wm_tablet_mainactivity.mindMapStub.inflate();
                wm_tablet_mainactivity.mindMapView = (wm_MindMapView) inflate.findViewById(co.renbevio.android.R.id.mindmap_view);
                wm_tablet_mainactivity.mindMapLayoutButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_style_btn);
                wm_tablet_mainactivity.mindMapToolButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_reset_btn);
                wm_tablet_mainactivity.mindMapAiButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_ai_btn);
                wm_tablet_mainactivity.mindMapToolbar = (RelativeLayout) inflate.findViewById(co.renbevio.android.R.id.mindmap_tool_bar);
                wm_tablet_mainactivity.mindMapBackButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_close_btn);
                wm_tablet_mainactivity.mindMapMenuButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_share_btn);
                wm_tablet_mainactivity.addChildButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_inserttopic_btn);
                wm_tablet_mainactivity.addSiblingButton = (ImageView) inflate.findViewById(co.renbevio.android.R.id.mindmap_insertsubtopic_btn);
                inflate.findViewById(co.renbevio.android.R.id.mindmap_layout).setOnClickListener(new ScreenClickListener(2));
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) wm_tablet_mainactivity.mindMapToolbar.getLayoutParams();
                int k = DisplayUtils.dpToPx(24.0f, true);
                int identifier = wm_tablet_mainactivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                // The toolbar grows by the status bar height, read from the platform dimen
                // status_bar_height or 24 dp when that is absent, so its content sits below the
                // status bar.
                layoutParams.height = (identifier > 0 ? wm_tablet_mainactivity.getResources().getDimensionPixelSize(identifier) : k) + layoutParams.height;
                wm_tablet_mainactivity.mindMapToolbar.setLayoutParams(layoutParams);
            }
            ViewStub viewStub2 = wm_tablet_mainactivity.mindMapStub;
            // After inflation, setVisibility on the stub applies to the inflated view.
            if (viewStub2 != null) {
                viewStub2.setVisibility(View.VISIBLE);
            }
            wm_tablet_mainactivity.mindMapView.listenerRef = new WeakReference(wm_tablet_mainactivity);
            wm_tablet_mainactivity.mindMapView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
            wm_tablet_mainactivity.mindMapView.reset();
            wm_tablet_mainactivity.mindMapView.set_readonly(wm_tablet_mainactivity.editorFragment != null && wm_tablet_mainactivity.editorFragment.readonlyMode);
            wm_tablet_mainactivity.mindMapToolButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 0));
            wm_tablet_mainactivity.mindMapLayoutButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 1));
            wm_tablet_mainactivity.mindMapAiButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 2));
            wm_tablet_mainactivity.addChildButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 3));
            wm_tablet_mainactivity.addSiblingButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 4));
            wm_tablet_mainactivity.mindMapBackButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 5));
            wm_tablet_mainactivity.mindMapMenuButton.setOnClickListener(new MindMapClickListener(wm_tablet_mainactivity, 6));
            wm_tablet_mainactivity.mindMapOpen = true;
            wm_tablet_mainactivity.addChildButton.setVisibility(View.GONE);
            wm_tablet_mainactivity.addSiblingButton.setVisibility(View.GONE);
            TabletEditorFragment wm_tablet_editorfragment = wm_tablet_mainactivity.editorFragment;
            if (wm_tablet_editorfragment.editor != null) {
                wm_tablet_editorfragment.editor.setEnabled(false);
            }
            wm_tablet_mainactivity.mindMapView.requestFocus();
            // 0 is View.VISIBLE and 8 is View.GONE; the AI button shows only when AI is not
            // disabled and the editor is not read-only.
            wm_tablet_mainactivity.mindMapAiButton.setVisibility((!DownloadState.getInstance().isAiDisabled() && (wm_tablet_mainactivity.editorFragment == null || !wm_tablet_mainactivity.editorFragment.readonlyMode)) ? 0 : 8);
            wm_tablet_mainactivity.applyMindMapTheme();
            // The map is built from the stored request fields; when the request is no longer set,
            // the reset map is left empty.
            if (DownloadState.getInstance().mindMapRequest != null) {
                MindMapRequest request = DownloadState.getInstance().mindMapRequest;
                wm_tablet_mainactivity.mindMapView.set_mindmap(new OutlineLayout(request.type, (String) request.key, request.text, (NotifyingSpannableBuilder) request.node));
            }
        }
    }

    @Override
    public final void focusViewDelayed(View view) {
        // An editor whose soft input is disabled because of a hardware keyboard is focused at once
        // and any open IME is hidden; every other view takes the base class's delayed focus.
        if (view instanceof wm_Editor && !applySoftInputPolicy(view)) {
            view.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else {
            super.focusViewDelayed(view);
        }
    }

    /**
     * Records the hardware flag and then picks a path. With a hardware keyboard and the editor or
     * keyboard view focused: pending gives applyKeyboardOffset(adjustOffset(h)), otherwise
     * applyReadonlyOffset(h). Without: pending gives the same keyboard call; h 0 gives
     * applyReadonlyOffset(0) in read-only mode and applyKeyboardOffset(0) otherwise; any other h
     * gives applyReadonlyOffset(h). For example, h 350 not pending stores 350 as keyboardOffset.
     */
    public final void restoreKeyboardState(int h, boolean hasHard, boolean keyboardOpen) {
        hardwareKeyboard = hasHard;
        if (hasHard && (editor.isFocused() || keyboardOpen)) {
            if (pendingKeyboard) {
                applyKeyboardOffset(adjustOffset(h));
            } else {
                applyReadonlyOffset(h);
            }
            return;
        }
        if (pendingKeyboard) {
            applyKeyboardOffset(adjustOffset(h));
        } else if (h == 0) {
            if (readonlyMode) {
                applyReadonlyOffset(0);
            } else {
                applyKeyboardOffset(0);
            }
        } else {
            applyReadonlyOffset(h);
        }
    }

    /**
     * Without a root layout there is nothing to post on, so the suspension ends at once. Otherwise
     * the earlier post is removed before the new one, so only the latest delay, 1200 ms after a
     * keyboard offset and 300 ms otherwise, takes effect.
     */
    public final void scheduleRestore() {
        if (this.rootLayout == null) {
            finishSuspend();
            return;
        }
        long delay = slowRelayout ? 1200L : 300L;
        FragmentTask task = relayoutTask;
        this.rootLayout.removeCallbacks(task);
        this.rootLayout.postDelayed(task, delay);
    }

    /**
     * Cancels any pending relayout. The sheet panel's dim state is captured only on the first call
     * of a suspension, so nested calls cannot overwrite it, while slowRelayout is refreshed on
     * every call.
     */
    public final void beginSuspend() {
        if (this.rootLayout != null) {
            this.rootLayout.removeCallbacks(this.relayoutTask);
        }
        if (!this.layoutSuspended && isAdded()) {
            SheetFragment sheetFragment = ((wm_Tablet_MainActivity) requireActivity()).sheetFragment;
            this.panelWasOpen = sheetFragment != null && sheetFragment.dimmed;
        }
        this.layoutSuspended = true;
        this.slowRelayout = this.keyboardOffset > 0;
    }

    /**
     * The whole switch runs inside a suspension; the finally block schedules the restore even if a
     * step throws, so layoutSuspended cannot stay set.
     */
    public final void exitReadonlyMode() {
        beginSuspend();
        try {
            readonlyMode = false;
            pendingKeyboard = false;
            keyboardLocked = false;
            keyboardCollapsed = false;
            editor.set_view_readonly(false);
            applySoftInputPolicy(editor);
            if (isAdded()) {
                wm_KeyboardView wm_keyboardview = ((wm_Tablet_MainActivity) requireActivity()).keyboardView;
                if (wm_keyboardview != null) {
                    wm_keyboardview.set_readonly_mode(false);
                }
                // The hardware flag is re-read here because the soft-input policy just applied
                // depends on the same configuration value.
                hardwareKeyboard = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
                // With no hardware keyboard and no stored offset, the keyboard view is returned to
                // its default layout.
                if (!hardwareKeyboard && keyboardOffset == 0) {
                    wm_KeyboardView wm_keyboardview2 = ((wm_Tablet_MainActivity) requireActivity()).keyboardView;
                    if (wm_keyboardview2 != null) {
                        wm_keyboardview2.resetLayout();
                    }
                }
            }
            updateReadonlyButton();
        } finally {
            scheduleRestore();
        }
    }

    /**
     * Stores i as keyboardOffset, clears pendingKeyboard and pads the scroll view, then shows the
     * keyboard view at height i in read-only mode when the activity's editor fragment is
     * read-only. The footnote state is read once at the start so every later step uses the same
     * value.
     */
    public final void applyReadonlyOffset(int i) {
        boolean footnoteOpen = isFootnoteOpen();
        pendingKeyboard = false;
        keyboardOffset = i;
        setScrollPadding(i);
        wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) requireActivity();
        wm_KeyboardView wm_keyboardview = wm_tablet_mainactivity.keyboardView;
        TabletEditorFragment editorFragment = wm_tablet_mainactivity.editorFragment;
        boolean langFlag = editorFragment != null && editorFragment.readonlyMode;
        wm_keyboardview.set_readonly_mode(langFlag);
        wm_tablet_mainactivity.keyboardView.showKeyboard(i);
        // A locked or collapsed keyboard view keeps its layout; only otherwise is it reset.
        if (!keyboardLocked && !keyboardCollapsed) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.resetLayout();
        }
        if (!keyboardLocked && !footnoteOpen) {
            editor.scrollToSelection(true);
        }
        if (!footnoteOpen) {
            // The caret shows only in edit mode; the footnote editor's caret is not touched.
            editor.setCursorVisible(!readonlyMode);
        }
        // A positive i gives the keyboard view a bottom margin of i and asks the activity to show
        // the sheet.
        updateKeyboardLayout(i);
        layoutFootnotePanel();
        if (!footnoteOpen) {
            editor.refreshSpans();
        }
    }

    /**
     * With pendingKeyboard set, the keyboard view is resized to i and the scroll view padded by i,
     * and keyboardOffset is kept. Without it, padding and keyboardOffset drop to 0, the keyboard
     * view is reset and the caret is hidden. Both paths pass 0 to updateKeyboardLayout, so the
     * keyboard view gets no bottom margin and openSheetOnShow(false) runs unless layout is
     * suspended.
     */
    public final void applyKeyboardOffset(int i) {
        // Read once so the scroll, caret and span steps all follow the same footnote state.
        boolean footnoteOpen = isFootnoteOpen();
        if (pendingKeyboard) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.keyboardHeight = i;
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.resizeKeyboard();
            setScrollPadding(i);
            if (!footnoteOpen) {
                editor.scrollToSelection(true);
            }
        } else {
            setScrollPadding(0);
            keyboardOffset = 0;
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.resetLayout();
            if (!footnoteOpen) {
                editor.setCursorVisible(false);
            }
        }
        updateKeyboardLayout(0);
        layoutFootnotePanel();
        if (!footnoteOpen) {
            editor.refreshSpans();
        }
    }

    /**
     * Sets the keyboard view's bottom margin to i. For i of 0 or less it also resets the keyboard
     * view, but only when the editor fragment is editable, not pending, not focused, not locked
     * and nothing inside the keyboard view (search or AI input) has focus.
     */
    public final void updateKeyboardLayout(int i) {
        wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) requireActivity();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) wm_tablet_mainactivity.keyboardView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, i);
        wm_tablet_mainactivity.keyboardView.requestLayout();
        wm_KeyboardView wm_keyboardview = wm_tablet_mainactivity.keyboardView;
        boolean keyboardFocused = (wm_keyboardview.searchView != null
            && (wm_keyboardview.searchView.isFocused()
                || wm_keyboardview.searchInput.isFocused()))
            || (wm_tablet_mainactivity.keyboardView.aiInput != null && wm_tablet_mainactivity.keyboardView.aiInput.isFocused());

        if (i <= 0) {
            TabletEditorFragment editor = wm_tablet_mainactivity.editorFragment;
            if (editor != null &&
                !editor.readonlyMode
                &&
                !editor.pendingKeyboard
                &&
                !editor.hasEditorFocus()
                &&
                !keyboardFocused)
            {
                if (!editor.keyboardLocked) {
                    wm_tablet_mainactivity.keyboardView.resetLayout();
                }
            }
        }

        TabletEditorFragment editorFragment = wm_tablet_mainactivity.editorFragment;
        if (editorFragment == null || !editorFragment.layoutSuspended) {
            // Skipped while a suspension is active; finishSuspend does not call this again, so the
            // sheet is not reshown on its own when the suspension ends.
            wm_tablet_mainactivity.openSheetOnShow(i > 0);
        }
        // The footnote overlay is a later child of the root, so the keyboard view is raised above
        // it to stay usable.
        if (isFootnoteOpen()) {
            View view = ((wm_Tablet_MainActivity) requireActivity()).keyboardView;
            if (view != null) {
                view.bringToFront();
            }
        }
        // The slider bar is hidden whenever a keyboard height is applied.
        if (i > 0 && sliderBar != null) {
            sliderBar.hide();
        }
    }

    /**
     * Sizes and places the footnote panel. It returns early when the overlay is closed, a view is
     * missing, the fragment is detached or the root has not been measured yet.
     */
    public final void layoutFootnotePanel() {
        if (!isFootnoteOpen() || rootLayout == null || footnotePanel == null || !isAdded()) {
            return;
        }
        int rootWidth = rootLayout.getWidth();
        int rootHeight = rootLayout.getHeight();
        if (rootWidth <= 0 || rootHeight <= 0) {
            return;
        }
        int rawOffset = Math.max(0, keyboardOffset);
        int imeHeight = rawOffset;
        // A visible IME's measured height, its bottom inset minus the navigation bar, wins over
        // keyboardOffset; a result of 0 keeps the stored offset.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(rootLayout);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navigationBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int measured = Math.max(0, imeBottom - navigationBottom);
            if (measured > 0) {
                imeHeight = measured;
            }
        }
        // More than 5 px counts as an open keyboard, which adds the actions bar height to the
        // space below the panel.
        boolean keyboardOpen = imeHeight > 5;
        int bottomInset = keyboardOpen ? imeHeight : 0;
        int actionBarHeight = keyboardOpen ? ((wm_Tablet_MainActivity) requireActivity()).keyboardView.get_keyboard_actions_bar_height() : 0;
        int availableHeight = Math.max(DisplayUtils.dpToPx(160.0f, true), rootHeight - bottomInset - actionBarHeight);
        int top = DisplayUtils.dpToPx(12.0f, true);
        int requestedBottom = DisplayUtils.dpToPx(keyboardOpen ? 8.0f : 12.0f, true);
        int spaceWidth = rootWidth - DisplayUtils.dpToPx(30.0f, true);
        int maxWidth = DisplayUtils.dpToPx(420.0f, true);
        int minWidth = DisplayUtils.dpToPx(300.0f, true);
        // Example, assuming 1 dp maps to 1 px: root 800 by 1000 with the keyboard closed gives
        // width min(420, max(300, 770)) = 420, maxPanelHeight max(160, 1000 - 24) = 976, height
        // 430 and a top margin of 12 + (976 - 430) / 2 = 285, which centres the panel.
        int width = Math.min(maxWidth, Math.max(minWidth, spaceWidth));
        int maxHeight = DisplayUtils.dpToPx(keyboardOpen ? 500.0f : 430.0f, true);
        int minHeight = DisplayUtils.dpToPx(160.0f, true);
        int maxPanelHeight = Math.max(minHeight, availableHeight - top - requestedBottom);
        int height = Math.min(maxHeight, maxPanelHeight);
        // With the keyboard open the panel sits just above it but never closer than 12 dp to the
        // top. Example: IME 400, actions bar 50, root height 1000 gives available 550, height
        // min(500, 530) = 500 and topMargin max(12, 550 - 8 - 500) = 42.
        int topMargin = keyboardOpen ? Math.max(top, availableHeight - requestedBottom - height) : top + Math.max(0, (maxPanelHeight - height) / 2);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) footnotePanel.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = 0;
        footnotePanel.setLayoutParams(layoutParams);
        View keyboardView = ((wm_Tablet_MainActivity) requireActivity()).keyboardView;
        if (keyboardView != null) {
            keyboardView.bringToFront();
        }
    }

    /**
     * The icon shows the current mode and the content description the action a tap performs, so
     * read-only mode reads as enter edit mode. The tint is reapplied because the image changed.
     */
    public final void updateReadonlyButton() {
        if (this.readonlyButton == null) {
            return;
        }
        int stringRes = readonlyMode ? co.renbevio.android.R.string.enter_edit_mode : co.renbevio.android.R.string.switch_to_readonly_mode;
        this.readonlyButton.setImageResource(this.readonlyMode ? co.renbevio.android.R.drawable.ic_readonly_lock_24 : co.renbevio.android.R.drawable.ic_readonly_unlock_24);
        this.readonlyButton.setContentDescription(this.readonlyButton.getContext().getString(stringRes));
        ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, this.readonlyButton);
    }

    public final wm_Editor getActiveEditor() {
        return isFootnoteOpen() ? this.footnoteEditor : this.editor;
    }

    /**
     * A keyboard can be attached or removed across a configuration change, so the soft-input
     * policy is applied again.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applySoftInputPolicy(editor);
        if (sliderBar != null) {
            sliderBar.hide();
        }
    }

    /**
     * The map must hold an Integer under start; a missing entry fails when it is unboxed. The
     * selection collapses to that offset and is scrolled into view, and the scroll bar is hidden
     * at once.
     */
    @Override
    public final void accept(HashMap map) {
        HashMap hashMap = map;
        int start = (Integer) hashMap.get("start");
        wm_Editor act = editor;
        act.setSafeSelection(start, start);
        act.scrollToSelection(true);
        wm_ScrollBar scrollBar = this.scrollBar;
        if (scrollBar != null) {
            scrollBar.setAlpha(0.0f);
            scrollBar.setVisibility(View.GONE);
        }
    }

    public final void closeFootnoteEditor(boolean commitChanges, boolean refocusEditor) {
        if (!isFootnoteOpen()) {
            return;
        }
        // A pending text, when present, is compared with the original footnote text; otherwise the
        // editor's current content is.
        boolean unchanged = footnoteEditor.footnoteText.equals(footnoteEditor.pendingText2 == null ? footnoteEditor.getTextContent() : footnoteEditor.pendingText2);
        String replacement = (commitChanges && !unchanged) ? (footnoteEditor.pendingText2 == null ? footnoteEditor.getTextContent() : footnoteEditor.pendingText2) : null;
        RowColumnPair selection = footnoteSelection;
        View dialog = footnoteView;
        // The fields are cleared before the replacement, so isFootnoteOpen is already false when
        // the main editor changes and when the button refreshes below run.
        rootLayout.removeView(dialog);
        footnoteView = null;
        footnotePanel = null;
        footnoteEditor = null;
        footnoteSelection = null;
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.set_footnote_editor_mode(false);
        }
        if (commitChanges && !unchanged) {
            // A selection with a negative row or column is treated as none and null is passed.
            if (selection != null && selection.row >= 0 && selection.column >= 0) {
                editor.replaceRange2(replacement, selection);
            } else {
                editor.replaceRange2(replacement, null);
            }
        }
        // Refocusing also refreshes the keyboard view buttons and schedules focus through the
        // soft-input policy; without refocus, the buttons refresh only when text was replaced.
        if (refocusEditor) {
            editor.requestFocus();
            dismiss();
            refresh();
            focusViewDelayed(editor);
            return;
        }
        if (commitChanges && !unchanged) {
            dismiss();
            refresh();
        }
    }

    /**
     * Read-only mode needs a subscription, so a non-subscriber is switched back to editing first.
     * The muse view stores the user name, hasAiEnd as 1 or 0 in langFlag and the subscription as 1
     * or 0 in themeFlag; it redraws only when one of them changed, after the stored values are
     * updated.
     */
    public final void refreshMuseView() {
        if (readonlyMode && !UserAccount.getInstance().isSubscribed()) {
            exitReadonlyMode();
        }
        wm_Tablet_EditorMuseView museView = this.museView;
        String userId = UserAccount.getInstance().getName();
        String subscribedFlag = UserAccount.getInstance().isSubscribed() ? "1" : "0";
        String activatedFlag = UserAccount.getInstance().hasAiEnd() ? "1" : "0";
        if (museView.userId.equals(userId) && museView.langFlag.equals(activatedFlag) && subscribedFlag.equals(museView.themeFlag)) {
            return;
        }
        if (!museView.userId.equals(userId)) {
            museView.userId = userId;
        }
        if (!museView.langFlag.equals(activatedFlag)) {
            museView.langFlag = activatedFlag;
        }
        if (!museView.themeFlag.equals(subscribedFlag)) {
            museView.themeFlag = subscribedFlag;
        }
        museView.refreshVisibility();
    }

    public final void updateEditorState() {
        // Nothing changes while no group is current or the search group is shown.
        if (TextUtils.isEmpty(DownloadState.getInstance().currentGroup) || "search".equals(DownloadState.getInstance().currentGroup)) {
            return;
        }
        boolean enabled;
        boolean isEmpty = false;
        boolean isLocked = false;
        String guid = DownloadState.getInstance().currentGroup;
        // Checks the current group first, then each parent folder in turn.
        Group breadCrumb = TextUtils.isEmpty(guid) ? null : GroupManager.getInstance().findItem(guid);
        if (breadCrumb != null) {
            if (GroupManager.getInstance().canExpand(breadCrumb.getGuid())) {
                isLocked = true;
            } else {
                Group next = GroupManager.getInstance().findItem(breadCrumb.getParentFolder());
                while (next != null) {
                    if (GroupManager.getInstance().canExpand(next.getGuid())) {
                        isLocked = true;
                        break;
                    }
                    next = GroupManager.getInstance().findItem(next.getParentFolder());
                }
            }
        }
        // Locked wins: isEmpty stays false, so the lock view shows and the no-data view does not.
        // Unlocked, the page is empty when sheetGuid is null or the store has no such sheet, and
        // the editor is enabled only when the sheet exists.
        if (isLocked) {
            enabled = false;
        } else if (sheetGuid != null) {
            isEmpty = SheetStore.getInstance().findSheet(sheetGuid) == null;
            enabled = !isEmpty;
        } else {
            isEmpty = true;
            enabled = false;
        }
        editor.setEnabled(enabled);
        moreButton.setVisibility(enabled ? 0 : 8);
        scrollView.set_scrolling_enabled(enabled);
        noDataView.setVisibility(isEmpty ? 0 : 8);
        lockView.setVisibility(isLocked ? 0 : 8);
        lockView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
        // The app bar scrolls with content only while a sheet is shown; the behavior is created
        // once and kept, and it is removed so the bar stays fixed over the lock or empty view.
        if (!isLocked && !isEmpty) {
            if (params.getBehavior() == null) {
                params.setBehavior(new AppBarLayout.Behavior(requireContext(), null));
            }
        } else {
            params.setBehavior(null);
        }
    }

    /**
     * Bottom padding is the actions bar height plus i plus 56 dp. With a 100 px bar, i of 400 and
     * 1 dp equal to 1 px, it is 556.
     */
    public final void setScrollPadding(int i) {
        int bottom = ((wm_Tablet_MainActivity) requireActivity()).keyboardView.get_keyboard_actions_bar_height() + i;
        scrollView.setPadding(0, 0, 0, bottom + DisplayUtils.dpToPx(56.0f, true));
    }

    @Subscribe
    public void onEvent(SheetEvent sheetEvent) {
        // Queued before the stopped check so onVisible can apply it later; when running it is
        // applied at once.
        this.pendingUpdates.add(sheetEvent);
        if (stopped) {
            return;
        }
        applyPendingUpdates();
    }

    @Override
    public final void setVisibleAt(int itemCount, boolean scrollViewDragging) {
        // Scrolls by itemCount pixels, smoothly while the scroll view is being dragged and
        // instantly otherwise.
        if (scrollViewDragging) {
            this.scrollView.smoothScrollBy(0, itemCount);
        } else {
            this.scrollView.scrollBy(0, itemCount);
        }
    }

    @Override
    public final void setLoading(boolean done) {
        if (!isAdded()) {
            return;
        }
        // Once loading is done the sheet is shown, unless a layout suspension is active.
        if (done) {
            wm_Tablet_MainActivity wm_tablet_mainactivity = (wm_Tablet_MainActivity) requireActivity();
            TabletEditorFragment editor = wm_tablet_mainactivity.editorFragment;
            if (editor == null || !editor.layoutSuspended) {
                wm_tablet_mainactivity.openSheetOnShow(true);
            }
        }
    }

    @Override
    public final void initViews(View view) {
        View viewFindViewById = view.findViewById(co.renbevio.android.R.id.editor_tool_bar);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewFindViewById.getLayoutParams();
        // The toolbar is pushed down by the status bar height so it is not drawn under it.
        layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
        viewFindViewById.setLayoutParams(layoutParams);
        this.rootLayout = (FrameLayout) view.findViewById(co.renbevio.android.R.id.tablet_editor_root);
        this.appBar = (AppBarLayout) view.findViewById(co.renbevio.android.R.id.appbar);
        this.lockView = (ImageView) view.findViewById(co.renbevio.android.R.id.lock_view);
        this.loadingView = (ProgressBar) view.findViewById(co.renbevio.android.R.id.loading_view);
        this.noDataView = (TextView) view.findViewById(co.renbevio.android.R.id.no_data_view);
        this.editor = (wm_Editor) view.findViewById(co.renbevio.android.R.id.edit_view);
        // Applied as soon as the editor is found so focus never raises the soft keyboard when a
        // hardware keyboard is present.
        applySoftInputPolicy(this.editor);
        this.fullButton = (ImageView) view.findViewById(co.renbevio.android.R.id.full_btn);
        this.moreButton = (ImageView) view.findViewById(co.renbevio.android.R.id.more_btn);
        this.readonlyButton = (ImageView) view.findViewById(co.renbevio.android.R.id.readonly_toggle_btn);
        this.maskView = view.findViewById(co.renbevio.android.R.id.mask_view);
        this.fullButton.setOnClickListener(new EditorActionClickListener(this, 2));
        this.moreButton.setOnClickListener(new EditorActionClickListener(this, 3));
        this.readonlyButton.setOnTouchListener(new EditTouchListener(this, 1));
        this.readonlyButton.setOnClickListener(new EditorActionClickListener(this, 4));
        // Light mode is copied onto the editor before its delegate is set.
        if (DownloadState.getInstance().lightMode) {
            this.editor.lightMode = true;
            this.editor.lightModeState = null;
        }
        this.editor.set_delegate(this);
        this.scrollView = (wm_ScrollView) view.findViewById(co.renbevio.android.R.id.scroll_view);
        this.scrollView.setOnTouchListener(new EditTouchListener(this, 2));
        this.scrollView.setOnScrollChangeListener(new ScrollChangeListener(2, this));
        this.editor.setOnTouchListener(new EditTouchListener(this, 0));
        this.scrollBar = (wm_ScrollBar) view.findViewById(co.renbevio.android.R.id.scroll_bar);
        this.scrollBar.set_delegate(this);
        // The scroll bar is linked only once, so a repeated call does not add a second layout
        // listener. The listener posts updateVisibility so it runs after the layout that fired it.
        if (this.scrollBar.scrollView == null) {
            this.scrollBar.scrollView = this.scrollView;
            this.scrollView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.post(this.scrollBar::updateVisibility));
        }
        this.sliderBar = (wm_SliderBar) view.findViewById(co.renbevio.android.R.id.silder_bar);
        this.sliderBar.set_delegate(this);
        this.museView = (wm_Tablet_EditorMuseView) view.findViewById(co.renbevio.android.R.id.muse_view);
        this.museView.set_delegate(this);
        // The muse view starts hidden.
        this.museView.setVisibility(View.GONE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        wm_Editor act = this.editor;
        if (act != null) {
            act.refreshSheet();
        }
    }

    @Override
    public final void onStop() {
        // Composing text is committed before the editor leaves the bus, so IME input still being
        // composed is kept.
        wm_Editor act = this.editor;
        if (act != null) {
            act.commitComposing();
        }

        if (act != null) {
            act.detachFromBus();
        }
        super.onStop();
    }

    @Subscribe
    public void onEvent(GroupEvent groupEvent) {
        // Same queue-then-drain pattern as onVisible: one state refresh for any number of queued
        // events, skipped while stopped.
        ArrayList list = this.pendingEvents;
        list.add(groupEvent);
        if (stopped) {
            return;
        }
        Iterator it = list.iterator();
        if (it.hasNext()) {
            it.next();
            updateEditorState();
        }
        list.clear();
    }

    @Override
    public final void close() {
        // 130 is View.FOCUS_DOWN, which scrolls to the bottom.
        this.scrollView.fullScroll(130);
    }

    @Override
    public final void show2() {
        this.focusViewDelayed(this.editor);
    }

    /**
     * From panel mode 1 the keyboard is hidden before switching to mode 3; any other mode switches
     * to 1.
     */
    public final void open2() {
        if (!isAdded()) {
            return;
        }
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        if (activity.panelMode == 1) {
            if (activity.editorFragment != null) {
                activity.editorFragment.refreshUi();
            }
            activity.setPanelMode(3);
        } else {
            activity.setPanelMode(1);
        }
    }

    @Override
    public final void reset() {
        if (isAdded()) {
            ((wm_Tablet_MainActivity) requireActivity()).openSubscribePage();
        }
    }

    /**
     * Commits composing text and leaves the bus before the view goes. finishSuspend cancels the
     * relayout posted on rootLayout, closeFootnoteEditor(false, false) discards footnote edits and
     * the stored dialog is dismissed, all before super.
     */
    @Override
    public final void onDestroyView() {
        wm_Editor act = editor;
        if (act != null) {
            act.commitComposing();
        }
        if (act != null) {
            act.detachFromBus();
        }
        finishSuspend();
        closeFootnoteEditor(false, false);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    /**
     * Subscription prompt: the positive button runs the permission click listener with index 0 and
     * the negative one only dismisses.
     */
    @Override
    public final void setStatus(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), co.renbevio.android.R.style.alert_dialog_theme);
        builder.setMessage(message);
        builder.setPositiveButton(getString(co.renbevio.android.R.string.sub_now), new PermissionDialogClickListener(this, 0));
        builder.setNegativeButton(getString(co.renbevio.android.R.string.sub_not_now), new DialogDismissListener(10));
        showDialog(builder.create());
    }

    @Override
    public final void onTap() {
        // Headings are read before the keyboard is hidden; the slider bar receives them only when
        // there is at least one.
        ArrayList outlinePaths = editor.getHeadings();
        refreshUi();
        if (sliderBar != null && !outlinePaths.isEmpty()) {
            sliderBar.setItems(outlinePaths);
        }
    }

    /**
     * Unlike most callbacks here, it has no isAdded guard, so it needs an attached activity.
     */
    @Override
    public final boolean isAllowed(String guid) {
        wm_Tablet_MainActivity activity = (wm_Tablet_MainActivity) requireActivity();
        return activity.checkAiAccess(guid, false);
    }

    /**
     * The dialog is built only when all three fields have an EditText; otherwise nothing is shown.
     * Fields are prefilled from non-empty arguments, and the OK, show and dismiss listeners all
     * receive footnoteEditor, which is null when the main editor is the target.
     */
    public final void showLinkDialog(String textLink, String uriLink, String stringLink, RowColumnPair rowColumnPair, wm_FootnoteEditor footnoteEditor) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(co.renbevio.android.R.string.link);
        View view = getLayoutInflater().inflate(co.renbevio.android.R.layout.wm_layout_link, null);
        TextInputLayout layoutLinkText = view.findViewById(co.renbevio.android.R.id.link_text_field);
        TextInputLayout layoutLinkUrl = view.findViewById(co.renbevio.android.R.id.link_url_field);
        TextInputLayout layoutLinkTitle = view.findViewById(co.renbevio.android.R.id.link_title_field);
        EditText editTextLinkText = layoutLinkText.getEditText();
        EditText editTextLinkUrl = layoutLinkUrl.getEditText();
        EditText editTextLinkTitle = layoutLinkTitle.getEditText();
        // The two states are unfocused and focused (state_focused and its negation), mapped to the
        // theme's border and focus colours.
        ColorStateList boxStrokeColorStateList = new ColorStateList(new int[][]{{-16842908}, {16842908}}, new int[]{ThemeManager.getInstance().theme.inputBorderColor(), ThemeManager.getInstance().theme.focusColor()});
        layoutLinkText.setBoxStrokeColorStateList(boxStrokeColorStateList);
        layoutLinkUrl.setBoxStrokeColorStateList(boxStrokeColorStateList);
        layoutLinkTitle.setBoxStrokeColorStateList(boxStrokeColorStateList);
        layoutLinkText.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        layoutLinkUrl.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        layoutLinkTitle.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        if (editTextLinkText != null && editTextLinkUrl != null && editTextLinkTitle != null) {
            editTextLinkText.setPadding(30, 0, 30, 0);
            editTextLinkUrl.setPadding(30, 0, 30, 0);
            editTextLinkTitle.setPadding(30, 0, 30, 0);
            builder.setView(view);
            if (!TextUtils.isEmpty(textLink)) {
                editTextLinkText.setText(textLink);
            }
            if (!TextUtils.isEmpty(uriLink)) {
                editTextLinkUrl.setText(uriLink);
            }
            if (!TextUtils.isEmpty(stringLink)) {
                editTextLinkTitle.setText(stringLink);
            }
            builder.setPositiveButton(co.renbevio.android.R.string.ok, new FootnoteDialogClickListener(this, editTextLinkText, editTextLinkUrl, editTextLinkTitle, footnoteEditor, rowColumnPair, 1));
            builder.setNegativeButton(co.renbevio.android.R.string.cancel, new DialogDismissListener2(21));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogShowListener3(this, footnoteEditor, dialog, 2));
            dialog.setOnDismissListener(new DismissHandler(this, footnoteEditor, 1));
            focusViewDelayed(editTextLinkText);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
            dialog.getWindow().setWindowAnimations(co.renbevio.android.R.style.dialog);
            // 48 is Gravity.TOP; y then places the dialog 100 px below the top edge.
            dialog.getWindow().setGravity(48);
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.y = 100;
            dialog.getWindow().setAttributes(layoutParams);
            showDialog(dialog);
        }
    }

    @Override
    public final void showDialog(String footnoteText, RowColumnPair footnoteSelection) {
        // Footnotes need a subscription; others get the prompt from setStatus. Any open overlay is
        // closed without committing before a new one is built.
        if (UserAccount.getInstance().isSubscribed()) {
            closeFootnoteEditor(false, false);
            // Inflated with rootLayout as parent only for layout params and attached later; a
            // layout without a footnote editor returns before any field changes.
            View inflate = getLayoutInflater().inflate(co.renbevio.android.R.layout.wm_layout_footnote, rootLayout, false);
            wm_FootnoteEditor footnoteEditor = inflate.findViewById(co.renbevio.android.R.id.footnote_editor);
            if (footnoteEditor == null) {
                return;
            }
            View footnotePanel = inflate.findViewById(co.renbevio.android.R.id.footnote_panel);
            TextView footnoteCancel = inflate.findViewById(co.renbevio.android.R.id.footnote_cancel);
            TextView footnoteOk = inflate.findViewById(co.renbevio.android.R.id.footnote_ok);
            TextView footnoteTitle = inflate.findViewById(co.renbevio.android.R.id.footnote_title);
            footnoteEditor.set_footnote_delegate(this);
            footnoteEditor.set_footnote_text(footnoteText);
            // 0x4D000000 is black at alpha 0x4D, about 30 percent, which dims the editor behind
            // the panel.
            inflate.setBackgroundColor(0x4D000000);
            if (footnotePanel != null) {
                GradientDrawable backgroundDrawable = new GradientDrawable();
                backgroundDrawable.setColor(ThemeManager.getInstance().theme.backgroundColor());
                backgroundDrawable.setCornerRadius(DisplayUtils.dpToPx(12.0f, true));
                footnotePanel.setBackground(backgroundDrawable);
            }
            if (footnoteCancel != null) {
                footnoteCancel.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
                footnoteCancel.setOnClickListener(new EditorActionClickListener(this, 0));
            }
            if (footnoteOk != null) {
                footnoteOk.setTextColor(ThemeManager.getInstance().theme.buttonTextColor());
                footnoteOk.setOnClickListener(new EditorActionClickListener(this, 1));
            }
            if (footnoteTitle != null) {
                footnoteTitle.setTextColor(ThemeManager.getInstance().theme.titleTextColor());
            }
            // The fields are set before the view is added, so isFootnoteOpen becomes true as soon
            // as it is attached.
            this.footnoteView = inflate;
            this.footnotePanel = footnotePanel;
            this.footnoteEditor = footnoteEditor;
            this.footnoteSelection = footnoteSelection;
            rootLayout.addView(inflate, new FrameLayout.LayoutParams(-1, -1));
            ((wm_Tablet_MainActivity) requireActivity()).keyboardView.set_footnote_editor_mode(true);
            // Both calls refresh the keyboard view buttons for footnote mode.
            onFinished();
            onDismissed();
            // The insets listener and layoutFootnotePanel size the panel from the root's current
            // size, and the posted task runs after this layout pass.
            ViewCompat.setOnApplyWindowInsetsListener(inflate, new ActivityResultHandler(this, 4));
            ViewCompat.requestApplyInsets(inflate);
            layoutFootnotePanel();
            inflate.post(new FragmentTask(this, 2));
            View keyboardView = ((wm_Tablet_MainActivity) requireActivity()).keyboardView;
            if (keyboardView != null) {
                keyboardView.bringToFront();
            }
            focusViewDelayed(footnoteEditor);
        } else {
            setStatus(getString(co.renbevio.android.R.string.footnote_sub_alert));
        }
    }
}

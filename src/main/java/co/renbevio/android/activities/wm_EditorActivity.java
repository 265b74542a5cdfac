/*
 * Runs the sheet editor screen. It loads the sheet named in the intent into the main editor, sends
 * keyboard-bar, toolbar and shortcut actions to the active editor (the floating footnote editor
 * while it is attached, otherwise the main editor), and can lay an inflatable mind map over the
 * editor. Keyboard layout depends on shared fields (readOnly, keepKeyboard, keyboardHeight,
 * hardKeyboardAttached, skipKeyboardRefresh, keyboardHidePending). updateKeyboardState turns them
 * into either the custom panel layout (updateUIForFootnote) or the soft keyboard layout
 * (updateUIForKeyboard). Editing entry points are gated by readonly mode, an open footnote editor,
 * a subscription check or checkFeatureAccess. Bus events are queued in two lists and applied at
 * once unless the activity is stopped, in which case onStartPrepare applies them. initContent
 * binds the views that most methods use without null checks, so it has to run before them.
 */
package co.renbevio.android.activities;

import app.apiclient.StringUtils;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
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
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


import app.ui2.EditorDialogs;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_FootnoteEditor;
import co.renbevio.android.editor.wm_KeyboardView;
import co.renbevio.android.editor.wm_ScrollBar;
import co.renbevio.android.editor.wm_ScrollView;
import co.renbevio.android.editor.wm_SliderBar;
import co.renbevio.android.mindmap.wm_MindMapView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import app.ui.ScreenEnumUtil;
import app.ui.BaseActivity;
import app.ui.ActivityResultHandler;
import app.ui.DialogDismissListener;
import app.ui.DialogShowListener;
import app.ui.DialogShowListener3;
import app.ui.DismissClearListener;
import app.ui.DismissHandler;
import app.ui.EditorClickListener;
import app.ui.EditorConfirmListener;
import app.ui.EditorDialogClickListener;
import app.ui.EditorRunnable;
import app.ui.ScrollChangeListener;
import app.ui.EditorTaskRunnable;
import app.ui.EditorTouchListener;
import app.ui.FootnoteDialogClickListener;
import app.ui.ScreenClickListener;

import app.ui2.DebugLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import app.sync.DownloadState;
import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.UserAccount;
import app.sync.UiHandler;
import app.sync.ExecutorUtil;
import app.sync.SyncScheduler;

import app.editor.EditorCallback;
import app.editor.EditorListener;
import app.editor.RowColumnPair;
import app.editor.ResultListener;
import app.editor.StyledEditText;
import app.editor.NotifyingSpannableBuilder;
import app.editor.HistoryNode;
import app.editor.EditorEventListener;
import app.editor.FormatDialogFragment;
import app.editor.KeyboardHeightPopup;
import app.editor.ScrollBarListener;
import app.editor.MapResultCallback;


import app.events.GroupEvent;
import app.events.ExportEvent;
import app.events.SyncEvent;

import app.mindmap.layout.AiPopup;
import app.mindmap.layout.Connector;
import app.mindmap.layout.MindMapListener;
import app.mindmap.layout.MindMapActions;
import app.mindmap.layout.MindMapCallbacks;
import app.mindmap.layout.MindMapRequest;
import app.mindmap.layout.OutlineLayout;
import app.mindmap.layout.StylePopup;

import app.editor2.Group;
import app.editor2.GroupManager;
import app.editor2.Sheet;
import app.editor2.SheetStore;

import app.theme.ThemeManager;

import org.greenrobot.eventbus.Subscribe;
import app.sync.CallbackResult;
import app.sync.FileCopier;

/**
 * The activity implements every callback interface used by the editor, keyboard view, scroll bar,
 * slider bar, footnote editor and mind map, so all of them call back into this single instance and
 * share its fields.
 */
public class wm_EditorActivity extends BaseActivity implements EditorCallback, EditorListener, ResultListener, EditorEventListener, ScrollBarListener, MapResultCallback, MindMapListener, MindMapActions, MindMapCallbacks
{
    // Read by callers before launching this screen; it carries no data.
    public static final int DEFAULT_FLAG = 0;


    /**
     * Blank final assigned in the static initializer below, so its value is 0, the same as
     * DEFAULT_FLAG.
     */
    public static final int NO_REQUEST_CODE;

    public MenuItem timerMenuItem;
    public MenuItem readonlyToggleItem;
    /**
     * Set only by enterReadonlyMode, which first requires a subscription, and cleared by
     * exitReadonlyMode. Most editing entry points return early while it is true, and
     * onSaveInstanceState persists it under "editor_readonly".
     */
    public boolean readOnly;
    /**
     * At most one dialog opened by onNameLoaded; an older one is dismissed before it is replaced,
     * and onStop dismisses and clears it.
     */
    public Dialog pendingDialog;
    public AppBarLayout appBar;
    public wm_ScrollBar scrollBar;
    public wm_SliderBar sliderBar;
    public FrameLayout editorRoot;
    public ViewStub mindMapStub;
    public wm_MindMapView mindMapView;
    public ImageView mindMapStyleBtn;
    public ImageView mindMapResetBtn;
    public ImageView mindMapAiBtn;
    public StylePopup stylePopup;
    public AiPopup aiPopup;
    /**
     * Last mind map layout style chosen. onMindMapStyleSelected skips the reload when the same
     * style is chosen again, and hideMindMap resets it to 0.
     */
    public int mindMapStyle;
    public RelativeLayout mindMapToolBar;
    public ImageView mindMapCloseBtn;
    public ImageView mindMapShareBtn;
    public ImageView mindMapInsertTopicBtn;
    public ImageView mindMapInsertSubtopicBtn;
    public wm_Editor editor;
    public wm_KeyboardView keyboardView;
    public wm_ScrollView scrollView;
    /**
     * Taken from the "sheet_id" intent extra. It is used to look up the sheet's lock state, as the
     * result extra on close, and to accept request 7003 results only for this sheet.
     */
    public String sheetId;
    /**
     * Taken from the "shortcut_group_guid" extra. saveAndClose consumes it once, clearing it
     * before it opens the group's sheet list.
     */
    public String shortcutGroup;
    /**
     * Last height passed to updateUIForKeyboard, in the same units as the keyboard popup reports.
     * updateUIForFootnote zeroes it when the custom panel is off.
     */
    public int keyboardHeight;
    /**
     * True while the custom keyboard panel stands in for the soft keyboard. switchToEditorTab
     * toggles it, and the actions that hide or reopen keyboards clear it.
     */
    public boolean keepKeyboard;
    /**
     * Set by onNoteAdded. While it is set, updateUIForKeyboard neither resets the keyboard bar
     * layout nor scrolls to the selection. focusActiveEditor, hideFootnote, restoreEditorKeyboard
     * and the mode switches clear it.
     */
    public boolean skipKeyboardRefresh;
    /**
     * Set by markKeyboardHidePending and consumed by hideKeyboard while the main editor has focus.
     * Until then, updateUIForKeyboard skips keyboardView.resetLayout.
     */
    public boolean keyboardHidePending;
    /**
     * Absolute path of the temp file that takePhoto hands to the camera app. It goes through
     * onSaveInstanceState and initContent so it survives recreation of the activity while the
     * camera app is open.
     */
    public String cameraImagePath;
    public wm_FootnoteEditor footnoteEditor;
    public View footnoteView;
    public View footnotePanel;
    /**
     * Range passed to showDialog. closeFootnoteEditor uses it for the write-back only when both
     * row and column are non-negative, and passes null otherwise.
     */
    public RowColumnPair footnoteRange;
    public String groupTitle;
    /**
     * Keyboard height popup. initContent and onWindowFocusChanged dismiss any previous one before
     * creating a new one, so only the newest one reports heights.
     */
    public KeyboardHeightPopup layoutListener;
    /**
     * Cached attachment name from insertText, read by saveImageToGallery either right away or
     * after the storage permission request.
     */
    public String imageFileName;
    public ImageView lockView;
    /**
     * Last value passed to updateKeyboardState, also recomputed in exitReadonlyMode. hideKeyboard
     * replays it together with keyboardHeight.
     */
    public boolean hardKeyboardAttached = false;
    public ProgressBar loadingView = null;
    /**
     * True from requestAi until hideMindMap. onBackPressed and the height-0 branch of
     * updateKeyboardState read it.
     */
    public boolean mindMapShowing = false;
    /**
     * Group events wait here while the activity is stopped. flushPendingEditEvents only checks
     * that the list is non-empty, because it reads the lock state from the stores.
     */
    public final ArrayList<GroupEvent> pendingEditEvents = new ArrayList<>();
    /**
     * Sync events wait here while stopped. Only the first queued event's finished flag is read
     * before the list is cleared.
     */
    public final ArrayList<SyncEvent> pendingSaveEvents = new ArrayList<>();

    /**
     * All launchers are registered in field initializers, which AndroidX requires to happen before
     * the activity is started. The integer given to each ActivityResultHandler tells the callbacks
     * apart; takePhoto uses this launcher for the camera intent.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultHandler(this, 1));

    /**
     * pickImage launches this with an images-only request.
     */
    public final ActivityResultLauncher imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            new ActivityResultHandler(this, 3));

    /**
     * openCamera launches this the first time the camera permission is missing.
     */
    public final ActivityResultLauncher cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultHandler(this, 4));

    public final ActivityResultLauncher mediaPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultHandler(this, 6));

    /**
     * insertText launches this on Android versions before R when WRITE_EXTERNAL_STORAGE is not
     * granted.
     */
    public final ActivityResultLauncher storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultHandler(this, 7));

    /**
     * Gives NO_REQUEST_CODE its single assignment.
     */
    static
    {
        NO_REQUEST_CODE = 0;
    }

    /**
     * Lets the editor show the soft input only when no hardware keyboard is attached.
     *
     * @return whether the soft input may be shown
     */
    public static boolean updateSoftInputVisibility(View v)
    {
        // Views other than the main editor type are left untouched and reported as allowed to show
        // soft input.
        if (!(v instanceof wm_Editor)) return true;
        // A KEYBOARD_QWERTY configuration means a hardware keyboard is present. In that case the
        // soft input is suppressed for the editor and false is returned; with no hardware keyboard
        // the result is true.
        boolean showSoftInput = v.getResources().getConfiguration().keyboard
                != Configuration.KEYBOARD_QWERTY;
        ((wm_Editor) v).setShowSoftInputOnFocus(showSoftInput);
        return showSoftInput;
    }

    @Override
    public final boolean canDeleteBackward()
    {
        // While a mind map node is being edited, the answer comes from the mind map's own text
        // field (false if it has none). Otherwise it comes from the active editor, which is the
        // footnote editor when one is open.
        if(mindMapView != null && mindMapView.isEditing())
        {
            StyledEditText editor = mindMapView.editor;
            return editor != null && editor.canDeleteBackward();
        }
        else
        {
            return getActiveEditor().isInUnorderedList();
        }
    }

    @Override
    public final boolean canRedo()
    {
        // Always false while the footnote editor is open; otherwise the main editor decides.
        return !isFootnoteEditorShown() && editor.canExpandSelection();
    }

    /**
     * Removes the floating footnote editor and optionally writes its text back into the sheet.
     *
     * @param save whether changed footnote text is applied
     * @param restoreFocus whether focus and keyboard return to the main editor
     */
    public final void closeFootnoteEditor(boolean save, boolean restoreFocus)
    {
        // Does nothing when no footnote editor is attached, so onDestroy and showDialog can call
        // it unconditionally.
        if(isFootnoteEditorShown())
        {
            // Change detection compares the original footnote text with the text still waiting for
            // a width (pendingText2), else with the editor text. The same rule is used in
            // confirmFootnoteDiscard.
            wm_FootnoteEditor footnote = footnoteEditor;
            String current = footnote.pendingText2;
            // For example, if footnoteText is "a", pendingText2 is null and the editor holds "ab",
            // then unchanged is false and a save writes "ab".
            boolean unchanged = footnote.footnoteText.equals(current == null ? footnote.getTextContent() : current);
            String text;
            // text stays null unless a save is requested and something changed; it is picked with
            // the same pendingText2-first preference as the change check.
            if(save && !unchanged)
            {
                text = footnoteEditor.pendingText2;
                if(text == null)
                    text = footnoteEditor.getTextContent();
            }
            else
            {
                text = null;
            }
            // The range is copied to a local before the fields are nulled, because the write-back
            // below needs it.
            RowColumnPair range = footnoteRange;
            // Detaching the overlay and nulling footnoteView makes isFootnoteEditorShown false, so
            // getActiveEditor returns the main editor from here on.
            editorRoot.removeView(footnoteView);
            footnoteView = null;
            footnotePanel = null;
            footnoteEditor = null;
            footnoteRange = null;
            // Returns the keyboard bar to its main-editor mode.
            keyboardView.set_footnote_editor_mode(false);
            // The write-back happens only inside this branch, so a call with restoreFocus false
            // drops the footnote text even when save is true.
            if(restoreFocus)
            {
                editor.requestFocus();
                // The focus request comes first, so replaceRange2 runs against the focused main
                // editor.
                if(save && !unchanged)
                {
                    // A range with a negative row or column is treated as missing, and null is
                    // passed instead.
                    if(range != null && range.row >= 0 && range.column >= 0)
                        editor.replaceRange2(text, range);
                    else
                        editor.replaceRange2(text, null);
                }
                // Refreshes the undo, image and navigation buttons for the main editor now that
                // the footnote editor is gone.
                onFinished();
                refresh();
                show_keyboard(editor);
            }
        }
    }

    @Override
    public final void onCancel()
    {
        // Reverses finishEdit: re-enables the editor, hides the loading spinner and allows
        // scrolling again.
        editor.setEnabled(true);
        loadingView.setVisibility(View.GONE);
        scrollView.set_scrolling_enabled(true);
    }

    @Override
    public final void insertChild(String part1, String part2, int color, int start, boolean instep)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.applyBlockStyle(color, part1, part2, instep);
    }

    public final void hideMindMap()
    {
        // Expects mindMapView to exist. The callers in this class check mindMapShowing or
        // mindMapView first, and both are set only after requestAi has inflated the view.
        mindMapView.release();
        mindMapStub.setVisibility(View.GONE);
        mindMapShowing = false;
        // Resetting to 0 means a later style choice is compared against 0.
        mindMapStyle = 0;
        if(editor != null)
        {
            editor.setEnabled(true);
            editor.requestLayout();
            editor.refreshSpans();
            // In readonly mode the editor takes focus again and the layout is redone for height 0
            // as if a hardware keyboard were present. With keepKeyboard false and the editor
            // focused, that resolves to updateUIForKeyboard(0).
            if(readOnly)
            {
                editor.requestFocus();
                updateKeyboardState(0, true);
            }
        }
    }

    @Override
    public final void onNamesLoaded(String data, ArrayList list)
    {
        // The image preview activity receives the selected key and the full list under
        // "default_key" and "all_keys"; request code 0 has no branch in onActivityResult.
        Bundle args = new Bundle();
        args.putString("default_key", data);
        args.putStringArrayList("all_keys", list);
        launchActivityWithExtras(this, wm_ImagePreviewActivity.class, args, 0);
    }

    @Override
    public final void onNameLoaded(String text)
    {
        // Any dialog still open is dismissed before the new one replaces it in pendingDialog.
        if(pendingDialog != null)
            pendingDialog.dismiss();
        pendingDialog = EditorDialogs.show(this, text, this);
        pendingDialog.setOnDismissListener(new DismissClearListener(2, this));
    }

    public final void exitReadonlyMode()
    {
        // Clears the same three keyboard flags that enterReadonlyMode clears, so neither mode
        // inherits stale keyboard state.
        readOnly = false;
        keepKeyboard = false;
        skipKeyboardRefresh = false;
        keyboardHidePending = false;
        editor.set_view_readonly(false);
        // Reapplies the hardware-keyboard rule to the main editor now that it can be edited again.
        updateSoftInputVisibility(editor);
        if(keyboardView != null)
        {
            keyboardView.set_readonly_mode(false);
            // hardKeyboardAttached is recomputed from the configuration. The keyboard bar layout
            // is reset only when there is no hardware keyboard and no soft keyboard height is
            // known.
            hardKeyboardAttached = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
            if(!hardKeyboardAttached && keyboardHeight == 0)
                keyboardView.resetLayout();
        }
        updateReadonlyMenuItem();
    }

    @Override
    public final void onNamesUpdated(String value, ArrayList<String> items)
    {
        Bundle args = new Bundle();
        args.putString("default_key", value);
        args.putStringArrayList("all_keys", items);
        launchActivityWithExtras(this, wm_ImagePreviewActivity.class, args, 0);
        hideSoftKeyboard();
    }

    @Override
    public final void onText(String text)
    {
        onNameUpdated(text);
    }

    /**
     * Switches the editor into readonly mode; requires a subscription.
     *
     * @param showAlert whether to show the subscription alert when not subscribed
     * @return true if readonly mode was entered
     */
    public final boolean enterReadonlyMode(boolean showAlert)
    {
        if(!UserAccount.getInstance().isSubscribed())
        {
            // With showAlert false (as in initContent restoring saved state), a lapsed
            // subscription leaves the screen in edit mode without any alert.
            if(showAlert)
                setStatus(getString(R.string.readonly_sub_alert));
            return false;
        }
        // The keyboard flags are cleared before focus changes, so the layout pass below is not
        // affected by earlier panel or hide requests.
        readOnly = true;
        keepKeyboard = false;
        skipKeyboardRefresh = false;
        keyboardHidePending = false;
        // The soft keyboard is hidden and focus is dropped first; the editor then takes focus
        // again as a readonly view.
        View currentFocus = getCurrentFocus();
        if(currentFocus != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            currentFocus.clearFocus();
        }
        // keyboardView is checked for null here, though most other methods use it without a check.
        if(keyboardView != null)
            keyboardView.set_readonly_mode(true);
        editor.set_view_readonly(true);
        editor.set_readonly_attachment_delegate(this);
        // With the editor focused and keepKeyboard false, updateKeyboardState(keyboardHeight,
        // true) resolves to updateUIForKeyboard(keyboardHeight), which hides the cursor because
        // readOnly is now true.
        editor.requestFocus();
        updateKeyboardState(keyboardHeight, true);
        updateReadonlyMenuItem();
        return true;
    }

    /**
     * Applies a toolbar formatting action; the footnote editor only accepts inline formats.
     *
     * @param action the toolbar action code
     */
    @Override
    public final void onToolbarAction(int action)
    {
        if(readOnly)
        {
            keepKeyboard = false;
            return;
        }
        keepKeyboard = false;
        // The height popup's layout callback runs at once after keepKeyboard is cleared, before
        // the action is applied.
        layoutListener.onGlobalLayout();
        wm_Editor editor = getActiveEditor();
        show_keyboard(editor);
        // The footnote editor accepts only the inline codes 6, 7, 8, 9, 11, 12 and 15. Any other
        // code, for example 0 (heading), returns here after the keyboard has been shown.
        if(isFootnoteEditorShown() && action != 6 && action != 7 && action != 8 && action != 9
                && action != 11 && action != 12 && action != 15)
            return;
        // Codes 0, 1 and 201 to 204 set headings 1 to 6. Codes with no case, such as 2, change
        // nothing.
        switch(action)
        {
            case 0:
                editor.applyHeading(1);
                break;
            case 1:
                editor.applyHeading(2);
                break;
            // Inserts "---\n" at the start of the caret's line. For example, with the caret at
            // offset 2 inside a line "abc" that starts at 0, the line becomes "---\nabc".
            case 3:
                if(editor.isEditable())
                {
                    // The line start is found in the editor's content field, counting from the
                    // selection start.
                    int lineStart = wm_Editor.findLineStart(editor.get_selection_start(), editor.content);
                    editor.getEditableText().insert(lineStart, "---\n");
                }
                break;
            case 4:
                editor.applyUnorderedList();
                break;
            case 5:
                if(editor.isEditable())
                    editor.applyOrderedList();
                break;
            // Markers toggled around the selection: 6 "**", 7 "*", 8 "::", 9 "~~", 11 "++", 12
            // "`".
            case 6:
                if(editor.isEditable())
                    editor.toggleWrap("**");
                break;
            case 7:
                if(editor.isEditable())
                    editor.toggleWrap("*");
                break;
            case 8:
                if(editor.isEditable())
                    editor.toggleWrap("::");
                break;
            case 9:
                if(editor.isEditable())
                    editor.toggleWrap("~~");
                break;
            case 10:
                if(editor.isEditable())
                    editor.toggleQuote();
                break;
            case 11:
                if(editor.isEditable())
                    editor.toggleWrap("++");
                break;
            case 12:
                if(editor.isEditable())
                    editor.toggleWrap("`");
                break;
            case 13:
                if(editor.isEditable())
                    editor.toggleCode();
                break;
            case 14:
                if(editor.isEditable())
                    editor.toggleComment();
                break;
            // Inserts one backslash at the selection start without replacing anything. A negative
            // selection start inserts nothing.
            case 15:
                if(editor.isEditable())
                {
                    // get_selection_start can be negative when there is no selection, which the
                    // check below guards.
                    int selectionStart = editor.get_selection_start();
                    if(selectionStart >= 0)
                        editor.replaceTextRange(selectionStart, selectionStart, "\\", true);
                }
                break;
            case 201:
                editor.applyHeading(3);
                break;
            case 202:
                editor.applyHeading(4);
                break;
            case 203:
                editor.applyHeading(5);
                break;
            case 204:
                editor.applyHeading(6);
                break;
        }
    }

    @Override
    public final void onEditorSaveInput(String text, String type, String extra)
    {
        // checkFeatureAccess comes last in the condition, so its prompts are posted only when the
        // screen is editable and no footnote editor is open.
        if(readOnly || isFootnoteEditorShown() || !checkFeatureAccess(type)) return;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        hideSoftKeyboard();
        editor.insertAiPrompt(text, type, extra);
    }

    /**
     * Height of the custom keyboard panel, with minimums for tablets and landscape.
     */
    public final int customPanelHeight(int height)
    {
        // Tablets raise heights under 300 to 800. Phones in any orientation other than portrait
        // take at least 450. Phones in portrait raise heights under 300 to 910. For example, a
        // phone in portrait gets 0 → 910 and 350 → 350, and a phone in landscape gets 300 → 450.
        if(DisplayUtils.isTablet())
        {
            if(height < 300)
                return 800;
        }
        else
        {
            if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                return Math.max(height, 450);
            if(height < 300)
                height = 910;
        }
        return height;
    }

    @Override
    public final void applyResult(NotifyingSpannableBuilder node, String title)
    {
        if(mindMapView != null)
            mindMapView.onNodeUpdated(node, title);
    }

    @Override
    public final void setItemChecked(int resId, boolean longToast)
    {
        // Shows the string resource as a toast, long when the flag is set and short otherwise.
        Toast.makeText(this, resId, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public final boolean isFootnoteEditorShown()
    {
        // All three conditions must hold; an overlay that has been created but detached from its
        // parent counts as not shown.
        View view = footnoteView;
        return view != null && view.getParent() != null && footnoteEditor != null;
    }

    @Override
    public final void dismiss()
    {
        // Refreshes the undo, image and navigation buttons of the keyboard bar, the same calls
        // onFinished makes.
        keyboardView.updateUndoButtons();
        keyboardView.updateImageButtonState();
        keyboardView.updateNavButtons();
    }

    @Override
    public final void onEditStarted()
    {
        // A mind map node is being edited: the keyboard bar's buttons now follow its editor.
        dismiss();
    }

    /**
     * Sizes and positions the floating footnote panel above the soft keyboard.
     */
    public final void layoutFootnotePanel()
    {
        // Returns without changes until the footnote editor is open and its panel exists.
        if(!isFootnoteEditorShown() || editorRoot == null || footnotePanel == null) return;
        int parentWidth = editorRoot.getWidth();
        int parentHeight = editorRoot.getHeight();
        // A root not yet measured reports 0, so the layout waits for a later call, such as the one
        // from updateUIForFootnote or updateUIForKeyboard.
        if(parentWidth <= 0 || parentHeight <= 0) return;
        // Starts from the stored keyboard height, with negative values clamped to 0.
        int imeHeight = Math.max(0, keyboardHeight);
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(editorRoot);
        // When window insets report a visible IME, the IME bottom minus the navigation bar is used
        // instead. For example, IME 900 and navigation bar 48 give 852; a non-positive difference
        // keeps the stored height.
        if(insets != null && insets.isVisible(WindowInsetsCompat.Type.ime()))
        {
            int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            int navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            int visibleIme = Math.max(0, imeBottom - navBottom);
            if(visibleIme > 0) imeHeight = visibleIme;
        }
        // Heights of 5 or less count as no keyboard and are zeroed.
        boolean softKeyboardVisible = imeHeight > 5;
        if(!softKeyboardVisible) imeHeight = 0;

        // The keyboard bar's actions row is subtracted only while a soft keyboard is visible.
        int actionsBarHeight = softKeyboardVisible && keyboardView != null
				? keyboardView.get_keyboard_actions_bar_height() : 0;
        // The visible height never goes below 160dp.
        int visibleHeight = Math.max(DisplayUtils.dpToPx(160.0F, true),
                parentHeight - imeHeight - actionsBarHeight);
        int verticalMargin = DisplayUtils.dpToPx(12.0F, true);
        int bottomMargin = DisplayUtils.dpToPx(softKeyboardVisible ? 8.0F : 12.0F, true);
        // Width is the parent width minus 30dp, clamped to 260dp–340dp. At one pixel per dp,
        // parent widths of 320, 400 and 250 give 290, 340 and 260.
        int panelWidth = Math.min(DisplayUtils.dpToPx(340.0F, true),
                Math.max(DisplayUtils.dpToPx(260.0F, true), parentWidth - DisplayUtils.dpToPx(30.0F, true)));
        // Preferred height is 520dp with a keyboard and 430dp without; the smaller of this and the
        // available height is used.
        int preferredHeight = DisplayUtils.dpToPx(softKeyboardVisible ? 520.0F : 430.0F, true);
        int availableHeight = Math.max(DisplayUtils.dpToPx(160.0F, true),
                visibleHeight - verticalMargin - bottomMargin);
        int panelHeight = Math.min(preferredHeight, availableHeight);
        // With a keyboard, the panel's bottom sits bottomMargin above the visible area and its top
        // is at least 12dp down. Without a keyboard, it is centred in the available height plus
        // 12dp. At one pixel per dp, a parent 800 high with no keyboard gives available 776, panel
        // 430 and top 185. With a 300 keyboard and a 40 actions bar it gives visible 460,
        // available 440, panel 440 and top 12.
        int top = softKeyboardVisible
                ? Math.max(verticalMargin,
                visibleHeight - bottomMargin - panelHeight)
                : Math.max(0, (availableHeight - panelHeight) / 2) + verticalMargin;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) footnotePanel.getLayoutParams();
        params.width = panelWidth;
        params.height = panelHeight;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = top;
        params.bottomMargin = 0;
        footnotePanel.setLayoutParams(params);
        // Brings the keyboard bar in front of the full-screen footnote overlay.
        keyboardView.bringToFront();
    }

    @Override
    public final boolean isEditable()
    {
        wm_Editor editor = getActiveEditor();
        // Pairs with isComposing: this one checks the undo manager head's next node, and
        // isComposing checks its previous node, both on the active editor.
        return editor.isEditable() && ((HistoryNode) editor.undoManager.head).next != null;
    }

    @Override
    public final void focusActiveEditor()
    {
        // Clearing skipKeyboardRefresh lets the next soft keyboard layout reset the bar and scroll
        // to the selection again.
        if(readOnly) return;
        skipKeyboardRefresh = false;
        View view = getActiveEditor();
        view.requestFocus();
        show_keyboard(view);
    }

    public final void extendMindMapNode()
    {
        // checkFeatureAccess runs only when a mind map exists, so its prompts are not posted
        // otherwise.
        if(mindMapView != null && checkFeatureAccess("extend_node"))
        {
            wm_MindMapView view = mindMapView;
            Connector node = view.selectedNode;
            String selectedText = view.getTitle();
            int line = mindMapView.getMindMapId();
            // Requires a selected node, a non-null title and a non-negative id; otherwise nothing
            // is changed.
            if(node != null && selectedText != null && line >= 0)
                editor.wrapAsExtNode(line, node.id);
        }
    }

    public final void generateArticle()
    {
        if(mindMapView != null && checkFeatureAccess("gen_article"))
        {
            String selectedText = mindMapView.getTitle();
            int line = mindMapView.getMindMapId();
            if(selectedText != null && line >= 0)
            {
                // The main editor's boolean result picks the success or failure message shown in a
                // single-button dialog with the theme's dialog background.
                String message = editor.generateArticleAt(line) ? getString(R.string.ai_mindmap_gen_article_succ)
                        : getString(R.string.ai_mindmap_gen_article_fail);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogDismissListener(4));
                AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogShowListener(dialog, 0));
                Window window = dialog.getWindow();
                Objects.requireNonNull(window);
                window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
                dialog.show();
            }
        }
    }

    @Override
    public final void clearFormatting()
    {
        if(readOnly) return;
        // Runs replayHistory on the active editor, the same call redo makes on the main editor
        // only.
        getActiveEditor().replayHistory();
    }

    @Override
    public final void markKeyboardHidePending()
    {
        // Ignored in readonly mode and while the footnote editor is open, so those modes never
        // leave a pending hide behind.
        if(!readOnly && !isFootnoteEditorShown())
            keyboardHidePending = true;
    }

    public final void applyMindMapTheme()
    {
        // Every mind map view is null until requestAi inflates the stub, so each one is checked.
        // refreshChrome calls this even when no mind map was ever shown.
        if(mindMapView != null)
        {
            mindMapView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
            mindMapView.clearPaints();
            mindMapView.invalidate();
        }
        // The casts expect these buttons to have GradientDrawable backgrounds; only their fill
        // colour is changed.
        if(mindMapStyleBtn != null)
            ((GradientDrawable) mindMapStyleBtn.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
        if(mindMapResetBtn != null)
            ((GradientDrawable) mindMapResetBtn.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
        if(mindMapAiBtn != null)
            ((GradientDrawable) mindMapAiBtn.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
        if(mindMapToolBar != null)
            mindMapToolBar.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
        if(mindMapCloseBtn != null)
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, mindMapCloseBtn);
        if(mindMapShareBtn != null)
            ScreenEnumUtil.applyIconTint(ThemeManager.getInstance().theme, mindMapShareBtn);
        if(mindMapInsertTopicBtn != null)
        {
            ((GradientDrawable) mindMapInsertTopicBtn.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
            mindMapInsertTopicBtn.setImageResource(ThemeManager.getInstance().theme.insertTopicRes);
        }
        if(mindMapInsertSubtopicBtn != null)
        {
            ((GradientDrawable) mindMapInsertSubtopicBtn.getBackground()).setColor(ThemeManager.getInstance().theme.fabColor());
            mindMapInsertSubtopicBtn.setImageResource(ThemeManager.getInstance().theme.insertSubtopicRes);
        }
    }

    @Override
    public final void continueList()
    {
        // Applies only to the main editor and only when it is editable with the cursor inside an
        // unordered list.
        if(!readOnly && !isFootnoteEditorShown())
        {
            wm_Editor editor = this.editor;
            if(editor.isEditable() && editor.isCursorInUnorderedList())
                editor.toggleUnorderedList(false);
        }
    }

    /**
     * Locks or unlocks the editor when the sheet's group or one of its parents is locked.
     */
    public final void flushPendingEditEvents()
    {
        ArrayList<GroupEvent> events = pendingEditEvents;
        Iterator<GroupEvent> iterator = events.iterator();
        // the lock state is read from the store, so one queued event is enough
        if(iterator.hasNext())
        {
            iterator.next();
            boolean groupLocked = false;
            boolean parentLocked = false;
            // Without a sheet id, or when the sheet or its group cannot be found, both flags stay
            // false and the editor is unlocked.
            if (!TextUtils.isEmpty(sheetId))
            {
                Sheet sheet = SheetStore.getInstance().findSheet(sheetId);
                if (sheet != null)
                {
                    // The group is looked up by the sheet's title field.
                    Group group = GroupManager.getInstance().findItem(sheet.title);
                    if (group != null)
                    {
                        // When the group itself reports canExpand, its parents are not checked.
                        if (GroupManager.getInstance().canExpand(group.getGuid()))
                        {
                            groupLocked = true;
                        }
                        else
                        {
                            // Walks up parent folders until findItem returns null and stops at the
                            // first parent that reports canExpand. For example, a sheet in B whose
                            // parent A matches sets parentLocked and finishes the activity.
                            for (Group parent = GroupManager.getInstance().findItem(group.getParentFolder()); parent != null;
                                 parent = GroupManager.getInstance().findItem(parent.getParentFolder()))
                            {
                                if (GroupManager.getInstance().canExpand(parent.getGuid()))
                                {
                                    parentLocked = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (parentLocked)
            {
                finish();
            }
            else if (groupLocked)
            {
                lockView.setVisibility(View.VISIBLE);
                if (timerMenuItem != null) timerMenuItem.setVisible(false);
                // The locked state disables the editor, detaches the app bar's scroll behaviour
                // and stops scrolling, and shows the lock overlay over the content.
                editor.setEnabled(false);
                ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).setBehavior(null);
                scrollView.set_scrolling_enabled(false);
            }
            else
            {
                lockView.setVisibility(View.GONE);
                if (timerMenuItem != null) timerMenuItem.setVisible(true);
                editor.setEnabled(true);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
                // A behaviour is attached again only when it is missing, so an existing one keeps
                // its state.
                if(params.getBehavior() == null)
                    params.setBehavior(new AppBarLayout.Behavior(this, null));
                scrollView.set_scrolling_enabled(true);
            }
        }
        // The queue is cleared in every case, even when it was empty.
        events.clear();
    }

    @Override
    public final void sendPrompt(String text, String url, String title, RowColumnPair range)
    {
        // The url argument fills the dialog's URL field and title fills the title field. Passing
        // null for the footnote editor targets the main editor.
        replaceRange(text, url, title, range, null);
    }

    public final void saveImageToGallery()
    {
        // Nothing happens without a stored name or a cached original.
        if(!TextUtils.isEmpty(imageFileName))
        {
            File source = AttachmentCache.getInstance().getOriginal(imageFileName);
            if(source != null)
            {
                // The public Pictures directory is created when it does not exist.
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if(!picturesDir.exists())
                    picturesDir.mkdirs();
                // The target is named "IMG_renbevio_" plus the cached name, for example "a.png"
                // becomes "IMG_renbevio_a.png", and an existing file of that name is the copy target.
                File target = new File(picturesDir, "IMG_renbevio_" + imageFileName);
                try
                {
                    // The file is copied and stamped with the current time, and a media scanner
                    // broadcast makes it visible to gallery apps.
                    FileCopier.copy(source, target);
                    target.setLastModified(new Date().getTime());
                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    intent.setData(Uri.fromFile(target));
                    sendBroadcast(intent);
                    Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
                }
                catch (IOException e)
                {
                    // On a failed copy the partially written target is deleted and the exception's
                    // message (or its toString) is shown.
                    target.delete();
                    Toast.makeText(this, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void replaceTextAt(int index, String text)
    {
        // Table editing requires a subscription; without one, only the subscription alert is
        // shown.
        if(!UserAccount.getInstance().isSubscribed())
        {
            setStatus(getResources().getString(R.string.table_sub_alert));
            return;
        }
        // "para_location" and "table_text" are the same keys onActivityResult reads back for
        // request 7004. insertTable passes -1 and "".
        Bundle bundle = new Bundle();
        bundle.putInt("para_location", index);
        bundle.putString("table_text", text);
        launchActivityWithExtras(this, wm_TableActivity.class, bundle, 7004);
    }

    /**
     * Shows the link dialog for the main editor or, when given, the footnote editor.
     */
    public final void replaceRange(String word, String name, String href, RowColumnPair pair, wm_FootnoteEditor editor)
    {
        // Builds the link dialog with three fields: link text, URL and title.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(wm_EditorActivity.this);

        builder.setTitle(getResources().getString(R.string.link));
        LayoutInflater inflater = getLayoutInflater();
        View viewLayout = inflater.inflate(R.layout.wm_layout_link, null);
        TextInputLayout tilText = viewLayout.findViewById(R.id.link_text_field);
        TextInputLayout tilUrl = viewLayout.findViewById(R.id.link_url_field);
        TextInputLayout tilTitle = viewLayout.findViewById(R.id.link_title_field);
        EditText linkNameEditText = tilText.getEditText();
        EditText linkUrlEditText = tilUrl.getEditText();
        EditText linkTitleEditText = tilTitle.getEditText();

        // The first matching state wins, so unfocused boxes get the border colour and focused
        // boxes the focus colour.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                },
                new int[]{
                        ThemeManager.getInstance().theme.borderColor(), ThemeManager.getInstance().theme.focusColor()
                }
        );
        tilText.setBoxStrokeColorStateList(colorStateList);
        tilUrl.setBoxStrokeColorStateList(colorStateList);
        tilTitle.setBoxStrokeColorStateList(colorStateList);

        tilText.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        tilUrl.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));
        tilTitle.setHintTextColor(ColorStateList.valueOf(ThemeManager.getInstance().theme.hintTextColor()));

        // If the layout lacks any of the three EditTexts, no dialog is shown.
        if (linkNameEditText == null || linkUrlEditText == null || linkTitleEditText == null)
            return;

        // The 30 side paddings are raw pixels, not dp.
        linkNameEditText.setPadding(30, 0, 30, 0);
        linkUrlEditText.setPadding(30, 0, 30, 0);
        linkTitleEditText.setPadding(30, 0, 30, 0);

        builder.setView(viewLayout);

        // Only non-empty arguments are copied into the fields; empty ones leave the field blank.
        if(!TextUtils.isEmpty(word))
            linkNameEditText.setText(word);
        if(!TextUtils.isEmpty(name))
            linkUrlEditText.setText(name);
        if(!TextUtils.isEmpty(href))
            linkTitleEditText.setText(href);
        // The OK listener gets the three fields, the target footnote editor (null for the main
        // editor) and the range to replace.
        builder.setPositiveButton(getResources().getString(R.string.ok), new FootnoteDialogClickListener(this, linkNameEditText, linkUrlEditText, linkTitleEditText, editor, pair, 0));
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogDismissListener(5));
        AlertDialog dlg = builder.create();
        dlg.setOnShowListener(new DialogShowListener3(this, editor, dlg, 0));
        dlg.setOnDismissListener(new DismissHandler(this, editor, 0));
        // The keyboard is requested for the link text field before the dialog is shown.
        show_keyboard(linkNameEditText);
        if(dlg.getWindow() != null)
        {
            dlg.getWindow().setWindowAnimations(R.style.dialog);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
            // On phones the dialog is pinned to the top with a 100 pixel y offset; tablets keep
            // the default gravity.
            if(!DisplayUtils.isTablet())
            {
                dlg.getWindow().setGravity(Gravity.TOP);
                WindowManager.LayoutParams layoutParams = dlg.getWindow().getAttributes();
                layoutParams.y = 100;
                dlg.getWindow().setAttributes(layoutParams);
            }
        }
        dlg.show();
    }

    @Override
    public final void onUndo()
    {
        // Opens the link dialog: Ctrl+K also routes here.
        if(readOnly) return;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        hideSoftKeyboard();
        // In the footnote editor the selected text is trimmed and prefilled as the link text. For
        // example, "  word \n" becomes "word".
        if(isFootnoteEditorShown())
        {
            String s = footnoteEditor.getSelectedText();
            int start = 0;
            int end = s.length(), codePoint;
            // Trimming works on code points, so whitespace outside the basic plane is stepped over
            // as a whole character.
            while(start < end && Character.isWhitespace(codePoint = s.codePointAt(start)))
                start += Character.charCount(codePoint);
            while(end > start && Character.isWhitespace(codePoint = s.codePointBefore(end)))
                end -= Character.charCount(codePoint);
            replaceRange(s.substring(start, end), "", "", null, footnoteEditor);
            return;
        }
        // For the main editor the dialog opens with all fields empty and no range.
        replaceRange("", "", "", null, null);
    }

    /**
     * Updates the layout for the custom keyboard panel, or for no keyboard when the panel is off.
     */
    public final void updateUIForFootnote(int panelHeight)
    {
        // The footnote check is made once at the start, so the whole layout pass follows the same
        // mode.
        boolean footnoteMode = isFootnoteEditorShown();
        // With the custom panel on, the panel takes the given height (customPanelHeight has
        // already applied the minimums) and the content is padded to match.
        if(keepKeyboard)
        {
            wm_KeyboardView keyboardView = this.keyboardView;
            keyboardView.keyboardHeight = panelHeight;
            keyboardView.resizeKeyboard();
            setEditorBottomPadding(panelHeight);
            if(!footnoteMode) getActiveEditor().scrollToSelection(true);
        }
        else
        {
            // With the panel off, padding and stored height drop to 0 and the main editor's cursor
            // is hidden.
            setEditorBottomPadding(0);
            keyboardHeight = 0;
            keyboardView.resetLayout();
            if(!footnoteMode) editor.setCursorVisible(false);
        }
        // The bar sits at the bottom edge here because no soft keyboard lies below it.
        setKeyboardBottomMargin(0);

        // Repositions the footnote panel for the new state and refreshes the main editor's spans,
        // unless the footnote editor is open.
        layoutFootnotePanel();
        if(!footnoteMode) editor.refreshSpans();
    }

    @Override
    public final void insertText(String name)
    {
        // The name is stored first so saveImageToGallery can read it later if a permission request
        // comes first.
        imageFileName = name;
        // only older Android versions need the storage permission
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            // When the permission is missing it is requested and the save is not done in this
            // call.
            if(!hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
            saveImageToGallery();
            return;
        }
        // From Android R on, no storage permission is checked.
        saveImageToGallery();
    }

    /**
     * Updates the layout for the soft keyboard of the given height.
     */
    public final void updateUIForKeyboard(int height)
    {
        boolean footnoteMode = isFootnoteEditorShown();
        // A soft keyboard layout always ends custom panel mode.
        keepKeyboard = false;
        keyboardHeight = height;
        setEditorBottomPadding(height);
        // The bar is told about readonly mode before it is shown, so it shows the matching
        // controls.
        keyboardView.set_readonly_mode(readOnly);
        keyboardView.showKeyboard(height);
        // skipKeyboardRefresh blocks both the reset and the scroll; keyboardHidePending blocks
        // only the reset.
        if(!skipKeyboardRefresh && !keyboardHidePending)
            keyboardView.resetLayout();
        if(!skipKeyboardRefresh && !footnoteMode)
            getActiveEditor().scrollToSelection(true);
        // In readonly mode the main editor's cursor is hidden; otherwise it is shown.
        if(!footnoteMode)
            editor.setCursorVisible(!readOnly);
        // The keyboard bar is raised by the keyboard height, which also hides the slider bar when
        // the height is positive.
        setKeyboardBottomMargin(height);
        layoutFootnotePanel();
        if(!footnoteMode)
            editor.refreshSpans();
    }

    @Override
    public final void setTitle2(String data)
    {
        // Previews every link URL in the main editor, with data selected, then drops the editor's
        // focus and hides the soft keyboard.
        ArrayList<String> list = editor.getLinkUrls();
        Bundle args = new Bundle();
        args.putString("default_key", data);
        args.putStringArrayList("all_keys", list);
        launchActivityWithExtras(this, wm_ImagePreviewActivity.class, args, 0);
        editor.clearFocus();
        hideSoftKeyboard();
    }

    public final void takePhoto()
    {
        // The file prefix is "IMG_" plus a yyyyMMdd_HHmmss timestamp in the default locale plus
        // "_". createTempFile adds its own unique digits before ".jpeg".
        hideSoftKeyboard();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        String prefix = StringUtils.concat("IMG_", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()), "_");
        // The photo goes into the app's own external Pictures directory.
        File picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Uri uri = null;
        File file = null;
        try
        {
            file = File.createTempFile(prefix, ".jpeg", picturesDir);
        }
        catch (IOException e)
        {
            Toast.makeText(this, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), Toast.LENGTH_LONG).show();
        }
        // When the temp file cannot be created, the error is shown and no camera intent is
        // launched.
        if(file != null)
        {
            cameraImagePath = file.getAbsolutePath();
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for this app.
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        }
        if(uri != null)
        {
            // "output" is the MediaStore extra that tells the camera app where to write, and the
            // write grant lets it write through the content URI.
            intent.putExtra("output", uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activityLauncher.launch(intent);
        }
    }

    @Override
    public final void onRedo()
    {
        // Moves the cursor one step right, in the mind map's node editor while a node is being
        // edited and otherwise in the active editor; undo moves it left.
        if(readOnly) return;
        if(mindMapView != null && mindMapView.isEditing())
        {
            mindMapView.moveCursorRight();
        }
        else
        {
            getActiveEditor().moveCursorRight();
        }
        // The navigation buttons are refreshed after every move.
        keyboardView.updateNavButtons();
    }

    /**
     * Opens the requested URL in an external browser or app.
     *
     * @param url the URL to open
     */
    @Override
    public final void onNameUpdated(String url)
    {
        // Unlike openLink, this passes any URL to a chooser without checking its scheme.
        hideSoftKeyboard();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // A null chooser title shows the system default title.
        startActivity(Intent.createChooser(intent, null));
    }

    public final void setKeyboardBottomMargin(int margin)
    {
        ((FrameLayout.LayoutParams) keyboardView.getLayoutParams()).setMargins(0, 0, 0, margin);
        // The margin raises the keyboard bar above a soft keyboard of that height.
        keyboardView.requestLayout();
        if(isFootnoteEditorShown())
            keyboardView.bringToFront();
        // A raised bar hides the slider bar; a zero margin leaves it as it is.
        if(margin > 0)
        {
            if(sliderBar != null)
                sliderBar.hide();
        }
    }

    @Override
    public final void onItemTap(String text)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.insertMarkdown(text, false);
    }

    /**
     * Chooses between the custom keyboard panel and the soft keyboard layout for the given height.
     */
    public final void updateKeyboardState(int height, boolean hardKeyboard)
    {
        // The hardware keyboard flag is stored first, so hideKeyboard can replay it.
        hardKeyboardAttached = hardKeyboard;
        // With a hardware keyboard, only focus in the main editor or the bar counts; focus in the
        // footnote editor falls through to the branches below.
        if(hardKeyboard && (editor.isFocused() || keyboardView.hasFocus()))
        {
            if(keepKeyboard)
                updateUIForFootnote(customPanelHeight(height));
            else
                updateUIForKeyboard(height);
        }
        else if(keepKeyboard)
        {
            // For example, keepKeyboard on a phone in portrait with height 0 lays out a 910-high
            // panel.
            updateUIForFootnote(customPanelHeight(height));
        }
        else if(height == 0)
        {
            // With no keyboard height, readonly mode without a mind map keeps the soft keyboard
            // layout at height 0; every other case uses the panel-off layout.
            if(readOnly && !mindMapShowing)
                updateUIForKeyboard(0);
            else
                updateUIForFootnote(0);
        }
        else
        {
            updateUIForKeyboard(height);
        }
        // A visible mind map gets the height as its bottom inset, and its visible rectangle is
        // cleared so it is worked out again on the next draw.
        if(mindMapView != null && mindMapView.getVisibility() == View.VISIBLE)
        {
            wm_MindMapView view = mindMapView;
            view.bottomInset = height;
            view.visibleRect = null;
            view.invalidate();
        }
    }

    @Override
    public final void insertText2(String text)
    {
        // Search helpers: insertText2, appendText and copyText trim the query the same way and
        // enable the two search buttons from the two CallbackResult values that selectMatch fills.
        CallbackResult posResult = new CallbackResult();
        CallbackResult negResult = new CallbackResult();
        wm_Editor editor = getActiveEditor();
        // trim surrounding whitespace before searching
        int start = 0;
        int end = text.length();
        // Whitespace is trimmed from both ends by code point, so "  abc\n" searches for "abc".
        while(start < end && Character.isWhitespace(text.codePointAt(start)))
            start += Character.charCount(text.codePointAt(start));
        while(end > start && Character.isWhitespace(text.codePointBefore(end)))
            end -= Character.charCount(text.codePointBefore(end));
        text = text.substring(start, end);
        // This call passes false; appendText passes true.
        boolean ok = editor.selectMatch(text, false, posResult, negResult);
        // Only here does a missed match collapse the selection to its start.
        if(!ok) editor.setSelection(editor.get_selection_start());
        keyboardView.searchLeftButton.setEnabled(posResult.value);
        keyboardView.searchRightButton.setEnabled(negResult.value);
    }

    public final void updateReadonlyMenuItem()
    {
        if(readonlyToggleItem != null)
        {
            // The title and icon name the mode the item switches to, and the icon is tinted with
            // the theme's icon colour.
            readonlyToggleItem.setTitle(readOnly ? R.string.enter_edit_mode : R.string.switch_to_readonly_mode);
            readonlyToggleItem.setIcon(readOnly ? R.drawable.ic_readonly_lock_24 : R.drawable.ic_readonly_unlock_24);
            Drawable icon = readonlyToggleItem.getIcon();
            if(icon != null)
                DrawableCompat.setTintList(icon, ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        }
    }

    @Override
    public final void finishEdit()
    {
        // Shows the spinner and blocks editing and scrolling until onCancel reverses it.
        loadingView.setVisibility(View.VISIBLE);
        editor.setEnabled(false);
        scrollView.set_scrolling_enabled(false);
    }

    public final void setEditorBottomPadding(int height)
    {
        // The bottom padding is 56dp plus the actions bar plus the keyboard height. For example,
        // if dpToPx(56) gives 112 with a 120 bar and a 700 keyboard, the padding is 932.
        int bottom = keyboardView.get_keyboard_actions_bar_height() + height;
        // Padding goes on the scroll view, not the editor, so the last lines can scroll above the
        // bar.
        scrollView.setPadding(0, 0, 0, DisplayUtils.dpToPx(56.0F, true) + bottom);
    }

    @Override
    public final void hideFootnote()
    {
        // Has the same body as restoreEditorKeyboard: leave panel mode, then focus the active
        // editor. In readonly mode it only takes focus; otherwise the soft keyboard is also
        // requested, and finally the height popup's layout callback runs.
        skipKeyboardRefresh = false;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        if(readOnly)
        {
            getActiveEditor().requestFocus();
        }
        else
        {
            show_keyboard(getActiveEditor());
        }
        layoutListener.onGlobalLayout();
    }

    @Override
    public final void setHint(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void wrapSelection(String text)
    {
        // Ignored in readonly mode and while the footnote editor is open.
        if(readOnly || isFootnoteEditorShown()) return;
        editor.wrapSelection(text);
    }

    @Override
    public final void showMessage(int durationMs)
    {
        Toast.makeText(this, R.string.mindmap_readonly, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void appendText(String text)
    {
        // Same trimmed search as insertText2, but selectMatch is passed true and a miss leaves the
        // selection unchanged.
        CallbackResult posResult = new CallbackResult();
        CallbackResult negResult = new CallbackResult();
        wm_Editor editor = getActiveEditor();
        // trim surrounding whitespace before searching
        int start = 0;
        int end = text.length();
        while(start < end && Character.isWhitespace(text.codePointAt(start)))
            start += Character.charCount(text.codePointAt(start));
        while(end > start && Character.isWhitespace(text.codePointBefore(end)))
            end -= Character.charCount(text.codePointBefore(end));
        text = text.substring(start, end);
        // The boolean result is not checked, unlike in insertText2.
        editor.selectMatch(text, true, posResult, negResult);
        keyboardView.searchLeftButton.setEnabled(posResult.value);
        keyboardView.searchRightButton.setEnabled(negResult.value);
    }

    /**
     * Moves the cursor to the chosen position and hides the scroll bar.
     *
     * @param map holds the "start" and "end" offsets of the target
     */
    @Override
    public final void accept(HashMap map)
    {
        // "start" must be present; unboxing a missing value throws a NullPointerException.
        int start = (Integer) map.get("start");
        wm_Editor editor = this.editor;
        // The caret collapses to start in the main editor, and the view scrolls to it.
        editor.setSafeSelection(start, start);
        editor.scrollToSelection(true);
        View view = scrollBar;
        if(view != null)
        {
            // The scroll bar is made transparent as well as GONE.
            view.setAlpha(0.0F);
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public final void setEnabledState(boolean flag)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        builder.setMessage(R.string.delete_all_text_warn);
        // The flag goes to the confirm listener together with this activity.
        builder.setPositiveButton(getString(R.string.delete_all_text_confirm), new EditorConfirmListener(this, flag, 0));
        builder.setNegativeButton(getString(R.string.cancel), new DialogDismissListener(7));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, 1));
        if(dialog.getWindow() != null)
        {
            dialog.getWindow().setWindowAnimations(R.style.dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
        }
        dialog.show();
    }

    @Override
    public final void onToolSelected(int type)
    {
        // Any open AI popup is dismissed first, whatever the choice.
        if(aiPopup != null)
        {
            aiPopup.dismiss();
            aiPopup = null;
        }
        // 0 extends the selected node and 1 generates an article; other values only dismiss the
        // popup.
        if(type == 0)
        {
            extendMindMapNode();
            return;
        }
        if(type == 1)
        {
            generateArticle();
        }
    }

    @Override
    public final void saveAsync()
    {
        if(readOnly) return;
        // Ignored in readonly mode; runs drainHistory on the active editor.
        getActiveEditor().drainHistory();
    }

    @Override
    public final void copyText(String text)
    {
        CallbackResult posResult = new CallbackResult();
        CallbackResult negResult = new CallbackResult();
        wm_Editor editor = getActiveEditor();
        // trim surrounding whitespace before searching
        int start = 0;
        int end = text.length();
        while(start < end && Character.isWhitespace(text.codePointAt(start)))
            start += Character.charCount(text.codePointAt(start));
        while(end > start && Character.isWhitespace(text.codePointBefore(end)))
            end -= Character.charCount(text.codePointBefore(end));
        text = text.substring(start, end);
        // Same trimmed search as insertText2 with false, but a miss leaves the selection
        // unchanged.
        editor.selectMatch(text, false, posResult, negResult);
        keyboardView.searchLeftButton.setEnabled(posResult.value);
        keyboardView.searchRightButton.setEnabled(negResult.value);
    }

    @Override
    public final void expandSelection()
    {
        if(!readOnly && !isFootnoteEditorShown())
        {
            wm_Editor editor = this.editor;
            // Only the main editor is indented, and only when it is editable with the cursor in an
            // unordered list.
            if(editor.isEditable() && editor.isInUnorderedList())
                editor.indentListItems();
        }
    }

    @Override
    public final boolean isInputActive()
    {
        // An open footnote editor counts as active regardless of the main editor's selection.
        return isFootnoteEditorShown() || editor.isSelectionBlank();
    }

    @Override
    public final void onDismissed()
    {
        keyboardView.updateUndoButtons();
    }

    public final String getGroupTitle()
    {
        return groupTitle;
    }

    @Override
    public final boolean isComposing()
    {
        wm_Editor editor = getActiveEditor();
        // See isEditable: this checks the head node's previous link instead of its next link.
        return editor.isEditable() && ((HistoryNode) editor.undoManager.head).previous != null;
    }

    @Override
    public final void updateSpanText(int a, int b, String c)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.onSpanClick(a, c);
    }

    @Override
    public final void refresh()
    {
        keyboardView.updateUndoButtons();
    }

    @Override
    public final void onMindMapStyleSelected(int style)
    {
        // The style popup is dismissed even when the same style is chosen again.
        if(stylePopup != null)
        {
            stylePopup.dismiss();
            stylePopup = null;
        }
        // For example, with style 2 current, choosing 2 again does no reload; choosing 1 stores 1,
        // sets the view's layout mode and reloads it. mindMapView must already exist.
        if(mindMapStyle == style) return;
        mindMapStyle = style;
        wm_MindMapView view = mindMapView;
        view.layoutMode = style;
        view.reload(true);
    }

    @Override
    public final int getLayoutId()
    {
        return R.layout.wm_activity_editor;
    }

    /**
     * Toggles the custom keyboard panel in place of the soft keyboard.
     */
    @Override
    public final void switchToEditorTab()
    {
        // In readonly mode the panel is forced off rather than toggled.
        if(readOnly)
        {
            keepKeyboard = false;
            keyboardView.resetLayout();
            return;
        }
        // Flips between the custom panel and the soft keyboard; the height popup's layout callback
        // runs before and after the switch.
        keepKeyboard = !keepKeyboard;
        layoutListener.onGlobalLayout();
        // Turning the panel on hides the bar's own keyboard and the soft keyboard. Turning it off
        // brings the soft keyboard back on the active editor.
        if(keepKeyboard)
        {
            keyboardView.hideKeyboard();
            hideSoftKeyboard();
        }
        else
        {
            keyboardView.hideKeyboard();
            show_keyboard(getActiveEditor());
        }
        layoutListener.onGlobalLayout();
    }

    /**
     * Opens the format dialog; requires a subscription.
     */
    @Override
    public final void switchToContentTab()
    {
        // The readonly and footnote checks return silently; the subscription check comes after
        // both keyboards are hidden and shows the alert.
        if(readOnly || isFootnoteEditorShown()) return;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        hideSoftKeyboard();
        if(!UserAccount.getInstance().isSubscribed())
        {
            setStatus(getResources().getString(R.string.format_sub_alert));
            return;
        }
        FormatDialogFragment formatFragment = new FormatDialogFragment();
        // The fragment reports back through a result handler with tag 2.
        formatFragment.host = new ActivityResultHandler(this, 2);
        formatFragment.show(getSupportFragmentManager(), "format_fragment");
    }

    @Override
    public final void onTriple(String first, String second, String third)
    {
        DebugLog.show(this, first, second, third);
    }

    @Override
    public final void onNodeSelected(Connector parent)
    {
        // The insert buttons appear only when a node is selected and the screen is editable.
        // Visibility is changed only when it differs from the target.
        if(parent != null && !readOnly)
        {
            if(mindMapInsertTopicBtn.getVisibility() == View.GONE)
                mindMapInsertTopicBtn.setVisibility(View.VISIBLE);
            if(mindMapInsertSubtopicBtn.getVisibility() == View.GONE)
                mindMapInsertSubtopicBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            if(mindMapInsertTopicBtn.getVisibility() == View.VISIBLE)
                mindMapInsertTopicBtn.setVisibility(View.GONE);
            if(mindMapInsertSubtopicBtn.getVisibility() == View.VISIBLE)
                mindMapInsertSubtopicBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onStickyTap(String index)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.removeKeyAsync(index);
    }

    @Override
    public final void insertTable()
    {
        // Routes through replaceTextAt, so the table editor still needs a subscription; -1 and ""
        // describe a new table.
        if(readOnly || isFootnoteEditorShown()) return;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        hideSoftKeyboard();
        replaceTextAt(-1, "");
    }

    @Override
	public final void insertSibling(int location, String text1, String text2, int tag)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.insertListItem(location, text1, text2, tag);
    }

    @Override
    public final void onResult(NotifyingSpannableBuilder node)
    {
        if(mindMapView != null)
            mindMapView.onNodeUpdated(node, null);
    }

    @Override
    public final void selectItem(int type, String text)
    {
        // The AI input opens at once; the runnable with this type and tag 1 runs 300 ms later.
        keyboardView.openAiInput(text);
        UiHandler.postDelayed(new EditorTaskRunnable(this, type, 1), 300L);
    }

    @Override
    public final void removeBlockStyle(int index, int count, String word)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.removeBlockStyle(index, word);
    }

    @Override
    public final void onTripleUpdated(String text, String url, String title)
    {
        // footnoteEditor is null when no footnote editor is open, so the dialog then targets the
        // main editor.
        replaceRange(text, url, title, null, footnoteEditor);
    }

    /**
     * Binds the layout views and wires the editor, keyboard and scroll widgets.
     */
    @Override
    public final void initContent(Bundle bundle)
    {
        // Binds the views that most other methods use without null checks.
        editorRoot = findViewById(R.id.editor_root);
        appBar = findViewById(R.id.appbar);
        loadingView = findViewById(R.id.loading_view);
        lockView = findViewById(R.id.lock_view);
        lockView.setVisibility(View.GONE);
        // The main editor gets the hardware-keyboard rule as soon as it is bound.
        editor = findViewById(R.id.edit_view);
        // The editor's text comes from the sheet, never from saved view state.
        editor.setSaveEnabled(false);
        updateSoftInputVisibility(editor);
        // Plain editor mode turns on lightMode with no saved lightModeState.
        if(DownloadState.getInstance().plainEditor)
        {
            wm_Editor editor = this.editor;
            editor.lightMode = true;
            editor.lightModeState = null;
        }
        // The editor and keyboard bar call back into this activity through their delegates.
        editor.set_delegate(this);
        scrollView = findViewById(R.id.scroll_view);
        keyboardView = findViewById(R.id.keyboard_view);
        keyboardView.set_delegate(this);
        keyboardView.resetLayout();
        // Any earlier popup is dismissed so only the new one reports heights; onWindowFocusChanged
        // replaces it again later.
        if(layoutListener != null)
        {
            layoutListener.dismiss();
            layoutListener = null;
        }
        KeyboardHeightPopup popup = new KeyboardHeightPopup(this);
        popup.showWhenFocused();
        layoutListener = popup;
        // Height reports arrive through the result handler with tag 0.
        popup.heightListener = new ActivityResultHandler(this, 0);
        // Tag 1 handles touches on the scroll view and tag 0 handles touches on the editor.
        scrollView.setOnTouchListener(new EditorTouchListener(this, 1));
        scrollView.setOnScrollChangeListener(new ScrollChangeListener(0, this));
        editor.setOnTouchListener(new EditorTouchListener(this, 0));
        scrollBar = findViewById(R.id.scroll_bar);
        scrollBar.set_delegate(this);
        // The scroll bar is linked to the scroll view once; later calls find it already set and
        // add no second layout listener.
        if(scrollBar.scrollView == null)
        {
            scrollBar.scrollView = scrollView;
            // After each layout change the visibility update is posted, so it runs after the
            // layout pass finishes.
            scrollView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.post(scrollBar::updateVisibility));
        }
        sliderBar = findViewById(R.id.silder_bar);
        sliderBar.set_delegate(this);
        mindMapStub = findViewById(R.id.mindmap_stub_view);
        // A saved readonly flag is restored without an alert; if the subscription has lapsed, the
        // screen stays in edit mode.
        if(bundle != null && bundle.getBoolean("editor_readonly", false))
            enterReadonlyMode(false);
        // Restores the camera file path so the camera result can still find the file after
        // recreation.
        if(bundle != null)
            cameraImagePath = bundle.getString("camera_image_path");
    }

    @Override
    public final void pickImage()
    {
        if(readOnly) return;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        hideSoftKeyboard();
        hideSoftKeyboard();
        // The system photo picker is limited to images.
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        imagePickerLauncher.launch(request);
    }

    @Override
    public final void onConnectorUpdated(int style, String word, String textc, int startc)
    {
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.replaceSpanText(style, word, textc);
    }

    @Override
    public final void onFlagChanged(int value, boolean restrict)
    {
        setItemChecked(value, restrict);
    }

    @Override
	public final void addFootnote()
    {
        // Ignored in readonly mode and while a footnote editor is already open.
        if(readOnly || isFootnoteEditorShown()) return;
        // For subscribers both keyboards are hidden and the work passes to the main editor's
        // deleteSelection; others get the footnote subscription alert.
        if(UserAccount.getInstance().isSubscribed())
        {
            keepKeyboard = false;
            keyboardView.hideKeyboard();
            hideSoftKeyboard();
            editor.deleteSelection();
            return;
        }
        setStatus(getString(R.string.footnote_sub_alert));
    }

    /**
     * Loads the sheet named in the intent extras into the editor.
     */
    @Override
    public final void onInitViews()
    {
        // Without intent extras nothing is loaded.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            sheetId = extras.getString("sheet_id");
            groupTitle = extras.getString("group_title");
            shortcutGroup = extras.getString("shortcut_group_guid");
            boolean autoShowKeyboard = extras.getBoolean("auto_show_keyboard", false);
            int widgetType = extras.getInt("widget_type", 0);
            Sheet sheet = SheetStore.getInstance().findSheet(sheetId);
            // The sheet is loaded only when it exists and its pendingSync flag is set.
            if(sheet != null && sheet.pendingSync)
            {
                // The sheet and its content are registered as current before the editor loads it;
                // saveAndClose clears this with nulls.
                DownloadState.getInstance().setCurrentSheet(sheetId, sheet.getContent());
                editor.set_sheet_with_content_updated(sheet);
                // With auto_show_keyboard and an editable screen, the caret goes to the end of the
                // text; for example, a 42-character text gets selection 42.
                if(autoShowKeyboard && !readOnly)
                {
                    CharSequence text = editor.getText();
                    if(text != null)
                    {
                        int offset = text.length();
                        editor.setSelection(offset);
                        show_keyboard(editor);
                    }
                }
                // Widget types 2 and 3 schedule a follow-up task on the keyboard view 500 ms
                // later, only in edit mode.
                if((widgetType == 2 || widgetType == 3) && !readOnly)
                {
                    keyboardView.postDelayed(new EditorTaskRunnable(this, widgetType, 0), 500L);
                }
            }
        }
    }

    /**
     * Height left for content above the keyboard and below the action bar.
     */
    @Override
    public final int getCount()
    {
        int height;
        // The height to subtract follows the same branches as updateKeyboardState, with
        // customPanelHeight applied whenever the panel is on.
        if(getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY
                && (editor.isFocused() || keyboardView.hasFocus()))
        {
            if(keepKeyboard)
                height = customPanelHeight(keyboardHeight);
            else
                height = keyboardHeight;
        }
        else if(keepKeyboard)
        {
            height = customPanelHeight(keyboardHeight);
        }
        else
        {
            height = keyboardHeight;
            // With no keyboard, the negative bar height cancels the bar subtraction below. For
            // example, a 2000 frame, a 168 action bar and a 120 bar give 2000 − 168 + 120 − 120 =
            // 1832, and an 800 keyboard gives 912.
            if(height == 0)
                height = -keyboardView.get_keyboard_actions_bar_height();
        }
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        TypedValue value = new TypedValue();
        // The action bar size comes from the theme attribute, or 0 if the theme does not define
        // it.
        int actionBarHeight = getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
                ? TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()) : 0;
        return rect.height() - actionBarHeight - height - keyboardView.get_keyboard_actions_bar_height();
    }

    @Override
    public final void reset()
    {
        launchActivity(this, wm_SubscribeActivity.class, 0);
    }

    @Override
    public final void onStartPrepare()
    {
        // Runs the bus work that was held back while the activity was stopped.
        flushPendingEditEvents();
        ArrayList<SyncEvent> events = pendingSaveEvents;
        Iterator<SyncEvent> iterator = events.iterator();
        // The mind map is hidden only when the first queued sync event is finished and a mind map
        // view exists.
        if(iterator.hasNext() && iterator.next().finished && mindMapView != null)
            hideMindMap();
        events.clear();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results with extras are handled.
        if(resultCode != RESULT_OK || data == null) return;
        Bundle extras = data.getExtras();
        if(extras == null) return;

        // Requests 7001 and 7002 carry "ai_running_type". "chat" and "brainstorm" resend the
        // keyboard's saved AI input; "extend_node" and "gen_article" run the mind map actions.
        if(requestCode == 7002 || requestCode == 7001)
        {
            String name = extras.getString("ai_running_type");
            if(!"chat".equals(name) && !"brainstorm".equals(name))
            {
                if("extend_node".equals(name))
                {
                    extendMindMapNode();
                }
                else if ("gen_article".equals(name))
                {
                    generateArticle();
                }
                else
                {
                    // Any other type name is passed to the main editor's wrapSelection.
                    editor.wrapSelection(name);
                }
            }
            else
            {
                if (keyboardView != null)
                {
                    onEditorSaveInput(keyboardView.get_ai_saving_input_text(), name, null);
                }
            }
        }
        else if(requestCode == 7003)
        {
            // The local sheetId is the result's "guid" and shadows the field; this.sheetId is
            // compared against "sheet_guid".
            String sheetId = extras.getString("guid");
            String toSheetId = extras.getString("sheet_guid");
            if(!TextUtils.isEmpty(toSheetId) && toSheetId.equals(this.sheetId))
            {
                // Content comes from the database for that pair and is applied only when it is
                // non-empty and the sheet is still pendingSync.
                String content = Database.getInstance().readSheetContent(sheetId, toSheetId);
                if(!TextUtils.isEmpty(content))
                {
                    Sheet sheet = SheetStore.getInstance().findSheet(toSheetId);
                    // The sheet is rewritten from offset 0, the editor reloads it, a search run is
                    // started on the new content, and a toast confirms the restore.
                    if (sheet != null && sheet.pendingSync)
                    {
                        sheet.editContent(0, content);
                        editor.set_sheet_with_content_updated(sheet);
                        SyncScheduler.getInstance().runSearch(content);
                        Toast.makeText(this, R.string.restore_to_sheet_done, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else if(requestCode == 7004)
        {
            String groupId = extras.getString("table_id");
            int location = extras.getInt("para_location");
            String content = extras.getString("table_text");
            // Inserts or replaces the table at "para_location"; insertTable sends -1 for a new
            // one.
            editor.insertOrReplaceTable(location, content);
        }
    }

    @Override
    public final void onBackPressed()
    {
        // Back first closes an open footnote editor (asking if it changed), then the mind map, and
        // only then saves and leaves.
        if(isFootnoteEditorShown())
        {
            confirmFootnoteDiscard();
        }
        else if(mindMapStub != null && mindMapShowing)
        {
            hideMindMap();
        }
        else
        {
            saveAndClose();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.wm_editor_menu, menu);
        // Both menu items are cached so updateReadonlyMenuItem and refreshChrome can update them
        // later; either can be null if the menu lacks it.
        timerMenuItem = menu.findItem(R.id.timer_item);
        readonlyToggleItem = menu.findItem(R.id.readonly_toggle_item);
        updateReadonlyMenuItem();
        updateReadonlyMenuItem();

        if(timerMenuItem != null)
        {
            android.graphics.drawable.Drawable d = timerMenuItem.getIcon();
            if(d != null)
            {
                androidx.core.graphics.drawable.DrawableCompat.setTintList(d, android.content.res.ColorStateList.valueOf(
                        ThemeManager.getInstance().theme.iconColor()));
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy()
    {
        // The footnote editor is dropped without saving or refocusing, and the height popup is
        // dismissed and released.
        closeFootnoteEditor(false, false);
        if(layoutListener != null)
            layoutListener.dismiss();
        layoutListener = null;

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(ExportEvent event)
    {
        // A lapsed subscription ends readonly mode while the activity is visible; when stopped,
        // onStart makes the same check.
        if(event.subscriptionChanged && !stopped && readOnly && !UserAccount.getInstance().isSubscribed())
        {
            exitReadonlyMode();
        }
    }

    /**
     * Handles the Ctrl+M (image), Ctrl+K (link) and Ctrl+T (table) shortcuts.
     *
     * @param keyCode the current key code
     * @param event the key event that triggered the callback
     * @return true if the shortcut was handled
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Ctrl+M picks an image, Ctrl+K opens the link dialog and Ctrl+T inserts a table.
        if(event.isCtrlPressed())
        {
            if(keyCode == KeyEvent.KEYCODE_M)
            {
                if(!readOnly) pickImage();
                // These shortcuts are consumed even in readonly mode, so the key is not passed on.
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_K)
            {
                if(!readOnly) onUndo();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_T)
            {
                if(!readOnly) insertTable();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles home, the readonly toggle and the sheet info menu items.
     *
     * @param item the selected options menu item
     * @return true if the menu action was handled
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Home saves and closes as back does when no overlay is open.
        if(id == android.R.id.home)
        {
            saveAndClose();
            return true;
        }
        else if(id == R.id.readonly_toggle_item)
        {
            // Leaving readonly mode always succeeds, so the toast shows edit_mode_restored.
            // Entering it shows readonly_mode_entered only when the subscription check passes.
            if(readOnly)
            {
                exitReadonlyMode();
                if(!readOnly)
                    Toast.makeText(this, readOnly ? R.string.readonly_mode_entered : R.string.edit_mode_restored, Toast.LENGTH_SHORT).show();
            }
            else
            {
                if(enterReadonlyMode(true))
                    Toast.makeText(this, readOnly ? R.string.readonly_mode_entered : R.string.edit_mode_restored, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        else if(id == R.id.timer_item)
        {
            hideSoftKeyboard();
            // Sheet info opens only after the composing text is committed; on failure a toast is
            // shown and the menu event is still consumed.
            if (!editor.commitComposing())
            {
                Toast.makeText(this, R.string.sheet_save_failed, Toast.LENGTH_LONG).show();
                return true;
            }
            Bundle bundle = new Bundle();
            bundle.putString("sheet_guid", sheetId);
            bundle.putBoolean("readonly", readOnly);
            // Request 7003 comes back to onActivityResult with the "guid" and "sheet_guid" extras.
            launchActivityWithExtras(this, wm_EditorInfoActivity.class, bundle, 7003);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves lightweight editor state into the instance bundle for activity recreation.
     *
     * @param outState the bundle to populate
     */
    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The readonly flag is stored next to the state the superclass saved.
        outState.putBoolean("editor_readonly", readOnly);
        outState.putString("camera_image_path", cameraImagePath);
    }

    @Override
    public final void onStart()
    {
        // The editor reloads its sheet every time the activity starts.
        super.onStart();
        if(editor != null)
            editor.refreshSheet();
        // readonly mode needs a subscription; leave it once the subscription is gone
        if (readOnly && !UserAccount.getInstance().isSubscribed())
            exitReadonlyMode();
    }

    @Override
    public final void onStop()
    {
        // Composing text is committed before super.onStop, while the activity is still started.
        if(editor != null)
            editor.commitComposing();
        super.onStop();
        // The editor leaves the event bus after the activity stops.
        if(editor != null)
            editor.detachFromBus();
        // Closes the dialog opened by onNameLoaded so it does not outlive the visible screen.
        if(pendingDialog != null)
        {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    /**
     * Re-creates the keyboard height popup whenever the window gains focus.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus replaces the popup; losing focus leaves it in place.
        if(hasFocus)
        {
            updateSoftInputVisibility(editor);
            // Replaces the popup so height reports come from one created for the current window.
            if(layoutListener != null)
            {
                layoutListener.dismiss();
                layoutListener = null;
            }
            KeyboardHeightPopup popup = new KeyboardHeightPopup(this);
            popup.showWhenFocused();
            layoutListener = popup;
            popup.heightListener = new ActivityResultHandler(this, 0);
        }
    }

    @Override
    public final void onTap()
    {
        // Headings go to the slider bar; an empty list leaves the slider bar as it was.
        ArrayList list = editor.getHeadings();
        hideSoftKeyboard();
        if(sliderBar != null && !list.isEmpty())
            sliderBar.setItems(list);
    }

    @Override
    public final boolean isAllowed(String feature)
    {
        // Can post a consent or phone prompt as a side effect when it returns false.
        return checkFeatureAccess(feature);
    }

    @Override
    public final void close()
    {
        // Scrolls the editor's scroll view to the bottom.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public final void show2()
    {
        show_keyboard(editor);
    }

    /**
     * Inflates the mind map on first use and shows it over the editor.
     */
    @Override
    public final void requestAi(int type, String text, String title, NotifyingSpannableBuilder node)
    {
        // The request is stored in DownloadState before the view exists and is read back at the
        // end of this method.
        hideSoftKeyboard();
        DownloadState.getInstance().mindMapRequest = new MindMapRequest(type, text, title, node);
        if(keyboardView != null)
            keyboardView.resetLayout();
        // A ViewStub leaves its parent once inflated, so the views are bound only on the first
        // call; later calls reuse the fields.
        if(mindMapStub != null && mindMapStub.getParent() != null)
        {
            View view = mindMapStub.inflate();
            mindMapView = view.findViewById(R.id.mindmap_view);
            mindMapStyleBtn = view.findViewById(R.id.mindmap_style_btn);
            mindMapResetBtn = view.findViewById(R.id.mindmap_reset_btn);
            mindMapAiBtn = view.findViewById(R.id.mindmap_ai_btn);
            mindMapToolBar = view.findViewById(R.id.mindmap_tool_bar);
            mindMapCloseBtn = view.findViewById(R.id.mindmap_close_btn);
            mindMapShareBtn = view.findViewById(R.id.mindmap_share_btn);
            mindMapInsertTopicBtn = view.findViewById(R.id.mindmap_inserttopic_btn);
            mindMapInsertSubtopicBtn = view.findViewById(R.id.mindmap_insertsubtopic_btn);
            view.findViewById(R.id.mindmap_layout).setOnClickListener(new ScreenClickListener(0));
        }
        // Shows the inflated mind map; the stub id keeps referring to its visibility.
        if(mindMapStub != null)
            mindMapStub.setVisibility(View.VISIBLE);
        // The view holds the activity only through a weak reference, so it does not keep the
        // activity reachable on its own.
        mindMapView.listenerRef = new WeakReference<>(this);
        mindMapView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        mindMapView.reset();
        mindMapView.set_readonly(readOnly);
        // Click tags 0 to 6 are reset, style, AI, insert topic, insert subtopic, close and share,
        // all handled by EditorClickListener.
        mindMapResetBtn.setOnClickListener(new EditorClickListener(this, 0));
        mindMapStyleBtn.setOnClickListener(new EditorClickListener(this, 1));
        mindMapAiBtn.setOnClickListener(new EditorClickListener(this, 2));
        mindMapInsertTopicBtn.setOnClickListener(new EditorClickListener(this, 3));
        mindMapInsertSubtopicBtn.setOnClickListener(new EditorClickListener(this, 4));
        mindMapCloseBtn.setOnClickListener(new EditorClickListener(this, 5));
        mindMapShareBtn.setOnClickListener(new EditorClickListener(this, 6));
        // The insert buttons start hidden until onNodeSelected sees a selected node.
        mindMapShowing = true;
        mindMapInsertTopicBtn.setVisibility(View.GONE);
        mindMapInsertSubtopicBtn.setVisibility(View.GONE);
        // The main editor stays disabled until hideMindMap re-enables it.
        editor.setEnabled(false);
        mindMapView.requestFocus();
        // The AI button is hidden when AI is disabled or in readonly mode.
        mindMapAiBtn.setVisibility(DownloadState.getInstance().isAiDisabled() || readOnly ? View.GONE : View.VISIBLE);
        applyMindMapTheme();
        // The request's key becomes the layout text, its text becomes the title, and its type and
        // node pass through unchanged.
        if(DownloadState.getInstance().mindMapRequest != null)
        {
            MindMapRequest request = DownloadState.getInstance().mindMapRequest;
            String requestText = request.key;
            NotifyingSpannableBuilder requestNode = request.node;
            String requestTitle = request.text;
            int requestType = request.type;
            OutlineLayout layout = new OutlineLayout(requestType, requestText, requestTitle, requestNode);
            mindMapView.set_mindmap(layout);
        }
    }

    @Override
    public final void refreshView()
    {
        keyboardView.updateNavButtons();
    }

    /**
     * Opens the floating footnote editor over the main editor; requires a subscription.
     */
    @Override
    public final void showDialog(String text, RowColumnPair range)
    {
        // The footnote editor requires a subscription; without one only the alert is shown.
        if(UserAccount.getInstance().isSubscribed())
        {
            // Any open footnote editor is closed without saving before a new one is built.
            closeFootnoteEditor(false, false);
            // Inflated against editorRoot for layout parameters but not attached yet.
            View view = getLayoutInflater().inflate(R.layout.wm_layout_footnote, editorRoot, false);
            wm_FootnoteEditor footnote = view.findViewById(R.id.footnote_editor);
            // Without a footnote editor in the layout, nothing is attached and no state changes.
            if(footnote == null)
                return;
            View panel = view.findViewById(R.id.footnote_panel);
            TextView cancelView = view.findViewById(R.id.footnote_cancel);
            TextView okView = view.findViewById(R.id.footnote_ok);
            TextView titleView = view.findViewById(R.id.footnote_title);
            // The delegate is set before the text so the footnote editor can report back from the
            // start.
            footnote.set_footnote_delegate(this);
            String dataPath = Database.rootPath;
            footnote.set_footnote_text(text);
            // translucent dim behind the panel
            view.setBackgroundColor(0x4D000000);
            if(panel != null)
            {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(ThemeManager.getInstance().theme.backgroundColor());
                drawable.setCornerRadius(DisplayUtils.dpToPx(12.0F, true));
                panel.setBackground(drawable);
            }
            // Cancel and OK are tags 7 and 8 of EditorClickListener.
            if(cancelView != null)
            {
                cancelView.setTextColor(ThemeManager.getInstance().theme.accentColor());
                cancelView.setOnClickListener(new EditorClickListener(this, 7));
            }
            if(okView != null)
            {
                okView.setTextColor(ThemeManager.getInstance().theme.accentColor());
                okView.setOnClickListener(new EditorClickListener(this, 8));
            }
            if(titleView != null)
                titleView.setTextColor(ThemeManager.getInstance().theme.textColor());
            // The fields are set before addView, so isFootnoteEditorShown becomes true as soon as
            // the overlay is attached.
            footnoteView = view;
            footnotePanel = panel;
            footnoteEditor = footnote;
            footnoteRange = range;
            editorRoot.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The bar switches to footnote mode, then its undo, image and navigation buttons
            // refresh for the footnote editor, which getActiveEditor now returns.
            keyboardView.set_footnote_editor_mode(true);
            dismiss();
            onDismissed();
            // Window insets reach the overlay through the result handler with tag 5. The immediate
            // layoutFootnotePanel call returns early if the root is not yet measured.
            ViewCompat.setOnApplyWindowInsetsListener(view, new ActivityResultHandler(this, 5));
            ViewCompat.requestApplyInsets(view);
            layoutFootnotePanel();
            view.post(new EditorRunnable(this, 1));
            // The keyboard bar is raised above the overlay before the footnote editor asks for the
            // keyboard.
            keyboardView.bringToFront();
            show_keyboard(footnote);
            return;
        }
        // Reached only without a subscription.
        setStatus(getString(R.string.footnote_sub_alert));
    }

    /**
     * Keeps the soft input hidden for the editor while a hardware keyboard is attached.
     */
    @Override
    public void show_keyboard(View view)
    {
        // The footnote editor is a wm_Editor too, as getActiveEditor shows, so it also gets the
        // hardware-keyboard rule here.
        if(view instanceof wm_Editor && !updateSoftInputVisibility(view))
        {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return;
        }
        // Other views, and editors without a hardware keyboard, go to the base implementation.
        super.show_keyboard(view);
    }

    @Override
    public final boolean isAutoCapitalizing()
    {
        return !isFootnoteEditorShown() && editor.isCursorInUnorderedList();
    }

    @Override
    public final void hideKeyboard()
    {
        // While the footnote editor is open, focus that went to the main editor is moved back to
        // the footnote editor and nothing else changes.
        if(isFootnoteEditorShown() && editor.isFocused())
        {
            footnoteEditor.requestFocus();
            return;
        }

        // A pending hide is consumed only while the main editor has focus, and it resets the bar's
        // layout.
        if(keyboardHidePending && editor.isFocused())
        {
            keyboardHidePending = false;
            keyboardView.resetLayout();
        }

        // Lays out again with the last known height and keyboard kind.
        updateKeyboardState(keyboardHeight, hardKeyboardAttached);
    }

    @Override
    public final void refreshChrome()
    {
        super.refreshChrome();
        // Theme colours are applied to the root, scroll view, spinner, menu icons, slider bar,
        // keyboard bar and mind map.
        editorRoot.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        scrollView.setBackgroundColor(ThemeManager.getInstance().theme.backgroundColor());
        loadingView.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        updateReadonlyMenuItem();
        if(timerMenuItem != null)
        {
            Drawable icon = timerMenuItem.getIcon();
            if(icon != null)
                DrawableCompat.setTintList(icon, ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        }
        if(sliderBar != null)
            sliderBar.refreshColors();
        if(keyboardView != null)
            keyboardView.refreshColors();
        applyMindMapTheme();
    }

    /**
     * Takes a photo, asking for the camera permission first if needed.
     */
    @Override
    public final void openCamera()
    {
        if(readOnly) return;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        hideSoftKeyboard();
        // Without the camera permission, the first attempt requests it. After an earlier request
        // or a denial, an explanation dialog is shown instead.
        if(!hasPermission(this, Manifest.permission.CAMERA))
        {
            // Both flags are kept in DownloadState, so they outlive this activity.
            if(!DownloadState.getInstance().cameraAsked && !DownloadState.getInstance().cameraDenied)
            {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                return;
            }
            // The dialog's OK goes to EditorDialogClickListener with tag 2.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
            builder.setMessage(getString(R.string.camera_permission_msg));
            builder.setPositiveButton(R.string.ok, new EditorDialogClickListener(this, 2));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogShowListener(dialog, 3));
            Window window = dialog.getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(ThemeManager.getInstance().theme.dialogBackgroundColor()));
            dialog.show();
            return;
        }
        // The photo is taken only when the permission is already granted.
        takePhoto();
    }

    @Override
    public final boolean isAutoCorrecting()
    {
        // Reads the mind map's node editor while a node is being edited, and the active editor
        // otherwise.
        if(mindMapView != null && mindMapView.isEditing())
        {
            StyledEditText editor = mindMapView.editor;
            return editor != null && editor.hasTextAfterCursor();
        }
        else
        {
            return getActiveEditor().hasTextAfterCursor();
        }
    }

    @Override
    public final void undo()
    {
        if(readOnly) return;
        wm_MindMapView mindMapView = this.mindMapView;
        // Moves the cursor one step left, mirroring onRedo, and refreshes the navigation buttons.
        if(mindMapView != null && mindMapView.isEditing())
        {
            this.mindMapView.moveCursorLeft();
        }
        else
        {
            getActiveEditor().moveCursorLeft();
        }
        keyboardView.updateNavButtons();
    }

    @Override
    public final void setLoading(boolean focused)
    {
    }

    public final boolean isEditorScreen()
    {
        return true;
    }

    @Override
    public final boolean hasSelection()
    {
        // Only the main editor's selection is checked; an open footnote editor makes the answer
        // false.
        if(!isFootnoteEditorShown())
        {
            wm_Editor editor = this.editor;
            if(editor.overlapsBlock(editor.get_selection_start(), editor.get_selection_end()))
                return true;
        }
        return false;
    }

    /**
     * Shows the subscription alert with the given message.
     */
    @Override
    public final void setStatus(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.alert_dialog_theme);
        builder.setMessage(message);
        // "Subscribe now" goes to EditorDialogClickListener with tag 3, and "not now" only
        // dismisses. Every subscription gate in this class ends here.
        builder.setPositiveButton(getString(R.string.sub_now), new EditorDialogClickListener(this, 3));
        builder.setNegativeButton(getString(R.string.sub_not_now), new DialogDismissListener(7));
        builder.show();
    }

    public final wm_Editor getActiveEditor()
    {
        // Returns the footnote editor while it is attached, otherwise the main editor.
        if(isFootnoteEditorShown())
            return footnoteEditor;
        return editor;
    }

    /**
     * Opens a web or mail link; bare addresses with "@" are treated as mail addresses.
     */
    @Override
    public final void openLink(String url)
    {
        String dataPath = Database.rootPath;
        // A scheme-less string containing "@" gets "mailto:" prepended.
        Uri uri = Uri.parse(url);
        if(TextUtils.isEmpty(uri.getScheme()) && url.contains("@"))
            uri = Uri.parse("mailto:".concat(url));
        String scheme = uri.getScheme();
        if(scheme == null)
            scheme = "";
        // Only http, https and mailto are opened, case-insensitively; a scheme-less string without
        // "@" has an empty scheme and is dropped.
        if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme))
            return;
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), null));
    }

    @Override
    public final void onNoteAdded()
    {
        // Stops updateUIForKeyboard from resetting the bar and scrolling until something clears
        // the flag.
        skipKeyboardRefresh = true;
    }

    /**
     * Saves the sheet and leaves the editor, returning to the shortcut's group if one was given.
     */
    public final void saveAndClose()
    {
        // When the commit fails, a toast is shown and the screen stays open.
        if(!editor.commitComposing())
        {
            Toast.makeText(this, R.string.sheet_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The caller receives RESULT_OK with the sheet id under "reveal_sheet_guid".
        Intent intent = new Intent();
        intent.putExtra("reveal_sheet_guid", sheetId);
        setResult(RESULT_OK, intent);
        // Clears the current sheet that onInitViews registered.
        DownloadState.getInstance().setCurrentSheet(null, null);
        // With a shortcut group, that group's sheet list opens and the activity finishes with no
        // transition animation; otherwise the activity only finishes.
        if(!TextUtils.isEmpty(shortcutGroup))
        {
            String group = shortcutGroup;
            // The field is cleared first so the group is opened only once.
            shortcutGroup = null;
            DownloadState.getInstance().currentGroup = group;
            Bundle bundle = new Bundle();
            bundle.putString("group", group);
            bundle.putString("reveal_sheet_guid", sheetId);
            launchActivityWithExtras(this, wm_SheetsActivity.class, bundle, 0);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        finish();
    }

    @Override
    public final void restoreEditorKeyboard()
    {
        // Same body as hideFootnote.
        skipKeyboardRefresh = false;
        keepKeyboard = false;
        keyboardView.hideKeyboard();
        if(readOnly)
        {
            getActiveEditor().requestFocus();
        }
        else
        {
            show_keyboard(getActiveEditor());
        }
        layoutListener.onGlobalLayout();
    }

    @Override
    public final void setVisibleAt(int delta, boolean smooth)
    {
        // Scrolls vertically by delta, animated when smooth is set and at once otherwise.
        if(smooth)
        {
            scrollView.smoothScrollBy(0, delta);
            return;
        }
        scrollView.scrollBy(0, delta);
    }

    /**
     * Checks AI consent and a bound phone for a feature, posting the matching prompt when either is missing.
     */
    public final boolean checkFeatureAccess(String feature)
    {
        // Consent is checked before the bound phone. Each missing requirement posts its prompt on the
        // main thread and returns false.
        if(!UserAccount.getInstance().aiPrivacyShown)
        {
            ExecutorUtil.run("main", new androidx.browser.trusted.TrustedTaskRunnable(7, this, feature));
            return false;
        }
        // A missing bound phone is reported only after consent has been given.
        if(!UserAccount.getInstance().hasMobile())
        {
            ExecutorUtil.run("main", new androidx.browser.trusted.TrustedTaskRunnable(27, this, feature));
            return false;
        }
        // Callers in this class skip their action when this returns false.
        return true;
    }

    @Override
    public final void onFinished()
    {
        // Same button refresh as dismiss.
        keyboardView.updateUndoButtons();
        keyboardView.updateImageButtonState();
        keyboardView.updateNavButtons();
    }

    @Override
    public final void redo()
    {
        // Runs on the main editor even while the footnote editor is open.
        wm_Editor editor = this.editor;
        if(editor != null)
            editor.replayHistory();
    }

    /**
     * Closes the footnote editor, asking first when its text was changed.
     */
    public final void confirmFootnoteDiscard()
    {
        if(isFootnoteEditorShown())
        {
            wm_FootnoteEditor editor = footnoteEditor;
            String current = editor.pendingText2;
            // Uses the same change rule as closeFootnoteEditor: pendingText2 when set, otherwise
            // the editor text, compared with the original footnoteText.
            if(!editor.footnoteText.equals(current == null ? editor.getTextContent() : current))
            {
                // "Keep" only dismisses the dialog; "discard" goes to EditorDialogClickListener
                // with tag 0.
                Dialog d = new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(R.string.footnote_save_warn)
                        .setNegativeButton(R.string.table_btn_keep, new DialogDismissListener(3))
                        .setPositiveButton(R.string.table_btn_discard, new EditorDialogClickListener(this, 0))
                        .create();
                d.setOnDismissListener(new DismissHandler(this, editor, 0));
                d.show();
                return;
            }
        }
        // Unchanged text, or no open footnote editor, closes without saving and gives focus back
        // to the main editor.
        closeFootnoteEditor(false, true);
    }

    @Subscribe
    public void onEvent(GroupEvent event)
    {
        // Events are queued first and applied at once unless the activity is stopped, in which
        // case onStartPrepare applies them.
        pendingEditEvents.add(event);
        if(!stopped) flushPendingEditEvents();
    }

    @Subscribe
    public void onEvent(SyncEvent event)
    {
        // Same queue-then-apply pattern as group events, handled inline.
        ArrayList<SyncEvent> events = pendingSaveEvents;
        events.add(event);
        if(!stopped)
        {
            Iterator<SyncEvent> iterator = events.iterator();
            // The first queued event decides; the mind map is hidden only when that event is
            // finished and a mind map view exists.
            if(iterator.hasNext() && iterator.next().finished && mindMapView != null)
                hideMindMap();
            events.clear();
        }
    }

}

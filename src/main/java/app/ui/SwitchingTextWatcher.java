/*
 * Reacts to text edits for eight different owners through one TextWatcher, with kind choosing both
 * how owner is cast and which branch of each callback runs. The group-name dialog and the three
 * password forms trim their field text by code point and toggle a button, and the password forms
 * clear their helper texts as soon as anything changes. For the wm_Editor owner, beforeTextChanged
 * records an undo entry, onTextChanged rebuilds the affected line ranges and reschedules the
 * editor's action task, and afterTextChanged restores replacement spans and the selection. The
 * StyledEditText owner records undo steps and reparses its whole text as markdown, using the
 * suppressed flag to guard against its own replace.
 */
package app.ui;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import app.editor.EditorListener;
import app.editor.EditorTask;
import app.editor.RowColumnPair;
import app.editor.StyledEditText;
import app.editor2.Tag;
import app.markdown.AttributedString;
import app.markdown.MarkdownParser2;
import app.span.BaseReplacementSpan;
import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.UiHandler;
import app.ui2.LockPasswordFragment;
import co.renbevio.android.activities.settings.wm_ChangeLockPasswordActivity;
import co.renbevio.android.activities.wm_MainActivity;
import co.renbevio.android.activities.wm_PasswordEditActivity;
import co.renbevio.android.editor.wm_Editor;
import co.renbevio.android.editor.wm_KeyboardView;

import java.util.ArrayList;

public final class SwitchingTextWatcher implements TextWatcher
{
    /**
     * Cast to the class that matches kind at the start of each branch. A mismatched pair fails
     * with ClassCastException at the first callback that reaches a casting branch, not in the
     * constructor.
     */
    public final Object owner;
    // Selects which kind of owner this watcher serves
    public final int kind;

    /**
     * Nothing here ties kind to owner's class. Kind 0 expects wm_MainActivity, 1
     * wm_PasswordEditActivity, 2 ColorPickerDialog, 3 wm_ChangeLockPasswordActivity, 4 wm_Editor,
     * 5 wm_KeyboardView and 6 StyledEditText; any other value expects LockPasswordFragment.
     */
    public SwitchingTextWatcher(int kind, Object owner)
    {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // Android calls this after the edit is applied, so s holds the new text. No change offsets
        // are passed here, so each branch works from its owner's state and the whole text.
        switch (kind)
        {
            // Group-name dialog: the button at index -1 (Android's BUTTON_POSITIVE) is enabled
            // only while the name has non-whitespace content.
            case 0:
            {
                wm_MainActivity activity = (wm_MainActivity) owner;
                View button = activity.groupEditDialog.getButton(-1);
                String name = s.toString();
                int length = name.length();
                // The leading scan moves start past each whitespace code point by its char count,
                // so a surrogate pair is stepped over as one unit. end briefly holds the current
                // code point here before it is reused as the right bound.
                int i = 0;
                int start = 0;
                int end;
                while (i < length)
                {
                    end = name.codePointAt(i);
                    if (!Character.isWhitespace(end))
                    {
                        break;
                    }
                    start += Character.charCount(end);
                    i = start;
                }

                // The trailing scan stops at start, so an all-whitespace name gives start == end
                // and an empty substring rather than crossed indices. Example: "  Work " gives
                // start 2 and end 6, so the trimmed name is "Work".
                end = length;
                while (end > start)
                {
                    int codePoint = name.codePointBefore(end);
                    if (!Character.isWhitespace(codePoint))
                    {
                        break;
                    }

                    end -= Character.charCount(codePoint);
                }

                String trimmedGroupName = name.substring(start, end);
                // Character.isWhitespace is used rather than String.trim. Unicode spaces such as
                // the ideographic space therefore count as blank, while a no-break space, which it
                // does not class as whitespace, keeps the button enabled.
                button.setEnabled(!TextUtils.isEmpty(trimmedGroupName));
                break;
            }
            // Password edit: each of the three fields must be at least 8 UTF-16 chars long after
            // trimming before commitButton is enabled.
            case 1:
            {
                wm_PasswordEditActivity activity = (wm_PasswordEditActivity) owner;
                String oldPw;
                String newPw;
                String confirmPw;

                // A layout with no EditText contributes an empty string, which can never reach the
                // 8-char minimum, so the button stays disabled.
                if (activity.oldPasswordLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(activity.oldPasswordLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    // left and right advance together by each whitespace code point's char count,
                    // so right ends as the first non-whitespace index. charCount is read only
                    // after the body has assigned it, because break skips the update step.
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    // Like the trailing scan in case 0, this one stops at right, so
                    // whitespace-only input yields an empty string.
                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    oldPw = raw.substring(right, end);
                }
                else
                {
                    oldPw = "";
                }

                // The same trim is applied to the new-password field.
                if (activity.passwordLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(activity.passwordLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    newPw = raw.substring(right, end);
                }
                else
                {
                    newPw = "";
                }

                // The same trim again for the confirmation field. Whether the new and confirmation
                // values are equal is not checked in this callback.
                if (activity.verificationLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(activity.verificationLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    confirmPw = raw.substring(right, end);
                }
                else
                {
                    confirmPw = "";
                }

                // Only lengths are compared. Example: "  abcdefg " trims to 7 chars, so valid is
                // false even though the raw text is 10 chars long.
                boolean valid = oldPw.length() >= 8 && newPw.length() >= 8 && confirmPw.length() >= 8;
                activity.commitButton.setEnabled(valid);
                break;
            }
            // The colour picker has no after-change work; its text is handled in onTextChanged.
            case 2:
            {
                break;
            }
            // Lock-password activity: the same three-field trim as case 1, but the rule is that
            // fields are non-empty, with no minimum length.
            case 3:
            {
                wm_ChangeLockPasswordActivity activity = (wm_ChangeLockPasswordActivity) owner;
                String oldPw;
                String newPw;
                String confirmPw;

                if (activity.oldPasswordLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(activity.oldPasswordLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    oldPw = raw.substring(right, end);
                }
                else
                {
                    oldPw = "";
                }

                if (activity.passwordLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(activity.passwordLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    newPw = raw.substring(right, end);
                }
                else
                {
                    newPw = "";
                }

                if (activity.verificationLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(activity.verificationLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    confirmPw = raw.substring(right, end);
                }
                else
                {
                    confirmPw = "";
                }

                // With hasPassword set, only the new and confirmation fields must be non-empty.
                // Otherwise the old-password field must be filled as well.
                if (activity.hasPassword)
                {
                    activity.commitButton.setEnabled(!TextUtils.isEmpty(newPw) && !TextUtils.isEmpty(confirmPw));
                }
                else
                {
                    activity.commitButton.setEnabled(!TextUtils.isEmpty(oldPw) && !TextUtils.isEmpty(newPw) && !TextUtils.isEmpty(confirmPw));
                }
                break;
            }
            // Editor: Android calls this after onTextChanged for the same edit, so any line-range
            // update made there has already run.
            case 4:
            {
                wm_Editor editor = (wm_Editor) owner;
                // During a batch edit the whole pass is skipped, including the trailing-newline
                // span.
                if (editor.batching)
                {
                    break;
                }

                editor.applyTrailingNewlineSpan(s);

                // While composing3 is set, BaseReplacementSpans are copied from editor.content
                // back onto s and the saved anchors are restored. Otherwise the listener is
                // refreshed and the view scrolls to the selection.
                if (editor.composing3)
                {
                    // Spans are looked up only inside the shorter of the two texts, so offsets
                    // read from editor.content can be reused on s.
                    int checkLen = Math.min(editor.content.length(), s.length());
                    ArrayList spansInRange = DisplayUtils.findSpans(editor.content, 0, checkLen, BaseReplacementSpan.class);

                    // Restore BaseReplacementSpans
                    for (Object obj : spansInRange)
                    {
                        BaseReplacementSpan span = (BaseReplacementSpan) obj;
                        int spanStart = editor.content.getSpanStart(span);
                        int spanEnd = editor.content.getSpanEnd(span);

                        // The loop stops at the first span that ends past the new text, which
                        // leaves that span and every later one in the list unrestored.
                        if (spanEnd > s.length())
                        {
                            break;
                        }

                        // Each restored span is also added to activeSpans before refreshSpans
                        // runs.
                        s.setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        editor.activeSpans.add(span);
                    }

                    editor.refreshSpans();

                    // A negative anchor means none was saved. Each anchor is clamped to
                    // s.length(); for example, anchors 12..15 on a 10-char text become 10..10.
                    if (editor.anchorStart >= 0 && editor.anchorEnd >= 0)
                    {
                        if (editor.anchorStart > s.length())
                        {
                            editor.anchorStart = s.length();
                        }

                        if (editor.anchorEnd > s.length())
                        {
                            editor.anchorEnd = s.length();
                        }

                        editor.setSafeSelection(editor.anchorStart, editor.anchorEnd);
                    }

                    // The anchors are reset to -1 after each composing pass, so the same saved
                    // selection is not applied again on a later change.
                    editor.anchorStart = -1;
                    editor.anchorEnd = -1;
                }
                else
                {
                    // refresh is called only while listenerRef is set and its get() returns a
                    // listener.
                    if (editor.listenerRef != null && editor.listenerRef.get() != null)
                    {
                        ((EditorListener) editor.listenerRef.get()).refresh();
                    }

                    editor.scrollToSelection(true);
                }
                break;
            }
            // Keyboard AI input: on every change the text is stored in savedAiInput, the send
            // button follows whether it is non-empty, and the popup is dismissed.
            case 5:
            {
                String input = s.toString();
                wm_KeyboardView kb = (wm_KeyboardView) owner;
                kb.savedAiInput = input;
                kb.aiSendButton.setEnabled(!TextUtils.isEmpty(input));
                kb.dismissPopup();
                break;
            }
            // StyledEditText restyles its spans here only when updatingText is set; the reparse
            // itself happens in onTextChanged.
            case 6:
            {
                StyledEditText editText = (StyledEditText) owner;
                if (editText.updatingText)
                {
                    editText.refreshSpanStyles();
                }
                break;
            }
            // Any kind outside 0 to 6 is treated as LockPasswordFragment and gets the same trim
            // and non-empty rule as case 3.
            default:
            {
                LockPasswordFragment fragment = (LockPasswordFragment) owner;
                String oldPw;
                String newPw;
                String confirmPw;

                if (fragment.oldPasswordLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(fragment.oldPasswordLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    oldPw = raw.substring(right, end);
                }
                else
                {
                    oldPw = "";
                }

                if (fragment.passwordLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(fragment.passwordLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    newPw = raw.substring(right, end);
                }
                else
                {
                    newPw = "";
                }

                if (fragment.verificationLayout.getEditText() != null)
                {
                    String raw = com.tencent.mm.opensdk.modelbiz.a_2.q(fragment.verificationLayout);
                    int len = raw.length();
                    int left = 0;
                    int right = 0;
                    int cp;
                    for (int charCount; left < len; left += charCount)
                    {
                        cp = raw.codePointAt(left);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        charCount = Character.charCount(cp);
                        right += charCount;
                    }

                    int end = len;
                    while (end > right)
                    {
                        cp = Character.codePointBefore(raw, end);
                        if (!Character.isWhitespace(cp))
                        {
                            break;
                        }

                        int charCount = Character.charCount(cp);
                        end -= charCount;
                    }

                    confirmPw = raw.substring(right, end);
                }
                else
                {
                    confirmPw = "";
                }

                if (fragment.hasPassword)
                {
                    fragment.commitButton.setEnabled(!TextUtils.isEmpty(newPw) && !TextUtils.isEmpty(confirmPw));
                }
                else
                {
                    fragment.commitButton.setEnabled(!TextUtils.isEmpty(oldPw) && !TextUtils.isEmpty(newPw) && !TextUtils.isEmpty(confirmPw));
                }
                break;
            }
        }
    }

    /**
     * Android calls this before the edit, so s still holds the old text, in which count chars at
     * start are about to be replaced by after new ones. Only the editor and StyledEditText kinds
     * record undo data here.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // There is no default branch, so LockPasswordFragment kinds do nothing before a change.
        switch (kind)
        {
            case 4:
            {
                wm_Editor editor = (wm_Editor) owner;
                // While hasFocusBlock is set the method breaks out before hasSpanAtTouch is reset
                // below, so that flag carries over to the next change.
                if (editor.hasFocusBlock)
                {
                    break;
                }

                // Undo is recorded only when neither composing3 nor batching is set, lastCursor is
                // 0 and undoManager.inProgress is clear. Edits made while that flag is set are
                // therefore not recorded again.
                if (!editor.composing3 && !editor.batching)
                {
                    if (editor.lastCursor == 0 && !editor.undoManager.inProgress)
                    {
                        int changeType;
                        // The stored range defaults to cachedStart through cachedStart plus
                        // scrollOffset; for example, 5 and 3 give 5..8.
                        int scrollStart = editor.cachedStart;
                        int scrollEnd = editor.scrollOffset + scrollStart;

                        // The first matching flag in this order picks the type, so batchEdit2 wins
                        // over renumbering, aiInsertPending and scrollBlocked. The size of the
                        // change decides only when none of them is set.
                        if (editor.batchEdit2)
                        {
                            changeType = 5;
                        }
                        else if (editor.renumbering)
                        {
                            // Renumbering collapses the stored range to the edit offset; for
                            // example, start 42 gives 42..42.
                            scrollEnd = start;
                            scrollStart = start;
                            changeType = 4;
                        }
                        else if (editor.aiInsertPending)
                        {
                            changeType = 6;
                        }
                        else if (editor.scrollBlocked)
                        {
                            changeType = -1;
                        }
                        else if (count > after)
                        {
                            // count greater than after means a net removal, so replacing 3 chars
                            // with 1 gives type 2. Typing one char (count 0, after 1) falls
                            // through to type 3 or 1.
                            changeType = 2;
                        }
                        else
                        {
                            // hasSpanAtTouch picks type 3 over type 1 for insertions and for
                            // same-length replacements.
                            if (editor.hasSpanAtTouch)
                            {
                                changeType = 3;
                            }
                            else
                            {
                                changeType = 1;
                            }
                        }

                        editor.undoManager.recordChange(s, start, count, after, scrollStart, scrollEnd, changeType);
                    }
                }

                // Cleared after every pass that gets past the hasFocusBlock check, whether or not
                // a change was recorded.
                editor.hasSpanAtTouch = false;
                break;
            }
            // StyledEditText undo is skipped while suppressed is set (during its own markdown
            // replace), while updatingText is set, and while touchHelper is in progress.
            case 6:
            {
                StyledEditText editText = (StyledEditText) owner;
                if (editText.suppressed)
                {
                    break;
                }

                if (editText.updatingText)
                {
                    break;
                }

                if (!editText.touchHelper.inProgress)
                {
                    // The range is the cached selection start plus its cached length. The type is
                    // -1 while replacing, 2 for a net removal and 1 otherwise.
                    int scrollStart = editText.cachedSelStart;
                    int scrollEnd = scrollStart + editText.cachedSelLength;
                    int changeType;

                    if (editText.replacing)
                    {
                        changeType = -1;
                    }
                    else if (count > after)
                    {
                        changeType = 2;
                    }
                    else
                    {
                        changeType = 1;
                    }

                    editText.touchHelper.recordChange(s, start, count, after, scrollStart, scrollEnd, changeType);
                }
                break;
            }
            // These kinds record nothing before a change.
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                break;
        }
    }

    /**
     * Called once the edit is in s but before afterTextChanged: before chars at start have been
     * replaced by count new ones.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        switch (kind)
        {
            // Any change in a password form clears the helper texts on all three fields, not only
            // the one edited. Case 3 and the default branch do the same for their owners.
            case 1:
            {
                wm_PasswordEditActivity activity = (wm_PasswordEditActivity) owner;
                activity.oldPasswordLayout.setHelperText(null);
                activity.passwordLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                break;
            }
            // Colour picker: while ignoreTextChange is set, edits do not feed back into the
            // colour.
            case 2:
            {
                ColorPickerDialog dialog = (ColorPickerDialog) owner;
                if (dialog.ignoreTextChange)
                {
                    break;
                }

                // A null hex leaves the colour and the error state untouched. Otherwise the parsed
                // colour is written into the dialog's hsv array in place, and applyColor(false)
                // then works from that array.
                String hex = dialog.getHexColor();
                if (hex != null)
                {
                    int color = Tag.parseColorOrDefault(hex);
                    Color.colorToHSV(color, dialog.hsv);
                    dialog.hexLayout.setError(null);
                    dialog.applyColor(false);
                }
                break;
            }
            case 3:
            {
                wm_ChangeLockPasswordActivity activity = (wm_ChangeLockPasswordActivity) owner;
                activity.oldPasswordLayout.setHelperText(null);
                activity.passwordLayout.setHelperText(null);
                activity.verificationLayout.setHelperText(null);
                break;
            }
            case 4:
            {
                wm_Editor editor = (wm_Editor) owner;
                // The task is read before the early returns. Those return instead of breaking, so
                // a skipped change never reschedules the task.
                EditorTask pendingTask = editor.actionListener;
                // lastEditTime2 is incremented on every change, including changes skipped below.
                editor.lastEditTime2++;
                if (editor.hasFocusBlock)
                {
                    return;
                }

                if (editor.composing3)
                {
                    return;
                }

                if (editor.batching)
                {
                    return;
                }

                // lastKey is cleared on each accepted change and set again only for a single
                // inserted opening bracket or quote.
                editor.autoLinking = true;
                editor.lastKey = null;

                // Only a pure one-char insertion (count 1, before 0) made while drawing is off
                // qualifies. Pasting "(a" or replacing one char leaves lastKey null.
                if (count == 1 && before == 0 && !editor.drawing)
                {
                    DisplaySettings displaySettings = DisplaySettings.getInstance();
                    if (displaySettings.completeQuotes)
                    {
                        // charAt(start) is in range because count is 1. The list holds ASCII and
                        // full-width or CJK opening brackets, plus curly quotes facing both ways.
                        char singleChar = s.charAt(start);

                        // Remember an opening bracket or quote so it can be completed
                        if (singleChar == '(' || singleChar == '\uff08' || singleChar == '{' || singleChar == '\uff5b' || singleChar == '\u300c'
                                || singleChar == '[' || singleChar == '\u3010' || singleChar == '"' || singleChar == '\u201c' || singleChar == '\u201d'
                                || singleChar == '\u2018' || singleChar == '\u2019' || singleChar == '<' || singleChar == '\u300a' || singleChar == '\uff3b')
                        {
                            editor.lastKey = String.valueOf(singleChar);
                        }
                    }
                }

                // A net removal, for example before 3 and count 1, sets hasPrevMatch unless
                // scrollBlocked is set.
                if (!editor.scrollBlocked && before > count)
                {
                    editor.hasPrevMatch = true;
                }

                // The new range runs in s from the start of the line containing start to the next
                // line start at or after start + count. The old range is measured in
                // editor.content using start + before, so each range covers the whole lines the
                // edit touched in its own text.
                int lineRangeStart = wm_Editor.findLineStart(start, s);
                int lineRangeEnd = wm_Editor.findNextLineStart(start + count, s);

                int oldLineRangeStart = wm_Editor.findLineStart(start, editor.content);
                int oldLineRangeEnd = wm_Editor.findNextLineStart(start + before, editor.content);

                try
                {
                    editor.applyTextChange(oldLineRangeStart, oldLineRangeEnd, lineRangeStart, lineRangeEnd, start);

                    if (!editor.reformatting)
                    {
                        // The highlight pair holds the new range's start and its length; for
                        // example, range 20..35 gives (20, 15). No pair is committed while
                        // reformatting is set.
                        RowColumnPair highlightWord = new RowColumnPair(lineRangeStart, lineRangeEnd - lineRangeStart);
                        editor.commitEdit(highlightWord);
                    }
                }

                catch (RuntimeException runtimeException)
                {
                    // On a RuntimeException, the mode flags these callbacks read are cleared and
                    // caretPosition and lastCursor are zeroed, so later changes are handled as
                    // plain edits.
                    editor.hasFocusBlock = false;
                    editor.scrollBlocked = false;
                    editor.reformatting = false;
                    editor.drawing = false;
                    editor.caretPosition = 0;
                    editor.renumbering = false;
                    editor.batchEdit2 = false;
                    editor.lastCursor = 0;
                    editor.hasPrevMatch = false;

                    Log.e("wm_Editor", "Failed to update editor text storage; preserving visible text", runtimeException);

                    // When a loaded cacheEntry exists, the full text from s is written into it
                    // from start, which keeps the cache in line with what is on screen even though
                    // the editor's storage update failed.
                    if (editor.cacheEntry != null && editor.cacheEntry.isLoaded())
                    {
                        String fullText = s.toString();
                        Math.max(before, count);

                        editor.cacheEntry.editContent(start, fullText);
                    }

                    // scheduleUpdate runs whether or not the cache was written.
                    editor.scheduleUpdate();
                }

                // Each accepted change cancels the pending task and posts it again 50 ms out, so a
                // quick run of edits keeps pushing it back until typing pauses.
                UiHandler.cancel(pendingTask);
                UiHandler.postDelayed(pendingTask, 50L);
                break;
            }
            case 5:
            {
                wm_KeyboardView kb = (wm_KeyboardView) owner;
                int defaultValue = wm_KeyboardView.defaultValue;

                // The keyboard's input box is resized on every change.
                kb.update_input_height();
                break;
            }

            case 6:
            {
                // These guards let the replace below pass through without another parse. The
                // updatingText case is handled only by afterTextChanged.
                StyledEditText editText = (StyledEditText) owner;
                if (editText.suppressed)
                {
                    break;
                }

                if (editText.updatingText)
                {
                    break;
                }

                Editable editable = editText.getEditableText();
                String rawText = editable.toString();
                // The whole text is reparsed on every change, whatever its size, and the marked
                // spans are dropped before the result becomes a Spannable.
                AttributedString parsed = MarkdownParser2.getInstance().parseTag(18, rawText);
                parsed.removeMarkedSpans();
                // suppressed is set around the replace because replace fires this watcher's
                // callbacks again. With the flag set, case 6 of beforeTextChanged and
                // onTextChanged return at once.
                editText.suppressed = true;
                Spannable spannable = parsed.getSpannable(false);
                // Replacing 0 to length swaps both the text and its spans for the parsed result in
                // a single edit.
                editable.replace(0, editable.length(), spannable);
                editText.suppressed = false;
                // refreshSpanStyles runs after suppressed is cleared, against the newly set spans.
                editText.refreshSpanStyles();
                break;
            }
            // The group-name dialog reacts only in afterTextChanged.
            case 0:
                break;
            default:
            {
                LockPasswordFragment fragment = (LockPasswordFragment) owner;
                fragment.oldPasswordLayout.setHelperText(null);
                fragment.passwordLayout.setHelperText(null);
                fragment.verificationLayout.setHelperText(null);
                break;
            }
        }
    }
}

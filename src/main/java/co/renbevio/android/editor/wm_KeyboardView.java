/*
 * A formatting toolbar that sits above the soft keyboard in the editor. One inflated tools layout
 * holds four alternative bars (default buttons, search, undo and AI input) plus a grid of style
 * tiles, and the methods here switch which bar shows, resize the whole view and repaint it from
 * ThemeManager's current theme. Button taps go to KeyboardClickListener instances tagged with
 * integer action codes, while questions about editor state go through an EditorCallback held
 * weakly in delegate. footnoteEditorMode and readonlyMode gate most mode switches, and resetLayout
 * is the common path back to the default bar. Heights follow keyboardHeight, which showKeyboard
 * records and resizeKeyboard later uses to open the style grid; updateLayout runs after visibility
 * changes to settle the readonly height and the dividers.
 */
package co.renbevio.android.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.ui.EditorActionListener;
import app.ui.SafeList;
import app.ui.SwitchingTextWatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.sync.DownloadState;
import app.sync.DisplayUtils;
import app.sync.UserAccount;
import app.sync.UiHandler;

import app.editor.AiMenuPopup;
import app.editor.EditorCallback;
import app.editor.FocusListener;
import app.editor.GridSpacingDecoration;
import app.editor.KeyboardClickListener;
import app.editor.KeyboardShowRunnable;
import app.editor.KeyboardStyleAdapter;
import app.editor.SearchQueryListener;

import app.theme.ThemeManager;
import android.text.Spanned;

/**
 * A LinearLayout whose child is the tools layout, added once in the constructor. All the bars
 * below are looked up inside that child, so the layout resource ids must match the ones used here.
 */
public class wm_KeyboardView extends LinearLayout {
    public static final int defaultValue = 0;
    /**
     * The AI menu popup that is currently referenced, or null. dismissPopup both dismisses it and
     * clears this field.
     */
    public AiMenuPopup popup;
    /**
     * Chooses the "brainstorm" message type in sendAiMessage instead of "chat". applyAiMode mode 3
     * sets it, and showAskIcon clears it.
     */
    public boolean brainstormMode;
    public boolean toolActive;
    public boolean expanded;
    public boolean footnoteEditorMode;
    public boolean readonlyMode;
    /**
     * Records that updateLayout raised the view to the readonly height, so that a later call knows
     * to shrink it back when the readonly search button hides.
     */
    public boolean heightAdjusted;
    public String savedAiInput;
    /**
     * The topic sent with each AI message. When it is null or empty, setAiPrompt shows the ask
     * hint; any other value gives the continue hint.
     */
    public String aiPrompt;
    /**
     * Parallel lists of drawable and string resource ids. Entry i of primaryIcons pairs with entry
     * i of primaryLabels, so an insertion must go at the same index in both. The constructor fills
     * them with 19 entries on a landscape phone and 16 otherwise.
     */
    public final ArrayList primaryIcons;
    public final ArrayList primaryLabels;
    /**
     * Filled with headings 3 to 6 only in the portrait-or-tablet branch of the constructor. On a
     * landscape phone both stay null, so any reader must allow for null.
     */
    public SafeList extraIcons;
    public SafeList extraLabels;
    /**
     * Height in pixels of the soft keyboard area. showKeyboard stores it, resizeKeyboard sizes the
     * style grid from it, and closeKeyboard zeroes it.
     */
    public int keyboardHeight;
    /**
     * Height in pixels of the toolbar strip alone: 50 dp converted once. It is the base height for
     * showKeyboard, resizeKeyboard, update_input_height and updateLayout.
     */
    public final int actionsBarHeight;
    /**
     * A weak reference to the EditorCallback, so that this view does not keep the editor alive.
     * Every use below checks both the reference and get() for null, and skips the callback work
     * when either is missing.
     */
    public WeakReference delegate;
    /**
     * Side length for a style tile, recomputed by resizeKeyboard from keyboardHeight and the row
     * count.
     */
    public int itemSize;
    public final View topView;
    public final View toolsView;
    public final View defaultView;
    public final View searchContainer;
    public final View undoContainer;
    public final ImageView styleButton;
    public final ImageView searchButton;
    public final ImageView leftTabButton;
    public final ImageView rightTabButton;
    public final ImageView undoButton;
    public final ImageView imageButton;
    public final ImageView aiButton;
    public final ImageView readonlySearchButton;
    public final ImageButton leftButton;
    public final ImageButton rightButton;
    public final ImageButton formatButton;
    public final ImageButton searchLeftButton;
    public final ImageButton searchRightButton;
    public final SearchView searchView;
    public final SearchView.SearchAutoComplete searchInput;
    public final RecyclerView styleList;
    public final KeyboardStyleAdapter styleAdapter;
    public final View topDivider;
    public final View bottomDivider;
    public final ImageView undoSearchButton;
    public final ImageView undoCloseButton;
    public final ImageButton undoLeftButton;
    public final ImageButton undoRightButton;
    public final View aiContainer;
    public final RelativeLayout aiBackground;
    public final ImageButton aiMenuButton;
    public final ImageButton aiSendButton;
    public final EditText aiInput;


    /**
     * Builds the tool lists for the current orientation and inflates the tools layout. It then
     * looks up every button and wires it to a KeyboardClickListener code, sets up the search, undo
     * and AI bars in turn, and paints everything. The lists and the grid column count are final or
     * set once here, so rotating without recreating the view keeps the choice made at
     * construction.
     */
    public wm_KeyboardView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only a phone in landscape takes this branch. All six headings become separate entries in
        // one flat 19-entry list, and extraIcons and extraLabels stay null.
        if (!DisplayUtils.isTablet() && !isPortrait()) {
            this.primaryIcons = new SafeList();
            this.primaryIcons.add(R.mipmap.kb_heading_1);
            this.primaryIcons.add(R.mipmap.kb_heading_2);
            this.primaryIcons.add(R.mipmap.kb_heading_3);
            this.primaryIcons.add(R.mipmap.kb_heading_4);
            this.primaryIcons.add(R.mipmap.kb_heading_5);
            this.primaryIcons.add(R.mipmap.kb_heading_6);
            this.primaryIcons.add(R.mipmap.kb_separator);
            this.primaryIcons.add(R.mipmap.kb_unordered_list);
            this.primaryIcons.add(R.mipmap.kb_ordered_list);
            this.primaryIcons.add(R.mipmap.kb_bold);
            this.primaryIcons.add(R.mipmap.kb_italics);
            this.primaryIcons.add(R.mipmap.kb_marked);
            this.primaryIcons.add(R.mipmap.kb_delete);
            this.primaryIcons.add(R.mipmap.kb_quote);
            this.primaryIcons.add(R.mipmap.kb_comment);
            this.primaryIcons.add(R.mipmap.kb_code);
            this.primaryIcons.add(R.mipmap.kb_codeblock);
            this.primaryIcons.add(R.mipmap.kb_commentblock);
            this.primaryIcons.add(R.mipmap.kb_escape);
            this.primaryLabels = new SafeList();
            this.primaryLabels.add(R.string.heading1);
            this.primaryLabels.add(R.string.heading2);
            this.primaryLabels.add(R.string.heading3);
            this.primaryLabels.add(R.string.heading4);
            this.primaryLabels.add(R.string.heading5);
            this.primaryLabels.add(R.string.heading6);
            this.primaryLabels.add(R.string.divider);
            this.primaryLabels.add(R.string.unordered_list);
            this.primaryLabels.add(R.string.ordered_list);
            this.primaryLabels.add(R.string.strong);
            this.primaryLabels.add(R.string.emphasis);
            this.primaryLabels.add(R.string.marked);
            this.primaryLabels.add(R.string.delete);
            this.primaryLabels.add(R.string.quote);
            this.primaryLabels.add(R.string.comment);
            this.primaryLabels.add(R.string.code);
            this.primaryLabels.add(R.string.code_block);
            this.primaryLabels.add(R.string.comment_block);
            this.primaryLabels.add(R.string.escape_character);
        } else {
            // Headings 3-6 are folded into a secondary list behind a single entry
            this.primaryIcons = new SafeList();
            this.primaryIcons.add(R.mipmap.kb_heading_1);
            this.primaryIcons.add(R.mipmap.kb_heading_2);
            this.primaryIcons.add(R.mipmap.kb_heading_x);
            this.primaryIcons.add(R.mipmap.kb_separator);
            this.primaryIcons.add(R.mipmap.kb_unordered_list);
            this.primaryIcons.add(R.mipmap.kb_ordered_list);
            this.primaryIcons.add(R.mipmap.kb_bold);
            this.primaryIcons.add(R.mipmap.kb_italics);
            this.primaryIcons.add(R.mipmap.kb_marked);
            this.primaryIcons.add(R.mipmap.kb_delete);
            this.primaryIcons.add(R.mipmap.kb_quote);
            this.primaryIcons.add(R.mipmap.kb_comment);
            this.primaryIcons.add(R.mipmap.kb_code);
            this.primaryIcons.add(R.mipmap.kb_codeblock);
            this.primaryIcons.add(R.mipmap.kb_commentblock);
            this.primaryIcons.add(R.mipmap.kb_escape);
            this.primaryLabels = new SafeList();
            this.primaryLabels.add(R.string.heading1);
            this.primaryLabels.add(R.string.heading2);
            this.primaryLabels.add(R.string.multi_heading);
            this.primaryLabels.add(R.string.divider);
            this.primaryLabels.add(R.string.unordered_list);
            this.primaryLabels.add(R.string.ordered_list);
            this.primaryLabels.add(R.string.strong);
            this.primaryLabels.add(R.string.emphasis);
            this.primaryLabels.add(R.string.marked);
            this.primaryLabels.add(R.string.delete);
            this.primaryLabels.add(R.string.quote);
            this.primaryLabels.add(R.string.comment);
            this.primaryLabels.add(R.string.code);
            this.primaryLabels.add(R.string.code_block);
            this.primaryLabels.add(R.string.comment_block);
            this.primaryLabels.add(R.string.escape_character);
            this.extraIcons = new SafeList();
            this.extraIcons.add(R.mipmap.kb_heading_3);
            this.extraIcons.add(R.mipmap.kb_heading_4);
            this.extraIcons.add(R.mipmap.kb_heading_5);
            this.extraIcons.add(R.mipmap.kb_heading_6);
            this.extraLabels = new SafeList();
            this.extraLabels.add(R.string.heading3);
            this.extraLabels.add(R.string.heading4);
            this.extraLabels.add(R.string.heading5);
            this.extraLabels.add(R.string.heading6);
        }

        // The default bar starts collapsed. resetLayout and set_readonly_mode also force this flag
        // back to false.
        this.expanded = false;
        // Converted once here. A later density change does not alter this pixel value, which the
        // height arithmetic below relies on.
        this.actionsBarHeight = DisplayUtils.dpToPx(50.0F, true);
        this.setClickable(true);
        // With clipping turned off, children may draw outside this view's bounds and padding.
        this.setClipChildren(false);
        this.setClipToPadding(false);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService("layout_inflater");
        // Inflated without a parent, so the root's own layout params are not applied. That is why
        // the next line must set params before addView.
        this.toolsView = inflater.inflate(R.layout.wm_layout_keyboard_tools, null);
        this.toolsView.setLayoutParams(new LayoutParams(-1, -2));
        this.addView(this.toolsView);
        this.topView = this.toolsView.findViewById(R.id.keyboard_top_view);
        this.bottomDivider = this.toolsView.findViewById(R.id.bottom_diver);
        this.topDivider = this.toolsView.findViewById(R.id.top_diver);
        this.styleList = (RecyclerView)this.toolsView.findViewById(R.id.kb_style_view);
        // Only the default bar starts visible. The top strip, its divider and the style grid stay
        // hidden until showKeyboard or resizeKeyboard reveals them.
        this.topDivider.setVisibility(View.GONE);
        this.topView.setVisibility(View.GONE);
        this.styleList.setVisibility(View.GONE);
        this.defaultView = this.toolsView.findViewById(R.id.kb_default_view);
        this.defaultView.setVisibility(View.VISIBLE);
        this.readonlySearchButton = this.toolsView.findViewById(R.id.kb_readonly_search_btn);
        this.styleButton = this.defaultView.findViewById(R.id.kb_style_btn);
        this.searchButton = this.defaultView.findViewById(R.id.kb_search_btn);
        this.leftTabButton = this.defaultView.findViewById(R.id.kb_left_tab_btn);
        this.rightTabButton = this.defaultView.findViewById(R.id.kb_right_tab_btn);
        this.undoButton = this.defaultView.findViewById(R.id.kb_undo_btn);
        this.imageButton = this.defaultView.findViewById(R.id.kb_image_btn);
        this.aiButton = this.defaultView.findViewById(R.id.kb_ai_btn);
        this.leftButton = this.defaultView.findViewById(R.id.kb_left_btn);
        this.rightButton = this.defaultView.findViewById(R.id.kb_right_btn);
        this.formatButton = this.defaultView.findViewById(R.id.kb_format_btn);
        // Each listener carries the action code it reports back. Across this constructor the codes
        // 0 to 20 are each used exactly once, so a new button needs a code that is not already
        // taken.
        this.styleButton.setOnClickListener(new KeyboardClickListener(this, 0));
        this.searchButton.setOnClickListener(new KeyboardClickListener(this, 13));
        this.readonlySearchButton.setOnClickListener(new KeyboardClickListener(this, 14));
        this.undoButton.setOnClickListener(new KeyboardClickListener(this, 15));
        this.rightTabButton.setOnClickListener(new KeyboardClickListener(this, 16));
        this.leftTabButton.setOnClickListener(new KeyboardClickListener(this, 17));
        this.imageButton.setOnClickListener(new KeyboardClickListener(this, 18));
        this.aiButton.setOnClickListener(new KeyboardClickListener(this, 19));
        this.leftButton.setOnClickListener(new KeyboardClickListener(this, 20));
        this.rightButton.setOnClickListener(new KeyboardClickListener(this, 1));
        this.formatButton.setOnClickListener(new KeyboardClickListener(this, 9));
        // Runs before the search, undo and AI fields are assigned. It only touches the default-bar
        // buttons and readonlySearchButton, which exist by now, and refreshColors at the end
        // repeats it.
        this.applyToolbarTint();
        // The AI entry point is removed when AI is disabled. resetLayout repeats this check after
        // its own visibility logic, because otherwise it would show the button again.
        if (DownloadState.getInstance().isAiDisabled()) {
            this.aiButton.setVisibility(View.GONE);
        }

        int numColumns;
        // 8 columns on a landscape phone and 4 otherwise. resizeKeyboard pairs these with 3 and 4
        // rows when it computes itemSize.
        if (!DisplayUtils.isTablet() && !this.isPortrait()) {
            numColumns = 8;
        } else {
            numColumns = 4;
        }

        this.styleList.setHasFixedSize(true);
        this.styleList.setLayoutManager(new GridLayoutManager(context, numColumns));
        // The 8 dp spacing here matches the 8 dp gap that resizeKeyboard subtracts (rows + 1)
        // times when it computes itemSize.
        this.styleList.addItemDecoration(new GridSpacingDecoration(numColumns, DisplayUtils.dpToPx(8.0F, true)));
        this.styleAdapter = new KeyboardStyleAdapter(this);
        this.styleList.setAdapter(this.styleAdapter);
        this.styleAdapter.notifyDataSetChanged();
        // styleList and styleAdapter were assigned just above, so these guarded blocks always run
        // here; they mirror the same steps in refreshColors.
        if (this.styleList != null) {
            this.styleList.setBackgroundColor(ThemeManager.getInstance().theme.keyboardToolbarColor());
        }

        if (this.styleAdapter != null) {
            this.styleAdapter.notifyDataSetChanged();
        }

        this.searchContainer = this.toolsView.findViewById(R.id.kb_search_view);
        this.searchLeftButton = this.searchContainer.findViewById(R.id.kb_search_left_btn);
        this.searchRightButton = this.searchContainer.findViewById(R.id.kb_search_right_btn);
        this.searchView = this.toolsView.findViewById(R.id.kb_search);
        ImageView closeButton = this.searchContainer.findViewById(R.id.kb_search_close_btn);
        closeButton.setOnClickListener(new KeyboardClickListener(this, 10));
        this.searchContainer.setVisibility(View.GONE);
        this.searchView.setIconifiedByDefault(false);
        // The hint text gets a colored span across its whole length, so the placeholder uses
        // search_place_holder_text_color rather than the SearchView's default hint color.
        SpannableString spannable = new SpannableString(this.getResources().getString(R.string.search));
        spannable.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.search_place_holder_text_color, null)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        this.searchView.setQueryHint(spannable);
        // The SearchView's magnifier is reduced to zero width and its image removed, and the plate
        // background is cleared. Only the bare text field remains inside the custom search bar.
        ImageView searchViewSearchIcon = this.searchView.findViewById(R.id.search_mag_icon);
        searchViewSearchIcon.setAdjustViewBounds(true);
        searchViewSearchIcon.setMaxWidth(0);
        searchViewSearchIcon.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-2, -2));
        searchViewSearchIcon.setImageDrawable((Drawable)null);
        this.searchView.findViewById(R.id.search_plate).setBackground((Drawable)null);
        this.searchInput = this.searchView.findViewById(R.id.search_src_text);
        this.searchInput.setTextColor(this.getResources().getColor(R.color.text_normal, null));
        // Removing the SearchView's built-in clear icon leaves kb_search_close_btn, wired to code
        // 10 above, as the visible close control.
        ImageView searchViewCloseBtn = (ImageView)this.searchContainer.findViewById(R.id.search_close_btn);
        searchViewCloseBtn.setImageDrawable((Drawable)null);
        // Both buttons for stepping through matches start disabled; no code in this class enables
        // them.
        this.searchLeftButton.setEnabled(false);
        this.searchRightButton.setEnabled(false);
        this.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        this.searchLeftButton.setOnClickListener(new KeyboardClickListener(this, 11));
        this.searchRightButton.setOnClickListener(new KeyboardClickListener(this, 12));
        this.applySearchColors();
        this.undoContainer = this.toolsView.findViewById(R.id.kb_undo_view);
        this.undoContainer.setVisibility(View.GONE);
        this.undoSearchButton = this.undoContainer.findViewById(R.id.kb_undo_search_btn);
        this.undoCloseButton = this.undoContainer.findViewById(R.id.kb_undo_close_btn);
        this.undoLeftButton = this.undoContainer.findViewById(R.id.kb_undo_left_btn);
        this.undoRightButton = this.undoContainer.findViewById(R.id.kb_undo_right_btn);
        this.undoSearchButton.setOnClickListener(new KeyboardClickListener(this, 2));
        this.undoCloseButton.setOnClickListener(new KeyboardClickListener(this, 3));
        this.undoLeftButton.setOnClickListener(new KeyboardClickListener(this, 4));
        this.undoRightButton.setOnClickListener(new KeyboardClickListener(this, 5));
        this.applyUndoColors();
        this.aiContainer = this.toolsView.findViewById(R.id.kb_ai_view);
        this.aiContainer.setVisibility(View.GONE);
        this.aiBackground = this.toolsView.findViewById(R.id.ai_bg_view);
        this.aiMenuButton = this.aiContainer.findViewById(R.id.kb_ai_menu_btn);
        this.aiSendButton = this.aiContainer.findViewById(R.id.kb_ai_send_btn);
        this.aiInput = this.aiContainer.findViewById(R.id.kb_ai_input_view);
        // Send starts disabled; applyAiColors gives it separate drawables for its disabled and
        // enabled states.
        this.aiSendButton.setEnabled(false);
        this.aiMenuButton.setOnClickListener(new KeyboardClickListener(this, 6));
        this.aiSendButton.setOnClickListener(new KeyboardClickListener(this, 7));
        this.aiInput.addTextChangedListener(new SwitchingTextWatcher(5, this));
        this.aiInput.setOnFocusChangeListener(new FocusListener(this, 1));
        // Unlimited lines and no horizontal scrolling make long prompts wrap. The growing line
        // count is what update_input_height reads to enlarge the bar.
        this.aiInput.setMaxLines(2147483647);
        this.aiInput.setHorizontallyScrolling(false);
        this.aiInput.setOnClickListener(new KeyboardClickListener(this, 8));
        this.aiInput.setOnEditorActionListener(new EditorActionListener(1, this));
        this.applyAiColors();
        // Repaints every part once all the fields exist. The updateLayout call inside it skips the
        // height work while getLayoutParams still returns null.
        this.refreshColors();
    }

    /**
     * Compares the live configuration's orientation with 1 on each call. The constructor uses it,
     * and resizeKeyboard calls it again to pick 3 or 4 rows.
     */
    public final boolean isPortrait() {
        Configuration config = this.getResources().getConfiguration();
        return config.orientation == 1;
    }

    /**
     * Paints the undo bar from the current theme. The null checks let it run even if a lookup in
     * the constructor found nothing.
     */
    public final void applyUndoColors() {
        if (this.undoContainer != null) {
            this.undoContainer.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
        }

        if (this.undoLeftButton != null) {
            // The first entry pairs the icon color with alpha 128 of 255, about half opacity; the
            // second pairs it with the full color. ColorStateList picks the first state set that
            // matches the button's state, which tracks the setEnabled calls in updateUndoButtons.
            ColorStateList stateList = new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.toolbarIconColor(), 128), ThemeManager.getInstance().theme.toolbarIconColor()});
            this.undoLeftButton.setImageTintList(stateList);
        }

        if (this.undoRightButton != null) {
            ColorStateList stateList = new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.toolbarIconColor(), 128), ThemeManager.getInstance().theme.toolbarIconColor()});
            this.undoRightButton.setImageTintList(stateList);
        }

        if (this.undoSearchButton != null) {
            this.undoSearchButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.undoCloseButton != null) {
            // The close button uses keyboardIconColor, while the other undo-bar icons use
            // toolbarIconColor.
            this.undoCloseButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.keyboardIconColor()));
        }

    }

    /**
     * Opens the AI bar to continue on a given prompt. Nothing happens in footnote or readonly
     * mode. The other three bars are hidden, and the menu button is disabled with the theme's
     * disabled tint; showAiInput and resetLayout re-enable it.
     */
    public final void openAiInput(String prompt) {
        if (!this.footnoteEditorMode && !this.readonlyMode) {
            // Set first, so that the hint switches to the continue text before the bar becomes
            // visible.
            this.setAiPrompt(prompt);
            this.defaultView.setVisibility(View.GONE);
            this.searchContainer.setVisibility(View.GONE);
            this.undoContainer.setVisibility(View.GONE);
            this.aiContainer.setVisibility(View.VISIBLE);
            this.aiMenuButton.setEnabled(false);
            ColorStateList stateList = ColorStateList.valueOf(ThemeManager.getInstance().theme.disabledColor());
            this.aiMenuButton.setImageTintList(stateList);
            // The editor is told about the pending keyboard hide before the AI input takes focus.
            if (this.delegate != null && this.delegate.get() != null) {
                ((EditorCallback)this.delegate.get()).markKeyboardHidePending();
            }

            // Focus is requested now, and the keyboard request is posted 100 ms later on the
            // input's own queue. The runnable's mode 3 is distinct from the modes used by
            // showSearch (0) and showAiInput (1 and 2).
            this.aiInput.requestFocus();
            KeyboardShowRunnable showRunnable = new KeyboardShowRunnable(this, 3);
            this.aiInput.postDelayed(showRunnable, 100L);
        }
    }

    /**
     * Switches readonly mode on or off and rebuilds the bar layout to match.
     */
    public void set_readonly_mode(boolean isReadonly) {
        // Setting the same value again does nothing, so repeated calls do not reset the layout or
        // drop focus.
        if (this.readonlyMode != isReadonly) {
            this.readonlyMode = isReadonly;
            if (isReadonly) {
                this.dismissPopup();
                this.toolActive = false;
                this.expanded = false;
                View focus = null;
                // The search input is checked before the AI input, and at most one focused input
                // is handled. Focus elsewhere, such as in the editor itself, is left alone.
                if (this.searchInput != null && this.searchInput.isFocused()) {
                    focus = this.searchInput;
                } else if (this.aiInput != null && this.aiInput.isFocused()) {
                    focus = this.aiInput;
                }

                if (focus != null) {
                    // The soft keyboard is hidden using the focused input's window token, before
                    // clearFocus removes that focus.
                    InputMethodManager imm = (InputMethodManager)wm_Application.instance.getSystemService("input_method");
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(((View)focus).getWindowToken(), 0);
                    }

                    ((View)focus).clearFocus();
                }

                // Both branches end in resetLayout, which shows or hides each button according to
                // the new flag.
                this.resetLayout();
            } else {
                this.resetLayout();
            }

        }
    }

    /**
     * Switches to the search bar and puts the cursor in its query field. Nothing happens in
     * footnote mode, but readonly mode is allowed.
     */
    public final void showSearch() {
        if (!this.footnoteEditorMode) {
            this.defaultView.setVisibility(View.GONE);
            this.undoContainer.setVisibility(View.GONE);
            this.aiContainer.setVisibility(View.GONE);
            this.searchContainer.setVisibility(View.VISIBLE);
            // Called after the search bar is visible, so isReadonlySearchVisible comes out false.
            // In readonly mode the floating search button then hides, and the enlarged height
            // shrinks back.
            this.updateLayout();
            // The delegate is asked to focus the active editor before the search input requests
            // focus for itself.
            if (this.delegate != null && this.delegate.get() != null) {
                ((EditorCallback)this.delegate.get()).focusActiveEditor();
            }

            // A configuration keyboard value of 2 is treated as a hardware keyboard. In that case
            // the soft keyboard is not shown on focus, and any keyboard already up is hidden
            // instead.
            boolean hasHardKeyboard = this.getResources().getConfiguration().keyboard == 2;
            this.searchInput.setShowSoftInputOnFocus(!hasHardKeyboard);
            this.searchInput.requestFocus();
            if (!hasHardKeyboard) {
                KeyboardShowRunnable r = new KeyboardShowRunnable(this, 0);
                this.searchInput.postDelayed(r, 100L);
            } else {
                InputMethodManager imm = (InputMethodManager)wm_Application.instance.getSystemService("input_method");
                if (imm != null) {
                    imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
                }
            }
        }

    }

    /**
     * Fully closes the bar. Zeroing keyboardHeight means the style grid has no height until
     * showKeyboard records a new one.
     */
    public final void closeKeyboard() {
        this.keyboardHeight = 0;
        this.toolActive = false;
        this.hideKeyboard();
    }

    /**
     * Hides this view together with the top strip, the style grid and the AI bar. keyboardHeight
     * is kept, unlike in closeKeyboard. The default, search and undo bars keep their current
     * visibility.
     */
    public final void hideKeyboard() {
        this.dismissPopup();
        this.setVisibility(View.GONE);
        this.topDivider.setVisibility(View.GONE);
        this.topView.setVisibility(View.GONE);
        this.styleList.setVisibility(View.GONE);
        this.aiContainer.setVisibility(View.GONE);
        // Focus is cleared from the search field, and separately from its inner text view, so no
        // hidden input keeps keyboard focus.
        if (this.searchView != null && this.searchView.isFocused()) {
            this.searchView.clearFocus();
        }

        if (this.searchInput != null && this.searchInput.isFocused()) {
            this.searchInput.clearFocus();
        }

    }

    /**
     * Applies the theme to the default bar and to the readonly search button. refreshColors calls
     * it on theme changes.
     */
    public final void applyToolbarTint() {
        if (this.defaultView != null) {
            // In readonly mode the background is color 0, which is fully transparent. The editor
            // content then shows behind the readonly search button.
            this.defaultView.setBackgroundColor(this.readonlyMode ? 0 : ThemeManager.getInstance().theme.toolbarBackgroundColor());
        }

        if (this.searchButton != null) {
            this.searchButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.leftTabButton != null) {
            this.leftTabButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.rightTabButton != null) {
            this.rightTabButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.undoButton != null) {
            this.undoButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.imageButton != null) {
            this.imageButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.styleButton != null) {
            this.styleButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.aiButton != null) {
            this.aiButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.leftButton != null) {
            this.leftButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.rightButton != null) {
            this.rightButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.formatButton != null) {
            this.formatButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        // A fresh GradientDrawable is built on each call, so theme changes take effect. It is
        // filled with fabColor, outlined in borderColor, and the icon is tinted with
        // inverseIconColor.
        if (this.readonlySearchButton != null) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(1);
            drawable.setColor(ThemeManager.getInstance().theme.fabColor());
            // Math.max keeps the outline at least 1 px wide, even if the dp conversion rounds down
            // to 0.
            drawable.setStroke(Math.max(1, DisplayUtils.dpToPx(1.0F, true)), ThemeManager.getInstance().theme.borderColor());
            this.readonlySearchButton.setBackground(drawable);
            ColorStateList stateList = ColorStateList.valueOf(ThemeManager.getInstance().theme.inverseIconColor());
            this.readonlySearchButton.setImageTintList(stateList);
        }

    }

    /**
     * Paints the AI bar: background, send-button drawables, a dashed outline around the input and
     * the input text colors.
     */
    public final void applyAiColors() {
        if (this.aiContainer != null) {
            this.aiContainer.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
        }

        if (this.aiSendButton != null) {
            // States are checked in the order they were added, so the disabled drawable is used
            // whenever that state matches. Otherwise the enabled one is used. Both resources come
            // from the current theme.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{-16842910}, ResourcesCompat.getDrawable(this.getResources(), ThemeManager.getInstance().theme.aiSendDisabledRes, null));
            drawable.addState(new int[]{16842910}, ResourcesCompat.getDrawable(this.getResources(), ThemeManager.getInstance().theme.aiSendRes, null));
            this.aiSendButton.setImageDrawable(drawable);
        }

        if (this.aiBackground != null) {
            // The cast requires the ai_bg_view background in the layout to be a GradientDrawable.
            // The stroke is 1 dp wide and dashed, with 4 dp dashes and 3 dp gaps.
            GradientDrawable background = (GradientDrawable)this.aiBackground.getBackground();
            background.setStroke(DisplayUtils.dpToPx(1.0F, true), ThemeManager.getInstance().theme.borderColor(), (float)DisplayUtils.dpToPx(4.0F, true), (float)DisplayUtils.dpToPx(3.0F, true));
        }

        if (this.aiInput != null) {
            this.aiInput.setHintTextColor(ThemeManager.getInstance().theme.hintTextColor());
            int color;
            // Theme mode 0 gets a light gray text of rgb(234, 234, 234); every other mode gets
            // rgb(117, 117, 130).
            switch(ThemeManager.getInstance().theme.mode) {
                case 0:
                    color = Color.rgb(234, 234, 234);
                    break;
                default:
                    color = Color.rgb(117, 117, 130);
            }

            this.aiInput.setTextColor(color);
        }

    }

    /**
     * Paints the search bar and its two buttons for stepping through matches with the current
     * theme.
     */
    public final void applySearchColors() {
        if (this.searchContainer != null) {
            this.searchContainer.setBackgroundColor(ThemeManager.getInstance().theme.toolbarBackgroundColor());
        }

        if (this.searchLeftButton != null) {
            this.searchLeftButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

        if (this.searchRightButton != null) {
            this.searchRightButton.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor()));
        }

    }

    /**
     * Returns the bar to its default arrangement after a mode or flag change. It closes the popup,
     * hides the search, undo and AI bars, clears the AI prompt and sets the visibility of each
     * default button from footnoteEditorMode and readonlyMode.
     */
    public final void resetLayout() {
        this.dismissPopup();
        this.searchContainer.setVisibility(View.GONE);
        this.undoContainer.setVisibility(View.GONE);
        this.aiContainer.setVisibility(View.GONE);
        // Passing null restores the ask hint, and the prompt from any earlier openAiInput is
        // dropped.
        this.setAiPrompt((String)null);
        this.toolActive = false;
        this.expanded = false;
        // In readonly mode the default bar is removed, and updateLayout at the end shows
        // readonlySearchButton in its place.
        this.defaultView.setVisibility(this.readonlyMode ? 8 : 0);
        // The style button's image and tint are restored here.
        this.styleButton.setImageResource(R.drawable.kb_style);
        ColorStateList tint = ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor());
        this.styleButton.setImageTintList(tint);
        // The style, AI and format buttons share one condition: neither footnote nor readonly
        // mode. Search depends only on footnoteEditorMode. Undo, image, left and right depend only
        // on readonlyMode.
        this.styleButton.setVisibility(!this.footnoteEditorMode && !this.readonlyMode ? 0 : 8);
        this.searchButton.setVisibility(this.footnoteEditorMode ? 8 : 0);
        if (this.readonlyMode) {
            this.rightTabButton.setVisibility(View.GONE);
            this.leftTabButton.setVisibility(View.GONE);
        } else {
            this.updateTabButtons();
        }

        this.undoButton.setVisibility(this.readonlyMode ? 8 : 0);
        this.imageButton.setVisibility(this.readonlyMode ? 8 : 0);
        this.aiButton.setVisibility(!this.footnoteEditorMode && !this.readonlyMode ? 0 : 8);
        // showAskIcon clears brainstormMode, so every reset sends AI messages as "chat" until mode
        // 3 is chosen again.
        this.showAskIcon();
        ColorStateList aiTintList = ColorStateList.valueOf(ThemeManager.getInstance().theme.toolbarIconColor());
        // Undoes openAiInput's disabled menu button, using the toolbar tint.
        this.aiMenuButton.setEnabled(true);
        this.aiMenuButton.setImageTintList(aiTintList);
        this.leftButton.setVisibility(this.readonlyMode ? 8 : 0);
        this.rightButton.setVisibility(this.readonlyMode ? 8 : 0);
        this.formatButton.setVisibility(!this.footnoteEditorMode && !this.readonlyMode ? 0 : 8);
        if (!this.readonlyMode) {
            this.updateNavButtons();
        }

        // Checked after the visibility line for aiButton above, so a disabled AI always wins over
        // the mode flags.
        if (DownloadState.getInstance().isAiDisabled()) {
            this.aiButton.setVisibility(View.GONE);
        }

        // Runs last, because it reads the search bar visibility and readonlyMode that were just
        // set.
        this.updateLayout();
    }

    /**
     * Resizes the bar for readonly mode, where only a floating search button shows. It also sets
     * that button's visibility, the top strip background and the dividers. It needs topView and
     * readonlySearchButton, and skips the height work while there are no layout params.
     */
    public final void updateLayout() {
        if (this.topView != null && this.readonlySearchButton != null) {
            // True only in readonly mode while the search bar is not showing (its visibility is
            // anything other than 0). In that state the floating search button replaces the bar.
            boolean isReadonlySearchVisible = this.readonlyMode && this.searchContainer != null && this.searchContainer.getVisibility() != 0;
            // The view stops being clickable in that state.
            this.setClickable(!isReadonlySearchVisible);
            ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
            if (layoutParams != null) {
                // For example, if dpToPx gives 32 px for 16 dp and actionsBarHeight is 100 px,
                // then readonlyHeight is 132 px.
                int readonlyHeight = DisplayUtils.dpToPx(16.0F, true) + this.actionsBarHeight;
                if (isReadonlySearchVisible) {
                    // Height and layout are only reassigned when they actually differ, which
                    // avoids extra layout passes. heightAdjusted is set either way.
                    if (layoutParams.height != readonlyHeight) {
                        layoutParams.height = readonlyHeight;
                        this.setLayoutParams(layoutParams);
                    }

                    this.heightAdjusted = true;
                } else if (this.heightAdjusted) {
                    // The view shrinks back to actionsBarHeight only if it is still at
                    // readonlyHeight, so a height set elsewhere in the meantime is kept. The flag
                    // is then cleared.
                    if (layoutParams.height == readonlyHeight) {
                        layoutParams.height = this.actionsBarHeight;
                        this.setLayoutParams(layoutParams);
                    }

                    this.heightAdjusted = false;
                }
            }

            this.readonlySearchButton.setVisibility(isReadonlySearchVisible ? 0 : 8);
            // Transparent while the floating button shows, and the toolbar color otherwise.
            int backgroundColor = isReadonlySearchVisible ? 0 : ThemeManager.getInstance().theme.toolbarBackgroundColor();
            this.topView.setBackgroundColor(backgroundColor);
            if (isReadonlySearchVisible) {
                this.topDivider.setVisibility(View.GONE);
                this.bottomDivider.setVisibility(View.GONE);
            } else if (this.topView.getVisibility() == 0) {
                this.topDivider.setVisibility(View.VISIBLE);
                this.bottomDivider.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Opens the AI menu popup above the anchor view. Nothing happens in readonly mode.
     */
    public final void showPopup(View anchor) {
        if (!this.readonlyMode) {
            // The field toggles: a call while popup is set clears the field, and no new popup is
            // shown.
            if (this.popup != null) {
                this.popup = null;
            } else {
                this.popup = new AiMenuPopup(this.getContext());
                this.popup.ownerRef = new WeakReference(this);
                if (this.delegate != null && this.delegate.get() != null) {
                    EditorCallback callback = (EditorCallback)this.delegate.get();
                    // When the delegate reports active input, the short item list is used;
                    // otherwise the root list is used. Without a delegate the root list is always
                    // used.
                    if (callback.isInputActive()) {
                        this.popup.visibleItems = this.popup.shortItems;
                    } else {
                        this.popup.visibleItems = this.popup.rootItems;
                    }

                    // currentItems is set before the size is read below, because the height of the
                    // popup comes from that size.
                    this.popup.currentItems = this.popup.visibleItems;
                    if (this.popup.adapter != null) {
                        this.popup.adapter.notifyDataSetChanged();
                    }
                } else {
                    this.popup.currentItems = this.popup.visibleItems = this.popup.rootItems;
                    if (this.popup.adapter != null) {
                        this.popup.adapter.notifyDataSetChanged();
                    }
                }

                // The popup's bottom edge sits at the anchor's top, and its right edge at the
                // anchor's left. For example, an anchor at (900, 1500) with 4 items of 70 px each
                // gives y = 1500 − 280 = 1220 and x = 900 − measureWidth().
                int[] location = new int[2];
                anchor.getLocationInWindow(location);
                int x = location[0];
                int y = location[1];
                int itemCount = this.popup.currentItems.size();
                int itemHeight = DisplayUtils.dpToPx(35.0F, true);
                int popupHeight = itemHeight * itemCount;
                y -= popupHeight;
                this.popup.showAtLocation(anchor, 0, x - this.popup.measureWidth(), y);
            }

        }
    }

    /**
     * Safe to call when there is no popup, so resetLayout, hideKeyboard and set_readonly_mode call
     * it without checking first.
     */
    public final void dismissPopup() {
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }

    }

    /**
     * Sends the typed AI text to the editor with its type and prompt. Nothing happens in readonly
     * mode.
     */
    public final void sendAiMessage() {
        if (!this.readonlyMode) {
            String message = this.aiInput.getText().toString();
            // Empty text is not sent. Without a live delegate nothing is sent either, and the text
            // stays in the input.
            if (!TextUtils.isEmpty(message) && this.delegate != null && this.delegate.get() != null) {
                // For example, with brainstormMode true and prompt "X", the call is
                // onEditorSaveInput(text, "brainstorm", "X").
                String type = this.brainstormMode ? "brainstorm" : "chat";
                ((EditorCallback)this.delegate.get()).onEditorSaveInput(message, type, this.aiPrompt);
                // The input and savedAiInput are cleared only when the account has seen the AI
                // privacy notice and has a mobile number. Otherwise the text stays after sending.
                if (UserAccount.getInstance().aiPrivacyShown && UserAccount.getInstance().hasMobile()) {
                    this.savedAiInput = "";
                    this.aiInput.setText("");
                }
            }

        }
    }

    /**
     * Only a weak reference is kept, so the caller must hold the callback elsewhere for the calls
     * in this class to keep working.
     */
    public void set_delegate(@NonNull EditorCallback callback) {
        this.delegate = new WeakReference(callback);
    }

    public int get_keyboard_actions_bar_height() {
        return this.actionsBarHeight;
    }

    public String get_ai_saving_input_text() {
        return this.savedAiInput;
    }

    /**
     * Unlike set_readonly_mode, this resets the layout even when the value does not change.
     */
    public void set_footnote_editor_mode(boolean value) {
        this.footnoteEditorMode = value;
        this.resetLayout();
    }

    /**
     * Reapplies every theme color in this view: dividers, the default, search and undo bars, the
     * style grid and its tiles, and then the AI bar. It runs again on each call, because colors
     * are read from ThemeManager's current theme each time.
     */
    public final void refreshColors() {
        if (this.topDivider != null) {
            this.topDivider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }

        if (this.bottomDivider != null) {
            this.bottomDivider.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        }

        this.applyToolbarTint();
        this.applySearchColors();
        this.applyUndoColors();
        if (this.styleList != null) {
            this.styleList.setBackgroundColor(ThemeManager.getInstance().theme.keyboardToolbarColor());
        }

        if (this.styleAdapter != null) {
            this.styleAdapter.notifyDataSetChanged();
        }

        this.applyAiColors();
        // Runs last so that its top-strip background, transparent or toolbar color, wins over
        // anything painted before it.
        this.updateLayout();
    }

    /**
     * Sets the enabled state of the undo bar's two arrows. In readonly mode both are disabled.
     * Without a delegate their state is left as it was.
     */
    public final void updateUndoButtons() {
        if (this.readonlyMode) {
            this.undoLeftButton.setEnabled(false);
            this.undoRightButton.setEnabled(false);
            return;
        }
        if (this.delegate != null && this.delegate.get() != null) {
            EditorCallback callback = (EditorCallback)this.delegate.get();
            // The left arrow follows isComposing, and the right arrow follows isEditable.
            boolean canUndo = callback.isComposing();
            this.undoLeftButton.setEnabled(canUndo);
            boolean canRedo = callback.isEditable();
            this.undoRightButton.setEnabled(canRedo);
        }
    }

    /**
     * Sets the enabled state of the default bar's left and right buttons. In readonly mode both
     * are disabled; without a delegate nothing changes.
     */
    public final void updateNavButtons() {
        if (this.readonlyMode) {
            this.leftButton.setEnabled(false);
            this.rightButton.setEnabled(false);
            return;
        }
        if (this.delegate != null && this.delegate.get() != null) {
            EditorCallback callback = (EditorCallback)this.delegate.get();
            // The left button follows canRedo, and the right button follows isAutoCorrecting.
            boolean canSelectLeft = callback.canRedo();
            this.leftButton.setEnabled(canSelectLeft);
            boolean canSelectRight = callback.isAutoCorrecting();
            this.rightButton.setEnabled(canSelectRight);
        }
    }

    /**
     * The image button is enabled only when the editor reports no selection. The half-alpha tint
     * for the disabled state is applied even without a delegate.
     */
    public final void updateImageButtonState() {
        if (this.delegate != null && this.delegate.get() != null) {
            EditorCallback callback = (EditorCallback)this.delegate.get();
            boolean isEnabled = !callback.hasSelection();
            this.imageButton.setEnabled(isEnabled);
        }

        ColorStateList stateList = new ColorStateList(new int[][]{new int[]{-16842910}, new int[]{16842910}}, new int[]{ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.toolbarIconColor(), 128), ThemeManager.getInstance().theme.toolbarIconColor()});
        this.imageButton.setImageTintList(stateList);
    }

    /**
     * Shows or hides the two tab buttons. In readonly mode both are hidden, and without a delegate
     * they keep their current visibility.
     */
    public final void updateTabButtons() {
        if (this.readonlyMode) {
            this.rightTabButton.setVisibility(View.GONE);
            this.leftTabButton.setVisibility(View.GONE);
            return;
        }
        if (this.delegate != null && this.delegate.get() != null) {
            EditorCallback callback = (EditorCallback)this.delegate.get();
            // The right tab shows when canDeleteBackward is true, and the left tab when
            // isAutoCapitalizing is true.
            if (callback.canDeleteBackward()) {
                this.rightTabButton.setVisibility(View.VISIBLE);
            } else {
                this.rightTabButton.setVisibility(View.GONE);
            }

            if (callback.isAutoCapitalizing()) {
                this.leftTabButton.setVisibility(View.VISIBLE);
            } else {
                this.leftTabButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the style grid over the keyboard area. The view grows to the actions bar plus
     * keyboardHeight, and the grid fills the keyboard part. In footnote or readonly mode it resets
     * the layout instead.
     */
    public final void resizeKeyboard() {
        if (!this.footnoteEditorMode && !this.readonlyMode) {
            int keyboardHeight = this.keyboardHeight;
            // For example, with actionsBarHeight 100 px and keyboardHeight 600 px, the view
            // becomes 700 px tall. If closeKeyboard ran last, keyboardHeight is 0 and only the bar
            // height remains.
            int height = this.get_keyboard_actions_bar_height() + keyboardHeight;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = -1;
            android.widget.LinearLayout.LayoutParams styleLayoutParams = (android.widget.LinearLayout.LayoutParams)this.styleList.getLayoutParams();
            styleLayoutParams.height = this.keyboardHeight;
            styleLayoutParams.width = -1;
            int numVerticalRows;
            if (!DisplayUtils.isTablet() && !this.isPortrait()) {
                numVerticalRows = 3;
                // Assuming 8 dp is 16 px, a landscape phone with 3 rows gets (600 − 16 × 4) / 3 =
                // 178 px, with integer division. The other branch, with 4 rows, gets (600 − 16 ×
                // 5) / 4 = 130 px.
                this.itemSize = (this.keyboardHeight - DisplayUtils.dpToPx(8.0F, true) * (numVerticalRows + 1)) / numVerticalRows;
            } else {
                numVerticalRows = 4;
                this.itemSize = (this.keyboardHeight - DisplayUtils.dpToPx(8.0F, true) * (numVerticalRows + 1)) / numVerticalRows;
            }

            // The adapter is refreshed after itemSize changes so that the tiles are rebound.
            this.styleAdapter.notifyDataSetChanged();
            this.setVisibility(View.VISIBLE);
            this.topDivider.setVisibility(View.VISIBLE);
            this.topView.setVisibility(View.VISIBLE);
            this.styleList.setVisibility(View.VISIBLE);
            this.updateLayout();
        } else {
            this.resetLayout();
        }

    }

    /**
     * Shows the bar alone above the keyboard and stores the keyboard height for a later
     * resizeKeyboard. The style grid stays hidden and the view is only actionsBarHeight tall.
     */
    public final void showKeyboard(int keyboard_height) {
        this.keyboardHeight = keyboard_height;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.getLayoutParams();
        int height = this.get_keyboard_actions_bar_height();
        layoutParams.height = height;
        layoutParams.width = -1;
        this.setVisibility(View.VISIBLE);
        this.topDivider.setVisibility(View.VISIBLE);
        this.topView.setVisibility(View.VISIBLE);
        this.styleList.setVisibility(View.GONE);
        this.updateLayout();
    }

    // Grows the bar with the AI input, up to four lines
    public final void update_input_height() {
        // contentPadding holds the input's line height. For example, at 40 px per line the cap is
        // 160 px: 2 lines give (2 + 1) × 40 = 120 px, while 5 lines would give 240 px and are
        // capped at 160 px.
        int contentPadding = this.aiInput.getLineHeight();
        int maxInputHeightPx = contentPadding * 4;
        int lineCount = this.aiInput.getLineCount();
        int calculatedHeight = (lineCount + 1) * contentPadding;
        int finalHeight = Math.min(calculatedHeight, maxInputHeightPx);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.getLayoutParams();
        int topAndButtons = this.actionsBarHeight;
        // The bar never shrinks below actionsBarHeight. With 1 line at 40 px the result is 80 px,
        // so a 100 px bar stays at 100 px.
        if (finalHeight > topAndButtons) {
            layoutParams.height = finalHeight;
            this.setLayoutParams(layoutParams);
        } else {
            layoutParams.height = topAndButtons;
            this.setLayoutParams(layoutParams);
        }

    }

    /**
     * Opens the AI bar with no prompt, showing the ask hint. It re-enables the menu button with
     * keyboardIconColor and focuses the input. Nothing happens in footnote or readonly mode.
     */
    public final void showAiInput(boolean resize) {
        if (!this.footnoteEditorMode && !this.readonlyMode) {
            ColorStateList aiTintList = ColorStateList.valueOf(ThemeManager.getInstance().theme.keyboardIconColor());
            this.aiMenuButton.setEnabled(true);
            this.aiMenuButton.setImageTintList(aiTintList);
            this.setAiPrompt((String)null);
            this.defaultView.setVisibility(View.GONE);
            this.searchContainer.setVisibility(View.GONE);
            this.undoContainer.setVisibility(View.GONE);
            this.aiContainer.setVisibility(View.VISIBLE);
            // When resize is true, a second runnable (mode 1) goes through UiHandler after 200 ms,
            // later than the 100 ms focus runnable posted below.
            if (resize) {
                KeyboardShowRunnable showRunnable = new KeyboardShowRunnable(this, 1);
                UiHandler.postDelayed(showRunnable, 200L);
            }

            if (this.delegate != null && this.delegate.get() != null) {
                ((EditorCallback)this.delegate.get()).markKeyboardHidePending();
            }

            this.aiInput.requestFocus();
            KeyboardShowRunnable showRunnable = new KeyboardShowRunnable(this, 2);
            this.aiInput.postDelayed(showRunnable, 100L);
        }

    }

    /**
     * Enters the AI bar in a given mode. Mode 2 shows the ask icon and clears brainstormMode, and
     * mode 3 sets brainstormMode with the brainstorm icon. Any other mode opens the bar and keeps
     * the previous icon and brainstormMode.
     */
    public final void applyAiMode(int mode) {
        if (!this.footnoteEditorMode && !this.readonlyMode) {
            this.expanded = false;
            this.toolActive = false;
            // Called with false, so no resize runnable is posted. The icon set after this call
            // replaces the one left by showAiInput.
            this.showAiInput(false);
            if (mode == 2) {
                this.showAskIcon();
            } else if (mode == 3) {
                this.brainstormMode = true;
                Drawable icon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.brainstorm, null);
                this.aiMenuButton.setImageDrawable(icon);
            }

        }
    }

    /**
     * Stores the prompt and switches the input hint. Null or empty shows the ask hint, and any
     * other text shows the continue hint. aiInput must already exist, which holds for every caller
     * in this class.
     */
    public final void setAiPrompt(String topic) {
        this.aiPrompt = topic;
        String hint;
        if (TextUtils.isEmpty(topic)) {
            hint = this.getResources().getString(R.string.ai_askai);
            this.aiInput.setHint(hint);
        } else {
            hint = this.getResources().getString(R.string.ai_continue);
            this.aiInput.setHint(hint);
        }

    }

    /**
     * Resets AI sending to "chat" and shows the ask icon on the menu button. resetLayout and
     * applyAiMode mode 2 both rely on it clearing brainstormMode.
     */
    public final void showAskIcon() {
        this.brainstormMode = false;
        Drawable icon = ResourcesCompat.getDrawable(this.getResources(), R.drawable.kb_ai_ask, null);
        this.aiMenuButton.setImageDrawable(icon);
    }
}

/*
 * Builds a slide-in editor panel. The panel shows a sheet's modification and creation dates, its
 * word and character counts and an estimated reading time, with buttons to copy, share, export and
 * open history. The constructor inflates the layout into this view and gives each button an
 * EditorInfoClickListener with its own action code. It also parks the content view off-screen with
 * a left margin of the full screen width. applyTheme repaints everything and, when info is set,
 * fills the dates and either real statistics or placeholders. updateStatistics and buildStyledText
 * produce the value-over-label text these fields share, and animateWidth runs the timed slide and
 * passes the chosen menu action to its end listener.
 */
package co.renbevio.android.tablet;

import app.apiclient.StringUtils;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.navigation.ui.d;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.sync.DisplaySettings;
import app.sync.DisplayUtils;

import app.editor2.Sheet;

import app.ui2.EditorInfoAnimationListener;
import app.ui2.EditorInfoAnimatorListener;
import app.ui2.EditorInfoClickListener;

import app.theme.ThemeManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class wm_Tablet_EditorInfoView extends LinearLayout {
    public static final int DEFAULT_STATE = 0;
    /**
     * Sheet whose dates applyTheme shows; while it is null, applyTheme only recolours and leaves
     * all six text fields as they were.
     */
    @Nullable
    public Sheet info;
    public final TextView modifyTimeText;
    public final TextView createTimeText;
    public final TextView wordCountText;
    public final TextView charsCountText;
    public final TextView readTimeText;
    public final View infoContentView;
    public final ImageView exportPdfButton;
    public final ImageView exportDocxButton;
    public final ImageView exportMdButton;
    public final ImageView exportRenbevioButton;
    public final TextView copyTextTitle;
    public final TextView shareImageTitle;
    public final ImageView copyTextIcon;
    public final ImageView shareImageIcon;
    public d listener;
    public final View sepViewOne;
    public final View sepViewTwo;
    public final View sepViewThree;
    public final View sepViewFour;
    public final ImageView historyIcon;
    public final TextView historyTitle;
    public int wordCount = 0;
    public int readSeconds = 0;
    public int readSecondsLeft = 0;
    /**
     * When false, applyTheme writes an ellipsis in place of the three statistics; when true, it
     * calls updateStatistics with readSeconds and readSecondsLeft as its two arguments.
     */
    public boolean hasStatistics = false;
    public final Context context;

    public wm_Tablet_EditorInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Passing this as the root attaches the inflated layout to this view and returns this view
        // itself, so rootView.findViewById and the plain findViewById calls below search the same
        // tree.
        View rootView = LayoutInflater.from(context).inflate(R.layout.wm_tablet_layout_edit_info, this);
        infoContentView = rootView.findViewById(R.id.info_content_view);
        modifyTimeText = rootView.findViewById(R.id.modify_time_txt);
        createTimeText = rootView.findViewById(R.id.create_time_txt);
        wordCountText = rootView.findViewById(R.id.word_count_txt);
        charsCountText = rootView.findViewById(R.id.chars_count_txt);
        readTimeText = rootView.findViewById(R.id.read_time_txt);
        final View copyTxtBtn = rootView.findViewById(R.id.copy_txt_btn);
        final View shareImageBtn = rootView.findViewById(R.id.share_image_btn);
        final View historyBtn = findViewById(R.id.history_btn);
        exportPdfButton = rootView.findViewById(R.id.export_pdf_btn);
        exportDocxButton = rootView.findViewById(R.id.export_docx_btn);
        exportMdButton = rootView.findViewById(R.id.export_md_btn);
        exportRenbevioButton = rootView.findViewById(R.id.export_renbevio_btn);
        copyTextTitle = findViewById(R.id.copy_text_title);
        shareImageTitle = findViewById(R.id.share_image_title);
        copyTextIcon = findViewById(R.id.copy_text_icon);
        shareImageIcon = findViewById(R.id.share_image_icon);
        sepViewOne = findViewById(R.id.sep_view_one);
        sepViewTwo = findViewById(R.id.sep_view_two);
        sepViewThree = findViewById(R.id.sep_view_three);
        sepViewFour = findViewById(R.id.sep_view_four);
        // the second argument selects the action handled by the click listener
        copyTxtBtn.setOnClickListener(new EditorInfoClickListener(this, 0));
        shareImageBtn.setOnClickListener(new EditorInfoClickListener(this, 1));
        exportPdfButton.setOnClickListener(new EditorInfoClickListener(this, 2));
        exportDocxButton.setOnClickListener(new EditorInfoClickListener(this, 3));
        exportMdButton.setOnClickListener(new EditorInfoClickListener(this, 4));
        exportRenbevioButton.setOnClickListener(new EditorInfoClickListener(this, 5));
        historyIcon = findViewById(R.id.history_icon);
        historyTitle = findViewById(R.id.history_title);
        historyBtn.setOnClickListener(new EditorInfoClickListener(this, 6));
        // The cast holds only while infoContentView sits in a LinearLayout. A left margin equal to
        // the screen width pushes the content past the right edge, so the panel starts hidden.
        LinearLayout.LayoutParams infoLayoutParams = (LinearLayout.LayoutParams) infoContentView.getLayoutParams();
        infoLayoutParams.leftMargin = wm_Application.getScreenWidth();
        infoContentView.setLayoutParams(infoLayoutParams);
        // Code 7 goes on this view itself, so it receives taps on the panel that no clickable
        // child takes.
        setOnClickListener(new EditorInfoClickListener(this, 7));
    }

    /**
     * Formats both counts with the default locale's grouping, for example 12345 as 12,345 in a US
     * locale. It turns the word count into a reading time using the words-per-minute value from
     * DisplaySettings; no fields are changed.
     */
    public final void updateStatistics(int charCount, int words) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        formatter.setDecimalFormatSymbols(symbols);
        final String words_count = formatter.format(words);
        final String chars_count = formatter.format(charCount);
        // reading time in seconds, based on the words-per-minute setting
        int readTimes = Math.round(words * 1.f / (DisplaySettings.getInstance().readingSpeed / 60.f));
        // Splits the seconds into hours, the seconds left after whole hours, then minutes and
        // seconds. 150 s gives hour 0, 150, minute 2, seconds 30; 15000 s gives hour 4, 600,
        // minute 10, seconds 0.
        int hour = (int) Math.floor(readTimes / 3600.0f);
        double minutes_total = readTimes - (hour * 60 * 60.0);
        int minute = (int) Math.floor(minutes_total / 60);
        int seconds = (int) (minutes_total - (minute * 60.0));
        // hour_prefix first holds the zero-padded minutes with a trailing colon. It then becomes
        // the full time text: "02:30" when hour is 0, otherwise "4:10:00" with the hour left
        // unpadded.
        String hour_prefix = String.format(Locale.getDefault(), "%02d:", minute);
        String seconds_prefix = String.format(Locale.getDefault(), "%02d", seconds);
        if (hour == 0) {
            hour_prefix = StringUtils.concat("", hour_prefix, seconds_prefix);
        } else {
            hour_prefix = StringUtils.concat(hour + ":", hour_prefix, seconds_prefix);
        }
        // Each statistic is shown as its formatted value on one line over its resource label on
        // the next.
        SpannableString text = buildStyledText(R.string.statistics_words, words_count);
        wordCountText.setText(text);
        SpannableString chars = buildStyledText(R.string.statistics_chars, chars_count);
        charsCountText.setText(chars);
        SpannableString seconds_string = buildStyledText(R.string.reading_time, hour_prefix);
        readTimeText.setText(seconds_string);
    }

    /**
     * Animates an int from the screen width less 250 dp up to the screen width in 100 ms with
     * ease-in-out; the end value equals the left margin the constructor sets. The update listener
     * always gets code 0, while menuAction goes only to the lifecycle listener.
     */
    public final void animateWidth(final int menuAction) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(wm_Application.getScreenWidth() - DisplayUtils.dp2px(250.0F, true), wm_Application.getScreenWidth()).setDuration(100L);
        valueAnimator.addUpdateListener(new EditorInfoAnimationListener(this, 0));
        valueAnimator.addListener(new EditorInfoAnimatorListener(this, menuAction));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(valueAnimator);
        animatorSet.start();
    }

    /**
     * Joins leftText, a newline and the idRes string. leftText is 1.15 times larger in the main
     * text colour, and everything after it, newline included, is in the secondary colour. For
     * "1,234" over "Words" the spans cover 0–5 and 5–11.
     */
    public final SpannableString buildStyledText(final int idRes, final String leftText) {
        SpannableString sstr = new SpannableString(StringUtils.concat(leftText, "\n", getResources().getString(idRes)));
        sstr.setSpan(new RelativeSizeSpan(1.15f), 0, leftText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sstr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.textColor()), 0, leftText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sstr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), leftText.length(), sstr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return sstr;
    }

    /**
     * Reads every colour and export icon from ThemeManager's current theme on each call, so a
     * later call after a theme switch repaints the panel. The dates and statistics are rebuilt
     * too, because their span colours come from the same theme.
     */
    public final void applyTheme() {
        int drawableId = ThemeManager.getInstance().theme.titleTextColor();
        copyTextTitle.setTextColor(drawableId);
        drawableId = ThemeManager.getInstance().theme.titleTextColor();
        shareImageTitle.setTextColor(drawableId);
        ColorStateList colorStateList2 = ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor());
        copyTextIcon.setImageTintList(colorStateList2);
        colorStateList2 = ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor());
        shareImageIcon.setImageTintList(colorStateList2);
        drawableId = ThemeManager.getInstance().theme.dividerColor();
        sepViewOne.setBackgroundColor(drawableId);
        drawableId = ThemeManager.getInstance().theme.dividerColor();
        sepViewTwo.setBackgroundColor(drawableId);
        drawableId = ThemeManager.getInstance().theme.dividerColor();
        sepViewThree.setBackgroundColor(drawableId);
        drawableId = ThemeManager.getInstance().theme.dividerColor();
        sepViewFour.setBackgroundColor(drawableId);
        drawableId = ThemeManager.getInstance().theme.panelBackgroundColor();
        infoContentView.setBackgroundColor(drawableId);
        drawableId = ThemeManager.getInstance().theme.exportPdfRes;
        exportPdfButton.setImageResource(drawableId);
        drawableId = ThemeManager.getInstance().theme.exportDocxRes;
        exportDocxButton.setImageResource(drawableId);
        drawableId = ThemeManager.getInstance().theme.exportMarkdownRes;
        exportMdButton.setImageResource(drawableId);
        drawableId = ThemeManager.getInstance().theme.exportRenbevioRes;
        exportRenbevioButton.setImageResource(drawableId);
        colorStateList2 = ColorStateList.valueOf(ThemeManager.getInstance().theme.titleTextColor());
        historyIcon.setImageTintList(colorStateList2);
        drawableId = ThemeManager.getInstance().theme.titleTextColor();
        historyTitle.setTextColor(drawableId);
        if (info != null) {
            // Both dates use the pattern from the datetime_format string resource with
            // SimpleDateFormat's default locale. The two blocks below lay out value over label the
            // same way buildStyledText does, but inline.
            String modifyTime = new SimpleDateFormat(getResources().getString(R.string.datetime_format)).format(info.getUpdateTime());
            String create_time = new SimpleDateFormat(getResources().getString(R.string.datetime_format)).format(info.createTime);
            SpannableString sstr = new SpannableString(StringUtils.concat(modifyTime, "\n", getResources().getString(R.string.modify_date)));
            sstr.setSpan(new RelativeSizeSpan(1.15f), 0, modifyTime.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.textColor()), 0, modifyTime.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), modifyTime.length(), sstr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            modifyTimeText.setText(sstr);
            sstr = new SpannableString(StringUtils.concat(create_time, "\n", getResources().getString(R.string.create_date)));
            sstr.setSpan(new RelativeSizeSpan(1.15f), 0, create_time.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.textColor()), 0, create_time.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), create_time.length(), sstr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            createTimeText.setText(sstr);
            if (hasStatistics) {
                updateStatistics(this.readSeconds, this.readSecondsLeft);
            } else {
                // Without statistics, each field shows an ellipsis over its label, so numbers from
                // an earlier sheet do not stay on screen.
                SpannableString text = buildStyledText(R.string.statistics_words, "…");
                wordCountText.setText(text);
                SpannableString chars = buildStyledText(R.string.statistics_chars, "…");
                charsCountText.setText(chars);
                SpannableString seconds_string = buildStyledText(R.string.reading_time, "…");
                readTimeText.setText(seconds_string);
            }
        }
    }
}

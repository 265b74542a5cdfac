/*
 * Shows details of one sheet: its modification and creation dates, word and character counts and
 * reading time, plus buttons to copy its text, share an image, open history and export it in
 * several formats. onInitViews finds the sheet through the "sheet_guid" extra, fills in the dates
 * and shows placeholder statistics. It then hands the content to a background runnable together
 * with a fresh loadToken. The last counts are kept in charCount and wordCount, and statsReady
 * tells refreshChrome whether to redraw those counts or the placeholders after a theme change.
 * Exports render through a single hidden WebView that is created on first use and destroyed in
 * onDestroy, except for format 5, which writes a file to the public Documents folder.
 */
package co.renbevio.android.activities;

import app.apiclient.StringUtils;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.i_2;

import co.renbevio.android.R;

import app.ui.ViewUpdateTask;
import app.ui.FileShareTask;
import app.ui.JsResultDispatcher;
import app.ui.EditorInfoClickListener;
import app.ui.EditorInfoRunnable;
import app.ui.BaseActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.sync.DisplaySettings;
import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.sync.ExecutorUtil;

import app.export.RendererRegistry;

import app.editor2.Sheet;
import app.editor2.SheetStore;

import app.theme.ThemeManager;

public class wm_EditorInfoActivity extends BaseActivity {

    /**
     * Views bound once in initContent; refreshChrome reapplies theme colours to most of them.
     */
    public FrameLayout infoRootLayout; public TextView modifyTimeText, createTimeText, wordCountText, charCountText, readTimeText, copyTextTitle, shareImageTitle, historyTitle;
    public ImageView copyTextIcon, shareImageIcon, historyIcon, exportPdfButton, exportDocxButton, exportMdButton, exportRenbevioButton;
    public ProgressBar loadingProgress = null; public View sepViewOne, sepViewTwo, sepViewThree, sepViewFour;

    public WebView webView;
    /**
     * loadToken goes up before each statistics load and again in onDestroy. charCount and
     * wordCount hold the last counts so that refreshChrome can rebuild the labels without counting
     * again.
     */
    public int pendingCount = 0, loadToken = 0, charCount = 0, wordCount = 0;
    /**
     * readOnly comes from the "readonly" extra and defaults to false. statsReady is reset to false
     * whenever a load starts, and while it is false refreshChrome shows placeholders instead of
     * charCount and wordCount.
     */
    public boolean readOnly, statsReady = false;

    /**
     * Stays null when there are no extras or findSheet finds no match; onInitViews and
     * refreshChrome then skip the dates and statistics.
     */
    public Sheet currentSheet;

    // Shows an ellipsis in place of each statistic while it is being calculated.
    public final void showPlaceholderStats() {
        wordCountText.setText(buildStatLabel(R.string.statistics_words, "\u2026"));
        charCountText.setText(buildStatLabel(R.string.statistics_chars, "\u2026"));
        readTimeText.setText(buildStatLabel(R.string.reading_time, "\u2026"));
    }

    /**
     * Builds a two-line label with the value above the label text. Indexes 0 to valueText.length()
     * get a 1.15x size and the accent colour, and the rest (newline and label) gets the secondary
     * text colour. For a value of "1,234" the value spans cover 0 to 5. SPAN_EXCLUSIVE_INCLUSIVE
     * lets text appended at a span's end join that span.
     */
    public final SpannableString buildStatLabel(int labelResId, String valueText) {
        String res = getString(labelResId);
        SpannableString str = new SpannableString(StringUtils.joinWith(valueText, "\n", res));
        str.setSpan(new RelativeSizeSpan(1.15f), 0, valueText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.accentColor()), 0, valueText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), valueText.length(), str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return str;
    }

    @Override
    public final String getTitleText() { return getString(R.string.info); }

    @Override
    public final int getLayoutId() { return R.layout.wm_activity_editor_info; }

    @Override
    public final boolean isAccountScreen() { return true; }

    @Override
    public final void initContent(Bundle savedState) {
        // Binds every view once. Later methods use these fields without looking them up again.
        infoRootLayout = (FrameLayout) findViewById(R.id.info_root); modifyTimeText = (TextView) findViewById(R.id.modify_time_txt); createTimeText = (TextView) findViewById(R.id.create_time_txt);
        wordCountText = (TextView) findViewById(R.id.word_count_txt); charCountText = (TextView) findViewById(R.id.chars_count_txt); readTimeText = (TextView) findViewById(R.id.read_time_txt);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_view);
        View copyTextButton = findViewById(R.id.copy_txt_btn); View shareImageButton = findViewById(R.id.share_image_btn); View historyButton = findViewById(R.id.history_btn);
        copyTextTitle = (TextView) findViewById(R.id.copy_text_title); shareImageTitle = (TextView) findViewById(R.id.share_image_title);
        copyTextIcon = (ImageView) findViewById(R.id.copy_text_icon); shareImageIcon = (ImageView) findViewById(R.id.share_image_icon);
        exportPdfButton = (ImageView) findViewById(R.id.export_pdf_btn); exportDocxButton = (ImageView) findViewById(R.id.export_docx_btn); exportMdButton = (ImageView) findViewById(R.id.export_md_btn); exportRenbevioButton = (ImageView) findViewById(R.id.export_renbevio_btn);
        historyIcon = (ImageView) findViewById(R.id.history_icon); historyTitle = (TextView) findViewById(R.id.history_title);
        // Each button gets its own listener carrying the activity and a distinct index from 0 to
        // 6, one per button.
        copyTextButton.setOnClickListener(new EditorInfoClickListener(this, 0)); shareImageButton.setOnClickListener(new EditorInfoClickListener(this, 1)); historyButton.setOnClickListener(new EditorInfoClickListener(this, 2));
        exportPdfButton.setOnClickListener(new EditorInfoClickListener(this, 3)); exportDocxButton.setOnClickListener(new EditorInfoClickListener(this, 4)); exportMdButton.setOnClickListener(new EditorInfoClickListener(this, 5)); exportRenbevioButton.setOnClickListener(new EditorInfoClickListener(this, 6));
        sepViewOne = findViewById(R.id.sep_view_one); sepViewTwo = findViewById(R.id.sep_view_two); sepViewThree = findViewById(R.id.sep_view_three); sepViewFour = findViewById(R.id.sep_view_four);
    }

    @Override
    public final void onInitViews() {
        Bundle bundle = getIntent().getExtras();
        // Without extras, currentSheet keeps its previous value and readOnly stays false.
        if (bundle != null) { currentSheet = SheetStore.getInstance().findSheet(bundle.getString("sheet_guid", "")); readOnly = bundle.getBoolean("readonly", false); }
        // The token is incremented and statsReady cleared before placeholders appear. The runnable
        // receives the content as it was read here on the UI thread, together with this token
        // value.
        if (currentSheet != null) { updateDates(); if (currentSheet != null) { String content = currentSheet.getContent(); int token = ++loadToken; statsReady = false; showPlaceholderStats(); ExecutorUtil.execute2(null, new EditorInfoRunnable(this, content, token, currentSheet, 0)); } }
    }

    @Override
    public final void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only request code 1 with RESULT_OK and non-null data is handled. The returned "guid" is
        // passed on to this activity's caller together with the sheet's guid, and the screen
        // closes.
        if (resultCode == RESULT_OK && reqCode == 1 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String bundleGuid = bundle.getString("guid");
                Intent resultIntent = new Intent(); Bundle resultBundle = new Bundle(); resultBundle.putString("guid", bundleGuid); resultBundle.putString("sheet_guid", currentSheet.guid);
                resultIntent.putExtras(resultBundle); setResult(RESULT_OK, resultIntent); finish();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // After this increment, the token given to any load still running no longer equals
        // loadToken.
        loadToken++;
        // The WebView is detached from the layout before destroy(), and the field is cleared so
        // that any later exportFile would build a new one.
        if (webView != null) { infoRootLayout.removeView(webView); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) { if (item.getItemId() == android.R.id.home) { finish(); return true; } return super.onOptionsItemSelected(item); }

    @Override
    public final void refreshChrome() {
        // Dates and statistics are rebuilt here because each ForegroundColorSpan holds a fixed
        // colour value taken when the label was built, so a theme change needs new spans.
        super.refreshChrome(); infoRootLayout.setBackgroundColor(ThemeManager.getInstance().theme.windowBackgroundColor());
        if (currentSheet != null) { updateDates(); if (statsReady) updateStatistics(charCount, wordCount); else showPlaceholderStats(); }
        copyTextTitle.setTextColor(ThemeManager.getInstance().theme.textColor()); shareImageTitle.setTextColor(ThemeManager.getInstance().theme.textColor());
        copyTextIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor())); shareImageIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
        loadingProgress.setIndeterminateTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.progressColor())); historyIcon.setImageTintList(ColorStateList.valueOf(ThemeManager.getInstance().theme.textColor()));
        historyTitle.setTextColor(ThemeManager.getInstance().theme.textColor());
        sepViewOne.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor()); sepViewTwo.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor()); sepViewThree.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor()); sepViewFour.setBackgroundColor(ThemeManager.getInstance().theme.dividerColor());
        exportPdfButton.setImageResource(ThemeManager.getInstance().theme.exportPdfRes); exportDocxButton.setImageResource(ThemeManager.getInstance().theme.exportDocxRes); exportMdButton.setImageResource(ThemeManager.getInstance().theme.exportMarkdownRes); exportRenbevioButton.setImageResource(ThemeManager.getInstance().theme.exportRenbevioRes);
    }

    public static final int INITIAL_VALUE = 0;

    /**
     * Registered as a field initializer, since AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new i_2(9, this));

    public final void updateStatistics(int charCount, int wordCount) {
        // The grouping and symbols come from NumberFormat.getInstance(), so 12345 shows as
        // "12,345" in an English locale.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(); formatter.setDecimalFormatSymbols(formatter.getDecimalFormatSymbols());
        String wordCountFormatted = formatter.format(wordCount); String charCountFormatted = formatter.format(charCount);
        // Reading speed is in words per minute; the result is in seconds.
        int readingTimeSecs = Math.round(wordCount * 1.0F / (DisplaySettings.getInstance().readingSpeed / 60.0F));
        // Example: at 200 words per minute, 12,417 words give round(12417 / 3.333…) = 3725 s. That
        // is 1 hour, leaving totalSeconds 125, which gives minutes 2 and 5 seconds, so the label
        // reads "1:02:05".
        int hours = (int) Math.floor(readingTimeSecs / 3600.0F);
        double totalSeconds = readingTimeSecs - hours * 3600.0;
        int minutes = (int) Math.floor(totalSeconds / 60.0);
        // The hour part is dropped when zero and is never padded. For example, 300 s shows as
        // "05:00" and 36,000 s as "10:00:00".
        String hourStr = hours == 0 ? "" : hours + ":";
        String readingTimeFormatted = StringUtils.joinWith(hourStr, String.format(Locale.getDefault(), "%02d:", Integer.valueOf(minutes)), String.format(Locale.getDefault(), "%02d", Integer.valueOf((int) (totalSeconds - minutes * 60.0))));
        wordCountText.setText(buildStatLabel(R.string.statistics_words, wordCountFormatted));
        charCountText.setText(buildStatLabel(R.string.statistics_chars, charCountFormatted));
        readTimeText.setText(buildStatLabel(R.string.reading_time, readingTimeFormatted));
    }

    /**
     * True only below Android 11 (API 30) and only while WRITE_EXTERNAL_STORAGE is not granted.
     * From API 30 on it always returns false.
     */
    public final boolean needsStoragePermission() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE); }

    public final void exportFile(int format) {
        // The save is rescheduled before reading the content, and the progress bar is shown before
        // any background work starts.
        loadingProgress.setVisibility(View.VISIBLE); currentSheet.cancelPendingSave(); currentSheet.scheduleSave(); String content = currentSheet.getContent();
        String title = FileCache.sanitizeFileName(SheetStore.extractTitle(content));
        // Falls back to a default name when sanitising leaves the title empty.
        if (TextUtils.isEmpty(title)) title = DisplayUtils.defaultFileName();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); StrictMode.setVmPolicy(builder.build()); builder.detectFileUriExposure();

        // Format 5 writes an .renbevio file to the public documents folder instead of rendering.
        if (format == 5) {
            // The export name gets the ".renbevio" extension through ensureExtension, and the
            // Documents folder is created if it does not exist yet.
            String exportName = StringUtils.ensureExtension(title, ".renbevio"); File docsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // uniqueFile receives the candidate file and a pair of brackets. The task then
            // receives the file it returns along with the title.
            if (!docsDir.exists()) docsDir.mkdirs(); File exportFile = FileCache.uniqueFile(new File(docsDir, exportName), "(", ")");
            ExecutorUtil.execute2(null, new FileShareTask(this, exportFile, title)); return;
        }

        // Created once and reused by later exports. The view is 800 by 100 pixels, uses a software
        // layer and is INVISIBLE rather than GONE, so it stays attached and laid out while hidden.
        if (webView == null) { webView = new WebView(this); webView.setLayoutParams(new FrameLayout.LayoutParams(800, 100)); webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); webView.setHorizontalScrollBarEnabled(false); webView.setVerticalScrollBarEnabled(false); webView.setVisibility(View.INVISIBLE); infoRootLayout.addView(webView); }
        // The registry is a shared instance, created here on the first export that needs it.
        WebView renderWebView = webView; if (RendererRegistry.instance == null) RendererRegistry.instance = new RendererRegistry(); RendererRegistry registry = RendererRegistry.instance;
        // The dispatcher gets this activity, the render view, the title and the format.
        // ViewUpdateTask then receives the same view and format with the registry, the dispatcher
        // and the content, and runs through ExecutorUtil.
        JsResultDispatcher dispatcher = new JsResultDispatcher(this, renderWebView, title, format, 0);
        ExecutorUtil.execute2(null, new ViewUpdateTask(registry, format, renderWebView, dispatcher, content, title));
    }

    public final void updateDates() {
        // Both dates use the pattern from R.string.datetime_format with the default locale,
        // through a new SimpleDateFormat on each call.
        Date lastModified = currentSheet.getUpdateTime(); String modifyStr = new SimpleDateFormat(getString(R.string.datetime_format)).format(lastModified);
        Date createdTime = currentSheet.createTime; String createStr = new SimpleDateFormat(getString(R.string.datetime_format)).format(createdTime);
        // Uses the same layout as buildStatLabel: the date gets the 1.15x size and accent colour,
        // and the newline and label get the secondary colour. The same is done below for the
        // creation date.
        SpannableString modifyLabel = new SpannableString(StringUtils.joinWith(modifyStr, "\n", getString(R.string.modify_date)));
        modifyLabel.setSpan(new RelativeSizeSpan(1.15f), 0, modifyStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        modifyLabel.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.accentColor()), 0, modifyStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        modifyLabel.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), modifyStr.length(), modifyLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        modifyTimeText.setText(modifyLabel);
        SpannableString createLabel = new SpannableString(StringUtils.joinWith(createStr, "\n", getString(R.string.create_date)));
        createLabel.setSpan(new RelativeSizeSpan(1.15f), 0, createStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        createLabel.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.accentColor()), 0, createStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        createLabel.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().theme.secondaryTextColor()), createStr.length(), createLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        createTimeText.setText(createLabel);
    }
}

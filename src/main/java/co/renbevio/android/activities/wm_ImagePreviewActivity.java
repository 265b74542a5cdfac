/*
 * Shows a swipeable preview of cached images and lets the user save or share the one on screen.
 * The launching intent supplies a list of keys and a starting key, and the pager opens at that
 * key's position. Both menu actions first turn the current page's key into a cached original file
 * and a base name through updateCurrentImage, then prepareImageFile copies that file into the
 * public Pictures folder, asking for write permission first on releases before Android 11.
 * pendingAction records which action was asked for so the permission callback can resume it, and
 * sharing reuses the save path with its toast switched off before handing the copy to a chooser.
 */
package co.renbevio.android.activities;

import app.apiclient.StringUtils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.sync.AttachmentCache;
import app.sync.DisplayUtils;
import app.sync.FileCache;
import app.theme.ThemeManager;
import app.ui.BaseActivity;
import app.ui.ImagePagerAdapter;
import app.ui.ImagePreviewPageListener;


import co.renbevio.android.R;
import co.renbevio.android.editor.wm_ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import app.sync.FileCopier;

public class wm_ImagePreviewActivity extends BaseActivity {
    public wm_ViewPager viewPager;
    /**
     * Pager position to open at; it stays 0 when the starting key is missing or not found in the
     * list.
     */
    public int currentIndex = 0;
    /**
     * Keys read from the "all_keys" extra; updateCurrentImage indexes it with the pager position,
     * so it must line up with the pages the adapter shows.
     */
    public ArrayList imageKeys = null;
    public TextView imageCountView;
    public static final int defaultIndex = 0;

    @Override
    public final void initContent(Bundle loadingState) {
        overridePendingTransition(R.anim.wm_anim_fadein, 0);
        viewPager = findViewById(R.id.viewpager);
        imageCountView = findViewById(R.id.image_count);
    }

    @Override
    public final void onInitViews() {
        String imageKey = "";
        Bundle extras = this.getIntent().getExtras();
        if (extras != null){
            // getString yields null when the extra is absent, and key.equals(null) is then false
            // for every entry, so the pager opens at index 0.
            imageKey = extras.getString("default_key");
            imageKeys = extras.getStringArrayList("all_keys");
        }

        // Without a key list no adapter or listeners are attached, so the pager stays empty and
        // the menu actions have nothing to index.
        if(imageKeys == null){
            return;
        }

        // The first matching key wins, so with duplicate keys the earliest position is used; each
        // entry must be a non-null String for the cast and equals call.
        for(int i = 0;i<imageKeys.size();i++){
            String key = (String) imageKeys.get(i);
            if(key.equals(imageKey)){
                currentIndex = i;
                break;
            }
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        viewPager.addOnPageChangeListener(new ImagePreviewPageListener(this));
        // Only the single-click action is forwarded to the adapter; every other action from the
        // pager is ignored.
        viewPager.set_listener((widget, action) -> {
            if(action == wm_ViewPager.SINGLE_CLICK_ADDON){
                adapter.singleClick(true);
            }
        });
    }

    @Override
    public final int getLayoutId() {
        return R.layout.wm_activity_image_preview;
    }

    @Override
    public final boolean isAccountScreen(){
        return false;
    }

    @Override
    public final void refreshChrome() {
        super.refreshChrome();
        getWindow().setNavigationBarColor(ThemeManager.getInstance().theme.backgroundColor());  // 状态栏和导航栏底色
        getWindow().setStatusBarColor(ThemeManager.getInstance().theme.backgroundColor());
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (toolbar != null) {
            // An alpha of 217 out of 255 leaves the toolbar about 85% opaque, so the image behind
            // it shows through faintly.
            toolbar.setBackgroundColor(ColorUtils.setAlphaComponent(ThemeManager.getInstance().theme.backgroundColor(), 217));
            toolbar.setTitleTextColor(ThemeManager.getInstance().theme.iconColor());
        }

        // Tint the back arrow with the theme's icon color
        ActionBar actionBar = getSupportActionBar();
        // The back arrow is loaded fresh and tinted with the theme icon color before it is set as
        // the up indicator.
        Drawable backIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_baseline_arrow_back_24, null);
        if (backIcon != null) {
            DrawableCompat.setTint(backIcon, ThemeManager.getInstance().theme.iconColor());
        }
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(backIcon);
        }

        imageCountView.setTextColor(ThemeManager.getInstance().theme.textColor());
        // Also called from onCreateOptionsMenu, so whichever of the two runs last applies the
        // tint; before the menu is inflated both items are null and nothing happens.
        tintMenuIcons();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.wm_image_preview_menu, menu);
        
        shareMenuItem = menu.findItem(R.id.share_image);
        saveMenuItem = menu.findItem(R.id.save_image);
        
        // Apply tint immediately
        tintMenuIcons();
        
        return super.onCreateOptionsMenu(menu);
    }
    
    public final void tintMenuIcons() {
        // Both items must exist, because they are assigned together when the menu is inflated.
        if (shareMenuItem != null && saveMenuItem != null) {
            Drawable shareIcon = shareMenuItem.getIcon();
            if (shareIcon != null) {
                DrawableCompat.setTintList(shareIcon, ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
            }
            
            Drawable saveIcon = saveMenuItem.getIcon();
            if (saveIcon != null) {
                DrawableCompat.setTintList(saveIcon, ColorStateList.valueOf(ThemeManager.getInstance().theme.iconColor()));
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){  //返回键
            finish();
            return true;
        }
        else if(item.getItemId() == R.id.share_image){
            // pendingAction is set before the call so that, if a permission request interrupts it,
            // the callback resumes the share rather than a save.
            pendingAction = OP_SHARE;
            shareImage();
        }
        else if(item.getItemId() == R.id.save_image){
            // updateCurrentImage must run before prepareImageFile, because it fills imageFile and
            // imageName for the page on screen.
            pendingAction = OP_SAVE;
            showSaveToast = true;
            updateCurrentImage();
            prepareImageFile();
        }
        // Share and save fall through to the superclass and return its result; only home returns
        // true directly.
        return super.onOptionsItemSelected(item);
    }

    public MenuItem saveMenuItem;
    public MenuItem shareMenuItem;

    /**
     * Holds OP_SHARE or OP_SAVE; it stays 0 until a menu action is chosen, and the permission
     * callback then does nothing.
     */
    public int pendingAction;
    public boolean showSaveToast;
    private static final int OP_SHARE = 1;
    private static final int OP_SAVE = 2;
    
    /**
     * Example: the key "photo.v2.jpg" gives the name "photo"; ".hidden" and "abc" both get a
     * generated id instead, the first because of its leading dot and the second because it has no
     * dot.
     */
    public final void updateCurrentImage(){
        int index = viewPager.getCurrentItem();
        String versionCode = (String) imageKeys.get(index);
        imageFile = AttachmentCache.getInstance().getOriginal(versionCode);
        // use the part before the first dot as the file name
        if(versionCode.contains(".") && !versionCode.startsWith(".")){
            imageName = versionCode.split("\\.")[0];
        }
        else{
            imageName = DisplayUtils.generateId();
        }
    }

    /**
     * From Android 11 the file is saved at once. On older releases without write permission it
     * returns null and starts the request, and the save or share then continues in
     * permissionLauncher's callback.
     */
    public final File prepareImageFile(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return saveImage(imageFile, imageName);  //目录pictures
        }
        else {
            if(!hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else{
                return saveImage(imageFile, imageName);  //目录pictures
            }
        }
        return null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.wm_anim_fadeout);
    }

    public final ActivityResultLauncher permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // A denied request does nothing. A grant for a share calls shareImage again, which
                // reads the current page once more and now passes the permission check.
                if(isGranted){
                    if(pendingAction == OP_SAVE){
                        saveImage(this.imageFile, this.imageName);
                    }
                    else if(pendingAction == OP_SHARE){
                        shareImage();
                    }
                }
            });

    /**
     * Both fields are filled by updateCurrentImage and read later by prepareImageFile and the
     * permission callback.
     */
    public File imageFile;
    public String imageName;

    /**
     * A null result means either that a permission request is still pending or that the save
     * produced no file; in both cases nothing is shared.
     */
    public final void shareImage(){
        showSaveToast = false;
        updateCurrentImage();
        File imageFile = prepareImageFile();
        if(imageFile == null){
            return;
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, imageName);
        shareIntent.setType("image/jpeg");
        // The stream is a file Uri pointing at the copy in Pictures, not at the cache file, and
        // its type is declared as JPEG.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( imageFile ));
        startActivity(Intent.createChooser(shareIntent, imageName));
    }

    /**
     * Returns null when cacheImage is null or the copy throws. Otherwise the file is named
     * imageName plus ".jpeg" and passed through FileCache.uniqueFile with parenthesis delimiters
     * before the copy.
     */
    public final File saveImage(File cacheImage, String imageName) {
        File resultFile = null;
        if(cacheImage != null){
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            File downloadFile = new File(downloadDir, StringUtils.concat(imageName, ".jpeg"));
            downloadFile = FileCache.uniqueFile(downloadFile, "(", ")"); //重命名

            try {
                FileCopier.copy(cacheImage, downloadFile);
                // resultFile is set only after the copy returns, so an IOException leaves it null
                // and callers treat the save as failed.
                resultFile = downloadFile;

                // Up to Android 9 the media row is inserted directly; later releases ask
                // MediaScannerConnection to index the new JPEG instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {  //Android 9
                    insertMediaRecord(downloadFile);
                } else {
                    //通知 MediaScanner 扫描新文件
                    MediaScannerConnection.scanFile(this,
                            new String[]{downloadFile.toString()},
                            new String[]{"image/jpeg"},
                            null);
                }

                // The toast appears only on the save path, because shareImage clears showSaveToast
                // before it saves.
                if(showSaveToast){
                    Toast.makeText(this, this.getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
            }
        }
        return resultFile;
    }

    /**
     * Registers the copied file in MediaStore with its name, type, size and absolute path.
     */
    public final void insertMediaRecord(File file){
        ContentResolver resolver = getContentResolver();

        //update values in DB
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE,  file.getName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME,  file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE,  "image/jpeg");
        // DATE_TAKEN is stored in milliseconds, while DATE_MODIFIED and DATE_ADDED are divided by
        // 1000 into seconds; for example, 1,700,000,000,000 ms becomes 1,700,000,000 s.
        values.put(MediaStore.Images.Media.DATE_TAKEN,  System.currentTimeMillis());
        values.put(MediaStore.Images.Media.DATE_MODIFIED,  System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_ADDED,  System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.ORIENTATION,  0);
        values.put(MediaStore.Images.Media.DATA,  file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE,  file.length());
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
    }
}

/*
 * Runs one of many unrelated jobs, chosen by an integer task id. Each job reads its inputs from
 * two untyped slots, payload and argument, and casts them to the types that case expects. The jobs
 * include UI follow-ups for activities and fragments, payment and login results, drawing and
 * saving an invite card image, local database writes under the database lock, attachment and
 * shortcut sync scheduling, and update-file checks. Several cases chain to another by building a
 * new instance with a different id and handing it to ExecutorUtil: 11 passes its saved file to 12,
 * 13 passes its payment result to 14, and 28 schedules a SheetShortcutUpdater. Cases 17 to 19
 * report their outcome by writing into a one-element boolean array passed as payload, and any id
 * without its own case is handled as a shortcut-list result keyed by an ItemKey.
 */
package androidx.browser.trusted;

import androidx.appcompat.app.AlertDialog;
import app.sync.SheetItem;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;
import app.apiclient.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_InviteActivity;
import co.renbevio.android.activities.settings.wm_SheetShortcutsActivity;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;
import co.renbevio.android.activities.wm_AIBindPhoneActivity;
import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_EditorActivity;
import co.renbevio.android.activities.wm_EmailBindActivity;
import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LoginAppleActivity;
import co.renbevio.android.wm_Application;

import com.alipay.sdk.app.PayTask;

import app.ui.AppleLoginJsBridge;
import app.ui.BaseActivity;
import app.ui.SheetListFragment;
import app.ui.ActionRunnable;

import app.settings.adapters.ItemKey;
import app.settings.adapters.ShortcutsAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;

import app.ai.CategoryStore;

import app.sync.DisplaySettings;
import app.sync.SheetKey;
import app.sync.SyncScheduler;
import app.sync.SheetShortcutUpdater;
import app.sync.SheetShortcuts;
import app.sync.DisplayUtils;
import app.sync.Database;
import app.sync.UserAccount;
import app.sync.FileCache;
import app.sync.ActivityTracker;
import app.sync.ExecutorUtil;
import app.sync.BitmapUtil;
import app.sync.AuthNotifierBase;
import app.sync.ApiScheduleTask;
import app.sync.AttachmentCache;


import app.events.AiEvent;
import app.events.RefreshEvent;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import app.markdown.AiThinkingEmbed;

import app.editor2.GroupManager;
import app.editor2.SheetStore;

import app.ui2.ShortcutAdapter;
import app.ui2.ShortcutsSheetFragment;

import app.api.ApiClient;

import app.report.ReportSession;

import app.update.UpdateInfo;
import org.greenrobot.eventbus.EventBus;
import app.sync.DatabaseLock;

public final class TrustedTaskRunnable implements Runnable {

    /**
     * Selects the branch of run(); the meaning and required types of payload and argument depend
     * entirely on this value.
     */
    public final int taskId;
    /**
     * Usually the object the task acts on, such as an activity, fragment, store or result array.
     * Each case casts it, so pairing it with the wrong id throws ClassCastException.
     */
    public final Object payload;
    /**
     * Second input for the chosen case, such as a string, map, file, set or weak reference, cast
     * the same way as payload.
     */
    public final Object argument;

    /**
     * Only stores the three values; no work happens until run() is called, on whatever executor
     * the caller picks.
     */
    public TrustedTaskRunnable(int taskId, Object payload, Object argument) {
        this.taskId = taskId;
        this.payload = payload;
        this.argument = argument;
    }

    /**
     * Reads a bundled file through the application class loader and decodes it. The stream is
     * closed by try-with-resources, and an IOException from that is swallowed, returning whatever
     * was decoded (null if BitmapFactory could not decode the data).
     */
    private static Bitmap decodeResource(String path) {
        Bitmap bitmap = null;
        try (InputStream inputStream = wm_Application.instance.getClassLoader().getResourceAsStream(path)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    @Override
    public final void run() {
        // Each case returns directly, so at most one branch runs per call.
        switch (this.taskId) {
            case 7: {
                // Request code 7002 is the one the editor receives back in its activity result; AI
                // input is suppressed on the opened screen.
                wm_EditorActivity editorActivity = (wm_EditorActivity) this.payload;
                String runningType = (String) this.argument;
                Bundle bundle = new Bundle();
                bundle.putString("ai_running_type", runningType);
                bundle.putBoolean("need_show_ai_input", false);
                editorActivity.launchActivityWithExtras(editorActivity, wm_AIPrivacyActivity.class, bundle, 7002);
                return;
            }
            case 8: {
                wm_EmailBindActivity emailBindActivity = (wm_EmailBindActivity) this.payload;
                String email = (String) this.argument;
                // Loading state is cleared and the new email stored in the shared UserAccount
                // before the screen closes, so whatever is shown next reads the updated email.
                emailBindActivity.setLoading(false);
                UserAccount.getInstance().setEmail(email);
                emailBindActivity.finish();
                return;
            }
            case 9: {
                AppleLoginJsBridge appleLoginJsBridge = (AppleLoginJsBridge) this.payload;
                String response = (String) this.argument;
                String token;
                String userId;
                int status;
                boolean loggedIn;
                boolean deviceOver;
                // Token and user id are cut out by tag offsets: "<token>" is 7 characters and
                // "<userid>" is 8. For example, "<token>ab</token><userid>u1</userid>" gives token
                // "ab" and user id "u1".
                if (response.contains("<token>") && response.contains("</token>")) {
                    token = response.substring(response.indexOf("<token>") + 7, response.indexOf("</token>"));
                    userId = response.substring(response.indexOf("<userid>") + 8, response.indexOf("</userid>"));
                    // Status is -1 for both a login and the device-limit reply and 0 for any other
                    // response; the two booleans tell the first two outcomes apart.
                    status = -1;
                    loggedIn = true;
                    deviceOver = false;
                } else if (response.contains("<device_over/>")) {
                    token = "";
                    userId = "";
                    status = -1;
                    loggedIn = false;
                    deviceOver = true;
                } else {
                    token = "";
                    userId = "";
                    status = 0;
                    loggedIn = false;
                    deviceOver = false;
                }
                wm_LoginAppleActivity loginAppleActivity = appleLoginJsBridge.activity;
                loginAppleActivity.finishWithResult(token, status, userId, loggedIn, deviceOver);
                return;
            }
            case 10: {
                SheetListFragment sheetListFragment = (SheetListFragment) this.payload;
                String sheetGuid = (String) this.argument;
                // Only acts while the fragment is attached and its list view, layout manager and
                // adapter all exist, so a late task after teardown does nothing.
                if (sheetListFragment.isAdded() && sheetListFragment.sheetsView != null && sheetListFragment.layoutManager != null && sheetListFragment.adapter != null) {
                    int position = SheetStore.getInstance().indexOfSheet(sheetGuid);
                    // A sheet missing from the store gives a negative index; that index and one
                    // beyond the adapter's item count are both ignored rather than scrolled to.
                    if (position < 0 || position >= sheetListFragment.adapter.getItemCount()) {
                        return;
                    }
                    int findFirstCompletelyVisibleItemPosition = sheetListFragment.layoutManager.findFirstCompletelyVisibleItemPosition();
                    int findLastCompletelyVisibleItemPosition = sheetListFragment.layoutManager.findLastCompletelyVisibleItemPosition();
                    // Nothing happens when the sheet is already fully visible. A first position of
                    // -1 means no item is fully visible, so a scroll is always attempted.
                    if (findFirstCompletelyVisibleItemPosition == -1 || position < findFirstCompletelyVisibleItemPosition || position > findLastCompletelyVisibleItemPosition) {
                        int findFirstVisibleItemPosition = sheetListFragment.layoutManager.findFirstVisibleItemPosition();
                        int findLastVisibleItemPosition = sheetListFragment.layoutManager.findLastVisibleItemPosition();
                        // Scroll smoothly only when the target is next to the visible range
                        if (findFirstVisibleItemPosition == -1 || position < findFirstVisibleItemPosition - 1 || position > findLastVisibleItemPosition + 1) {
                            sheetListFragment.sheetsView.stopScroll();
                            sheetListFragment.layoutManager.scrollToPositionWithOffset(position, 0);
                            return;
                        } else {
                            sheetListFragment.sheetsView.smoothScrollToPosition(position);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            case 11: {
                wm_InviteActivity inviteActivity = (wm_InviteActivity) this.payload;
                String inviteCode = (String) this.argument;
                // Card background, code frame and divider come from the bundled assets; the card's
                // own size sets the size of the output bitmap.
                Bitmap cardBitmap = decodeResource("assets/invite_card_img.png");
                Bitmap codeBitmap = decodeResource("assets/invite_card_code_img.png");
                Bitmap lineBitmap = decodeResource("assets/invite_card_line_img.png");
                Bitmap avatarBitmap = UserAccount.getInstance().getAvatarBitmap();
                Bitmap qrCodeBitmap = BitmapUtil.makeQrCode(240, 5, "https://www.notes.example/invited/");
                Bitmap cardImage = Bitmap.createBitmap(cardBitmap.getWidth(), cardBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(cardImage);
                canvas.drawBitmap(cardBitmap, 0.0f, 0.0f, (Paint) null);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextAlign(Paint.Align.CENTER);
                // -1 is opaque white in ARGB. This paint is reused later for the invites line and
                // the footer, with its size changed to 36 for the footer.
                textPaint.setColor(-1);
                textPaint.setTextSize(40.0f);
                canvas.drawText(inviteActivity.getString(R.string.card_tips), cardBitmap.getWidth() / 2.0f, cardBitmap.getHeight() * 0.48f, textPaint);
                // Drawing coordinates are fixed pixel values, so the layout assumes the card asset
                // has the dimensions these offsets were chosen for.
                canvas.drawBitmap(codeBitmap, (cardBitmap.getWidth() - codeBitmap.getWidth()) / 2.0f, 730.0f, (Paint) null);
                TextPaint codePaint = new TextPaint();
                codePaint.setTextAlign(Paint.Align.CENTER);
                DisplaySettings displaySettings = DisplaySettings.getInstance();
                displaySettings.loadCodeTypeface();
                codePaint.setTypeface(displaySettings.codeTypeface);
                codePaint.setColor(-16777216);
                codePaint.setTextSize(85.0f);
                // The code text baseline sits at 60 percent of the frame height below 730; with a
                // 100 px frame the baseline is at 790 and the divider below is drawn at y 890.
                canvas.drawText(inviteCode, cardBitmap.getWidth() / 2.0f, 730.0f + (codeBitmap.getHeight() * 0.6f), codePaint);
                canvas.drawBitmap(lineBitmap, (cardBitmap.getWidth() - lineBitmap.getWidth()) / 2.0f, codeBitmap.getHeight() + 790, (Paint) null);
                canvas.save();
                Path path = new Path();
                Rect avatarRect = new Rect(80, 1000, 200, 1120);
                // A 60 px corner radius on a 120 by 120 rectangle makes the clip a circle. save
                // and restore keep the clip from affecting later drawing.
                path.addRoundRect(new RectF(avatarRect), 60.0f, 60.0f, Path.Direction.CW);
                canvas.clipPath(path);
                canvas.drawBitmap(avatarBitmap, new Rect(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight()), avatarRect, (Paint) null);
                canvas.restore();
                // The QR code is drawn at its natural size, right-aligned 80 px from the card edge
                // and top-aligned with the avatar at y 1000.
                Rect qrRect = new Rect((cardBitmap.getWidth() - 80) - qrCodeBitmap.getWidth(), 1000, cardBitmap.getWidth() - 80, qrCodeBitmap.getHeight() + 1000);
                canvas.drawBitmap(qrCodeBitmap, new Rect(0, 0, qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight()), qrRect, (Paint) null);
                TextPaint namePaint = new TextPaint();
                namePaint.setTextSize(50.0f);
                namePaint.setColor(Color.rgb(251, 241, 90));
                // The name fills the gap between avatar and QR code with 15 px on each side; with
                // a 240 px QR on a 1000 px card it spans x 215 to 665.
                Rect nameRect = new Rect(avatarRect.right + 15, avatarRect.top, qrRect.left - 15, avatarRect.bottom);
                String name = UserAccount.getInstance().getName();
                // At most two lines, with an ellipsis at the end, so a long name cannot overflow
                // the band beside the avatar.
                StaticLayout nameLayout = StaticLayout.Builder.obtain(name, 0, name.length(), namePaint, (int) Math.floor(nameRect.width())).setEllipsize(TextUtils.TruncateAt.END).setMaxLines(2).build();
                canvas.save();
                // A name shorter than the 120 px avatar height is centred vertically; a taller one
                // starts at the band top.
                if (nameLayout.getHeight() < nameRect.height()) {
                    canvas.translate(nameRect.left, nameRect.top + ((nameRect.height() - nameLayout.getHeight()) / 2.0f));
                } else {
                    canvas.translate(nameRect.left, nameRect.top);
                }
                nameLayout.draw(canvas);
                canvas.restore();
                String invitesText = inviteActivity.getString(R.string.invites_you);
                // This width runs from 15 px right of the avatar's left edge to the name band's
                // right edge, and the layout is then translated to its midpoint, 15 px below the
                // avatar.
                int textWidth = nameRect.right - (avatarRect.left + 15);
                StaticLayout invitesLayout = StaticLayout.Builder.obtain(invitesText, 0, invitesText.length(), textPaint, (int) Math.floor(textWidth)).setMaxLines(2).build();
                canvas.save();
                canvas.translate(avatarRect.left + 15 + (textWidth / 2.0f), avatarRect.bottom + 15);
                invitesLayout.draw(canvas);
                canvas.restore();
                textPaint.setTextSize(36.0f);
                canvas.drawText(inviteActivity.getString(R.string.card_home_url, "notes.example"), cardBitmap.getWidth() / 2.0f, cardBitmap.getHeight() - 36, textPaint);
                // Source bitmaps are recycled only after every draw that reads them; moving this
                // earlier would draw recycled bitmaps.
                cardBitmap.recycle();
                codeBitmap.recycle();
                lineBitmap.recycle();
                avatarBitmap.recycle();
                qrCodeBitmap.recycle();
                File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!externalStoragePublicDirectory.exists()) {
                    externalStoragePublicDirectory.mkdirs();
                }
                // The file name is built from the invite code, and FileCache.uniqueFile is given
                // the candidate so the saved card need not overwrite an earlier file with the same
                // name.
                File imageFile = FileCache.uniqueFile(new File(externalStoragePublicDirectory, StringUtils.concat("IMG_", inviteCode, ".jpeg")), " ", "");
                try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                    // JPEG at quality 100. The stream is flushed and synced to disk before case 12
                    // registers the file with the media store.
                    cardImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.getFD().sync();
                    fileOutputStream.close();
                    cardImage.recycle();
                    // Saving happens on the current thread, and the toast and media registration
                    // are posted to the executor named main as case 12.
                    ExecutorUtil.execute("main", new TrustedTaskRunnable(12, inviteActivity, imageFile));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            case 12: {
                wm_InviteActivity inviteActivity = (wm_InviteActivity) this.payload;
                File imageFile = (File) this.argument;
                // Toast duration 0 is the short length.
                Toast.makeText(inviteActivity, R.string.saved, 0).show();
                // Up to API 28 a MediaStore row is inserted directly, including the file path in
                // _data; newer versions hand the path to MediaScannerConnection instead.
                if (Build.VERSION.SDK_INT <= 28) {
                    ContentResolver contentResolver = inviteActivity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("title", imageFile.getName());
                    contentValues.put("_display_name", imageFile.getName());
                    contentValues.put("mime_type", "image/jpeg");
                    // datetaken is stored in milliseconds, while date_modified and date_added are
                    // stored in seconds.
                    contentValues.put("datetaken", Long.valueOf(System.currentTimeMillis()));
                    contentValues.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000));
                    contentValues.put("date_added", Long.valueOf(System.currentTimeMillis() / 1000));
                    contentValues.put("orientation", Integer.valueOf(0));
                    contentValues.put("_data", imageFile.getAbsolutePath());
                    contentValues.put("_size", Long.valueOf(imageFile.length()));
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE").setData(Uri.fromFile(imageFile));
                    return;
                }
                MediaScannerConnection.scanFile(inviteActivity, new String[]{imageFile.toString()}, new String[]{"image/jpeg"}, null);
                return;
            }
            case 13: {
                wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) this.payload;
                String orderInfo = (String) this.argument;
                // The map returned by PayTask.payV2 for the order string is forwarded to case 14
                // on the executor named main, so the activity is only updated from there.
                ExecutorUtil.execute("main", new TrustedTaskRunnable(14, subscribeActivity, new PayTask(subscribeActivity).payV2(orderInfo, true)));
                return;
            }
            case 14: {
                wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) this.payload;
                Map payResult = (Map) this.argument;
                // An empty result map is ignored. Only resultStatus "9000" counts as success; any
                // other status shows the memo text from the same map.
                if (payResult.isEmpty()) {
                    return;
                }
                if (!TextUtils.equals((String) payResult.get("resultStatus"), "9000")) {
                    Toast.makeText(subscribeActivity, (String) payResult.get("memo"), 0).show();
                    return;
                } else {
                    subscribeActivity.onPaySuccess();
                    subscribeActivity.finish();
                    return;
                }
            }
            case 15: {
                wm_SubscribeActivity subscribeActivity = (wm_SubscribeActivity) this.payload;
                HashMap orderStatus = (HashMap) this.argument;
                String status = (String) orderStatus.get("status");
                String price = (String) orderStatus.get("commodity_price");
                // Only an order with status string "1" is considered; a missing status also
                // returns early.
                if (status == null || !status.equals("1")) {
                    return;
                }
                String orderSn = (String) orderStatus.get("order_sn");
                // The order number must be both pending and equal to currentUrl, so a status for
                // an older or unrelated order is ignored.
                if (!subscribeActivity.pendingSet.contains(orderSn) || !subscribeActivity.currentUrl.equals(orderSn)) {
                    return;
                }
                Dialog dialog = subscribeActivity.dialog;
                if (dialog != null && dialog.isShowing()) {
                    subscribeActivity.dialog.dismiss();
                }
                // Pending orders, current order and polling timer are all cleared before success
                // is reported, so a later status for the same order fails the check above.
                subscribeActivity.pendingSet.clear();
                subscribeActivity.currentUrl = null;
                Timer timer = subscribeActivity.timer;
                if (timer != null) {
                    timer.cancel();
                    subscribeActivity.timer = null;
                }
                subscribeActivity.onPaySuccess();
                subscribeActivity.finish();
                return;
            }
            case 16: {
                CategoryStore categoryStore = (CategoryStore) this.payload;
                String embedKey = (String) this.argument;
                // The embed is removed, and the removal event posted, only when the key is
                // present, so a repeated key posts nothing.
                if (((AiThinkingEmbed) ((HashMap) categoryStore.embeds).get(embedKey)) != null) {
                    ((HashMap) categoryStore.embeds).remove(embedKey);
                    EventBus eventBus = EventBus.getDefault();
                    AiEvent embedEvent = new AiEvent();
                    embedEvent.removed = true;
                    embedEvent.key = embedKey;
                    eventBus.post(embedEvent);
                    return;
                }
                return;
            }
            case 17: {
                // The caller reads the outcome from result[0]; it stays false for null data, a
                // missing row, or a failed apply or merge.
                boolean[] result = (boolean[]) this.payload;
                HashMap sheetData = (HashMap) this.argument;
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                boolean saved = false;
                if (sheetData != null) {
                    String localId = (String) sheetData.get("local_id");
                    if (localId == null) {
                        // A missing local_id is replaced by an empty string so the query never
                        // binds null.
                        localId = "";
                    }
                    lock.acquire();
                    try {
                        // The filter need_sync >= 0 excludes rows with negative flags, so those
                        // are neither applied nor merged.
                        ArrayList rows = database.query("SELECT need_sync FROM sheets where guid = ? and need_sync >= 0", new String[]{localId});
                        if (!rows.isEmpty()) {
                            String needSyncText = (String) ((ArrayList) rows.get(0)).get(0);
                            int needSync = 0;
                            try {
                                // A value that fails to parse leaves needSync at 0, which takes
                                // the apply path below.
                                needSync = Integer.parseInt(needSyncText);
                            } catch (Exception ignored) {
                            }
                            // Sheets without pending local changes take the remote data as is
                            saved = needSync == 0 ? database.applyRemoteSheet(sheetData) : database.mergeRemoteSheet(sheetData);
                        }
                    } finally {
                        // Released in finally so an exception from the query, apply or merge
                        // cannot leave the database lock held.
                        lock.release();
                    }
                }
                result[0] = saved;
                return;
            }
            case 18:
                ((boolean[]) this.payload)[0] = Database.getInstance().deleteSheet((String) this.argument);
                return;
            case 19: {
                boolean[] result = (boolean[]) this.payload;
                ReportSession reportSession = (ReportSession) this.argument;
                Database database = Database.getInstance();
                DatabaseLock lock = database.lock;
                SQLiteDatabase db = database.db;
                boolean confirmed = false;
                if (reportSession != null) {
                    // Lists of sheet and group guids taken from the report session; empty or null
                    // guid strings inside them are skipped.
                    ArrayList groupGuids = (ArrayList) reportSession.groupGuids;
                    ArrayList sheetGuids = (ArrayList) reportSession.sheetGuids;
                    lock.acquire();
                    boolean inTransaction = false;
                    try {
                        db.beginTransaction();
                        inTransaction = true;
                        int size = sheetGuids.size();
                        for (int index = 0; index < size; index++) {
                            String sheetGuid = (String) sheetGuids.get(index);
                            if (!TextUtils.isEmpty(sheetGuid)) {
                                // Only rows whose sheet is marked need_sync = -2 are removed.
                                // History and tags go first because their EXISTS check needs the
                                // sheets row, which the third statement deletes.
                                database.execSql("DELETE FROM " + "sheets_history" + " WHERE sheet_guid = ? AND EXISTS (SELECT 1 FROM " + "sheets" + " WHERE guid = ? AND need_sync = -2)", new String[]{sheetGuid, sheetGuid}, false);
                                database.execSql("DELETE FROM " + "sheet_tags" + " WHERE sheet_guid = ? AND EXISTS (SELECT 1 FROM " + "sheets" + " WHERE guid = ? AND need_sync = -2)", new String[]{sheetGuid, sheetGuid}, false);
                                database.execSql("DELETE FROM " + "sheets" + " WHERE guid = ? AND need_sync = -2", new String[]{sheetGuid}, false);
                            }
                        }
                        int groupCount = groupGuids.size();
                        for (int index = 0; index < groupCount; index++) {
                            String groupGuid = (String) groupGuids.get(index);
                            if (!TextUtils.isEmpty(groupGuid)) {
                                // Groups are removed only when marked -2 and flagged can_delete =
                                // 1.
                                database.execSql("DELETE FROM " + "groups" + " WHERE guid = ? AND need_sync = -2 AND can_delete = 1", new String[]{groupGuid}, false);
                            }
                        }
                        // Reached only if every statement ran. A RuntimeException skips this, so
                        // endTransaction rolls all deletions back and confirmed stays false.
                        db.setTransactionSuccessful();
                        confirmed = true;
                    } catch (RuntimeException e) {
                        Log.e("wm_DB", "Failed to confirm empty-trash request", e);
                    } finally {
                        if (inTransaction) {
                            try {
                                db.endTransaction();
                            } catch (RuntimeException e) {
                                Log.e("wm_DB", "Failed to commit empty-trash confirmation", e);
                                // A failure while ending the transaction also reports false, even
                                // though setTransactionSuccessful was already called.
                                confirmed = false;
                            }
                        }
                        // The lock is released only after the transaction has ended, so no other
                        // locked work sees a half-applied delete.
                        lock.release();
                    }
                    // Listeners are notified only on a successful commit with at least one guid in
                    // either list.
                    if (confirmed && (!sheetGuids.isEmpty() || !groupGuids.isEmpty())) {
                        database.notifyChanged();
                    }
                }
                result[0] = confirmed;
                return;
            }
            case 20: {
                SyncScheduler syncScheduler = (SyncScheduler) this.payload;
                HashSet attachmentIds = (HashSet) this.argument;
                // The in-flight keys are updated under their own monitor before the upload task is
                // scheduled.
                synchronized (syncScheduler.syncingKeys) {
                    syncScheduler.syncingKeys.addAll(attachmentIds);
                }
                // Schedules the upload task on its own named executor after the ids are recorded
                // as in flight.
                ExecutorUtil.execute("co.renbevio.android.apischeduler_attachments_upload", new ApiScheduleTask(syncScheduler, 3));
                return;
            }
            case 21: {
                HashSet<String> attachmentIds = (HashSet<String>) this.payload;
                HashSet excludedIds = (HashSet) this.argument;
                for (String attachmentId : attachmentIds) {
                    // For each attachment not in the excluded set whose original file exists in
                    // AttachmentCache, a database entry is added with the same id passed as both
                    // arguments. Ids without a local file are skipped.
                    if (!excludedIds.contains(attachmentId)) {
                        File attachmentFile = AttachmentCache.getInstance().getOriginal(attachmentId);
                        if (attachmentFile != null && attachmentFile.exists()) {
                            Database.getInstance().addAttachment(attachmentId, attachmentId);
                        }
                    }
                }
                return;
            }
            case 22: {
                SyncScheduler syncScheduler = (SyncScheduler) this.payload;
                SheetKey sheetKey = (SheetKey) this.argument;
                // A folder request ended: the sync row is refreshed, only for the current session.
                if (sheetKey != null && syncScheduler.isCurrentSession(sheetKey.generation, sheetKey.userId)) {
                    EventBus eventBus = EventBus.getDefault();
                    RefreshEvent refreshEvent = new RefreshEvent();
                    refreshEvent.changed = true;
                    eventBus.post(refreshEvent);
                    return;
                }
                return;
            }
            case 23: {
                UpdateInfo updateInfo = (UpdateInfo) this.payload;
                Activity activity = (Activity) this.argument;
                File apkFile = new File(FileCache.getDownloadDir(), "notes_alpha_android_" + updateInfo.versionCode + ".apk");
                boolean valid = apkFile.exists() && ApiClient.isValidUpdateApk(activity, apkFile, updateInfo.versionCode.intValue());
                // An existing file that failed validation is deleted first. If that delete fails,
                // nothing else happens; if no file exists yet, the checks below still run.
                if (!apkFile.exists() || valid || apkFile.delete()) {
                    // The prompt is posted only if the file already passed isValidUpdateApk, or if it now
                    // passes both the md5 check and isValidUpdateApk. Otherwise the file is removed.
                    if (!valid && (!DisplayUtils.checkMd5(apkFile, updateInfo.md5.toString()) || !ApiClient.isValidUpdateApk(activity, apkFile, updateInfo.versionCode.intValue()))) {
                        apkFile.delete();
                    } else if (new Date().getTime() / 1000L - ApiClient.lastUpdate >= 5L) {
                        String versionName = updateInfo.versionName;
                        ExecutorUtil.execute("main", new ActionRunnable(versionName, apkFile, updateInfo, 11));
                    }
                }
                return;
            }
            case 24: {
                ActivityTracker activityTracker = (ActivityTracker) this.payload;
                Reference reference = (WeakReference) this.argument;
                // Returns before reading the weak reference when an excluded activity is on top.
                if (ActivityTracker.isExcludedActivityOnTop()) {
                    return;
                }
                // The activity may already have been collected, in which case handleBackground
                // receives null and does nothing. Nothing happens while a permission dialog, a
                // chooser or the camera is on top.
                activityTracker.handleBackground((Activity) reference.get());
                return;
            }
            case 25:
                // Runs the Runnable in argument through ExecutorUtil.runAs, with payload as the
                // name.
                ExecutorUtil.runAs((String) this.payload, (Runnable) this.argument);
                return;
            case 26: {
                AuthNotifierBase authNotifierBase = (AuthNotifierBase) this.payload;
                Bitmap qrCode = (Bitmap) this.argument;
                // The login screen is held weakly by the notifier, so a closed screen or a null
                // bitmap makes this do nothing.
                wm_LoginActivity loginActivity = (wm_LoginActivity) authNotifierBase.weakListener.get();
                if (qrCode != null && loginActivity != null) {
                    // The dialog is built only on the first call, and it and its image view are
                    // stored on the activity, so later calls just swap the bitmap and show the
                    // dialog again if hidden.
                    if (loginActivity.loginDialog == null) {
                        Dialog dialog = new Dialog(loginActivity);
                        loginActivity.loginDialog = dialog;
                        // Feature 1 removes the window title; the transparent background lets the
                        // inflated layout define the visible shape.
                        dialog.requestWindowFeature(1);
                        loginActivity.loginDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        View inflate = ((LayoutInflater) loginActivity.getSystemService("layout_inflater")).inflate(R.layout.wm_layout_qr_code, null);
                        ((TextView) inflate.findViewById(R.id.dialog_item_title)).setText(loginActivity.getResources().getString(R.string.wechat_scan));
                        loginActivity.imageView = (ImageView) inflate.findViewById(R.id.wechat_qr_code);
                        loginActivity.loginDialog.setContentView(inflate);
                        loginActivity.imageView.setImageBitmap(qrCode);
                        loginActivity.loginDialog.show();
                        // The window animation is applied after show() on the first display.
                        loginActivity.loginDialog.getWindow().setWindowAnimations(R.style.dialog);
                        return;
                    }
                    loginActivity.imageView.setImageBitmap(qrCode);
                    if (loginActivity.loginDialog.isShowing()) {
                        return;
                    }
                    loginActivity.loginDialog.show();
                    return;
                }
                return;
            }
            case 27: {
                BaseActivity baseActivity = (BaseActivity) this.payload;
                String runningType = (String) this.argument;
                Bundle bundle = new Bundle();
                bundle.putString("ai_running_type", runningType);
                bundle.putBoolean("need_show_ai_input", false);
                // Same extras as case 7, but opens the phone binding screen with request code 7001
                // from any BaseActivity.
                baseActivity.launchActivityWithExtras(baseActivity, wm_AIBindPhoneActivity.class, bundle, 7001);
                return;
            }
            case 28: {
                SheetShortcuts sheetShortcuts = (SheetShortcuts) this.payload;
                Context context = (Context) this.argument;
                // ShortcutManager is looked up from the given context; without it no refresh is
                // scheduled.
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                if (shortcutManager == null) {
                    return;
                }
                ArrayList sheets;
                long generation;
                // The shortcut list is copied and the token incremented together under the
                // object's monitor, so each refresh gets a larger generation number and a snapshot
                // that later edits cannot change.
                synchronized (sheetShortcuts) {
                    sheets = new ArrayList(sheetShortcuts.shortcuts);
                    generation = sheetShortcuts.token = sheetShortcuts.token + 1;
                }
                boolean subscribed = UserAccount.getInstance().isLoggedIn() && UserAccount.getInstance().isSubscribed();
                boolean darkMode = DisplayUtils.isDarkMode();
                GroupManager groupManager = GroupManager.getInstance();
                HashSet groupIds = new HashSet(groupManager.expandedIds);
                int maxCount;
                try {
                    // The launcher limit is clamped to 0 to 4; a limit of 15 gives 4. If reading
                    // it throws, the refresh is abandoned.
                    maxCount = Math.max(0, Math.min(4, shortcutManager.getMaxShortcutCountPerActivity()));
                } catch (RuntimeException e) {
                    Log.w("wm_SheetShortcuts", "Unable to read launcher shortcut limit", e);
                    return;
                }
                // Subscription, dark mode, expanded group ids and the limit are captured here, and
                // the updater runs on its own named executor with that snapshot.
                ExecutorUtil.execute("co.renbevio.android.sheet_shortcuts", new SheetShortcutUpdater(sheetShortcuts, context, shortcutManager, sheets, generation, subscribed, darkMode, maxCount, groupIds));
                return;
            }
            // Every task id not listed above ends up here, and the payload must then be an
            // ItemKey. Type 0 belongs to the shortcuts activity, 1 to the tablet main screen opening
            // a launcher shortcut, and any other type to the shortcuts fragment.
            default: {
                ItemKey itemKey = (ItemKey) this.payload;
                ArrayList items = (ArrayList) this.argument;
                switch (itemKey.kind) {
                    case 0: {
                        wm_SheetShortcutsActivity sheetShortcutsActivity = (wm_SheetShortcutsActivity) itemKey.payload;
                        // A result whose id no longer matches the activity's requestId came from
                        // an older request and is dropped; so is any result after the activity
                        // starts finishing.
                        if (itemKey.id == sheetShortcutsActivity.requestId && !sheetShortcutsActivity.isFinishing() && !sheetShortcutsActivity.isDestroyed()) {
                            ShortcutsAdapter shortcutsAdapter = sheetShortcutsActivity.adapter;
                            ArrayList adapterItems = shortcutsAdapter.items;
                            adapterItems.clear();
                            adapterItems.addAll(items);
                            shortcutsAdapter.notifyDataSetChanged();
                            // Visibility 0 shows the empty view when there are no items and 8
                            // hides it otherwise.
                            sheetShortcutsActivity.emptyView.setVisibility(sheetShortcutsActivity.adapter.items.size() == 0 ? 0 : 8);
                            return;
                        }
                        return;
                    }
                    case 1: {
                        // The sheet of a launcher shortcut (0 or 1 row), for the request id the
                        // tablet screen gave it; an older request is dropped.
                        wm_Tablet_MainActivity tabletActivity = (wm_Tablet_MainActivity) itemKey.payload;
                        if (itemKey.id != tabletActivity.requestCounter || tabletActivity.isFinishing() || tabletActivity.isDestroyed()) {
                            return;
                        }
                        SheetItem item = items.isEmpty() ? null : (SheetItem) items.get(0);
                        // Any failing flag cancels the pending open and refreshes launcher
                        // shortcuts. A found, resolved item with its parent present fails only
                        // because protectedAncestor is true, so it gets the locked message; every
                        // other case, including no row, gets the deleted message.
                        if (item == null || !item.found || item.missingParent || !item.resolved || item.protectedAncestor) {
                            tabletActivity.pendingSheetGuid = null;
                            SheetShortcuts.getInstance().refreshShortcuts(tabletActivity);
                            AlertDialog.Builder builder = new AlertDialog.Builder(tabletActivity, R.style.alert_dialog_theme);
                            builder.setMessage(tabletActivity.getString(item != null && item.found && !item.missingParent && item.resolved
                                    ? R.string.sheet_shortcut_locked_alert : R.string.sheet_shortcut_deleted_alert));
                            builder.setPositiveButton(tabletActivity.getString(R.string.ok), null);
                            tabletActivity.showDialog(builder.create());
                            return;
                        }
                        // Opened by applyPendingSheets once the group list is ready.
                        tabletActivity.pendingSheetItem = item;
                        tabletActivity.applyPendingSheets();
                        return;
                    }
                    default: {
                        ShortcutsSheetFragment shortcutsSheetFragment = (ShortcutsSheetFragment) itemKey.payload;
                        long token = itemKey.id;
                        // The token must equal the fragment's refreshCounter, so results from a
                        // superseded refresh, or arriving after the fragment is detached, are
                        // ignored.
                        if (shortcutsSheetFragment.isAdded() && token == shortcutsSheetFragment.refreshCounter) {
                            ShortcutAdapter shortcutAdapter = shortcutsSheetFragment.shortcutAdapter;
                            if (shortcutAdapter == null) {
                                return;
                            }
                            // The adapter's list is replaced in place and then notified, so the
                            // adapter keeps the same list instance.
                            ArrayList adapterItems = shortcutAdapter.items;
                            adapterItems.clear();
                            adapterItems.addAll(items);
                            shortcutAdapter.notifyDataSetChanged();
                            shortcutsSheetFragment.emptyView.setVisibility(shortcutsSheetFragment.shortcutAdapter.items.size() == 0 ? 0 : 8);
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }
}

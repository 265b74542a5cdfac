/*
 * Builds and sends the app's account, payment, file and sync requests, and holds static helpers
 * for parsing JSON, compressing and encrypting text, and checking update packages. Each request
 * method builds an HttpRequest from a path, a token, parameters and a response handler, then sends
 * it with requestV1, requestV2 or execute against a fixed base address. Many account calls check
 * UserAccount's login state first and, when logged out, report failure straight to the listener
 * without sending a request. The int type set at construction picks the instance behaviour: 16 to
 * 20 bind the Checkable methods to one DisplaySettings flag each, with any other value falling to
 * the export-empty-line flag, and 24 sends log output to standard out. Static helpers turn JSON
 * objects into maps and lists of string maps, gzip or AES-zip text into Base64, map
 * java.util.logging levels to Android log priorities, and match a downloaded APK against the
 * running package.
 */
package app.api;

import app.apiclient.StringUtils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import app.settings.adapters.Checkable;
import app.ui2.CheckableItem;
import app.ui.PreferenceUpdateTask;

import co.renbevio.android.wm_Application;

import app.sync.ActivityArgs;
import app.sync.ActivityTracker;
import app.sync.Database;
import app.sync.DisplayUtils;
import app.sync.DisplaySettings;
import app.sync.EditorController;
import app.sync.ExecutorUtil;
import app.sync.HttpRequest;
import app.sync.ItemListener;
import app.sync.ListCallback;
import app.sync.ListResponseHandler;
import app.sync.LoginCallback;
import app.sync.MapListener;
import app.sync.MapResponseHandler;
import app.sync.ResponseCallback;
import app.sync.ResponseDispatcher;
import app.sync.ResponseHandler;
import app.sync.ResultCallback;
import app.sync.ResultListener;
import app.sync.SheetTask;
import app.sync.StateListener;
import app.sync.UploadRunnable;
import app.sync.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;


import org.json.JSONArray;
import org.json.JSONObject;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import net.lingala.zip4j.model.Zip4jConfig;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public final class ApiClient implements Checkable, CheckableItem {
    public static ApiClient legacyInstance;
    public static long lastUpdate;
    public static ApiClient secondaryInstance;
    /**
     * Fixed at construction and read by log, logWithThrowable, setChecked and isChecked;
     * getInstance uses 22 and the boolean constructor uses 23.
     */
    public final int type;

    public ApiClient(int type) {
        this.type = type;
    }

    /**
     * Keeps only the keys whose value is a JSONArray and drops other values silently. For example
     * {"a":[{"x":1}],"b":"s"} gives {a=[{x=1}]}, with 1 as a string. If any array holds a
     * non-object element, the whole result is null, not a partial map.
     */
    public static HashMap parseArrayMap(JSONObject json) {
        HashMap map = new HashMap();
        Iterator it = json.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                ArrayList list = parseObjectArray(array);
                if (list == null) {
                    return null;
                }
                map.put(key, list);
            }
        }
        return map;
    }

    /**
     * An empty or null token means there is no session to end, so success is reported at once. The
     * other account calls report failure in that case.
     */
    public static void logout(final String str, final ResultCallback resultCallback) {
        if (TextUtils.isEmpty(str)) {
            resultCallback.onResult(true);
        } else {
            new HttpRequest("user/logout", str, null, new ResponseHandler(resultCallback)).requestV1();
        }
    }

    /**
     * Thresholds follow the java.util.logging level values. SEVERE (1000) maps to 6 (ERROR),
     * WARNING (900) to 5 (WARN), INFO (800) to 4, CONFIG (700) and FINE (500) to 3 (DEBUG), and
     * FINER (400) or lower to 2 (VERBOSE).
     */
    public static int toAndroidLogPriority(Level level) {
        int intValue = level.intValue();
        if (intValue < 800) {
            return intValue < 500 ? 2 : 3;
        }
        if (intValue < 900) {
            return 4;
        }
        return intValue < 1000 ? 5 : 6;
    }

    /**
     * Built on the first call with type 22 and cached in legacyInstance, so later calls return the
     * same object.
     */
    public static ApiClient getInstance() {
        if (legacyInstance == null) {
            legacyInstance = new ApiClient(22);
        }
        return legacyInstance;
    }

    /**
     * Null text gives null, and a null secret is hashed as an empty string. The text is stored as
     * one AES-encrypted, fast-compressed entry named "content". Any failure logs only the text
     * length and returns null.
     */
    public static String zipEncrypt(String str, String str2) {
        if (str == null) {
            return null;
        }
        if (str2 == null) {
            str2 = "";
        }
        // The archive password is md5(md5(secret)) followed by md5(secret)
        String md5 = DisplayUtils.md5(str2);
        String md52 = DisplayUtils.md5(md5);
        str2 = new StringBuilder(String.valueOf(md52)).append(md5).toString();
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            try (ZipOutputStream encryptedZipStream = new ZipOutputStream(byteArrayOutputStream, str2.toCharArray(), new Zip4jConfig(null, 4096, true), new ZipModel())) {
                ZipParameters zipParameters = new ZipParameters();
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                zipParameters.setCompressionLevel(CompressionLevel.FAST);
                zipParameters.setFileNameInZip("content");
                encryptedZipStream.putNextEntry(zipParameters);
                encryptedZipStream.write(str.getBytes(StandardCharsets.UTF_8));
                encryptedZipStream.closeEntry();
            }
            // The inner try must end first: closing the zip stream writes the archive's trailing
            // directory, and reading the bytes earlier would give an incomplete archive. Flag 2 is
            // Base64.NO_WRAP, so the result has no line breaks.
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
        } catch (Exception e) {
            Log.e("wm_APICaller", "Failed to encrypt compressed text (length: " + str.length() + ")", e);
            return null;
        }
    }

    /**
     * Accepts only a non-empty regular file whose package name equals the running app's and whose
     * long version code equals expectedVersionCode exactly. For example, expected 120 against an
     * archive built as 121 is rejected with a warning. Any exception while reading the archive
     * also gives false.
     */
    public static boolean isValidUpdateApk(Activity activity, File file, long expectedVersionCode) {
        if (file.isFile() && file.length() > 0L) {
            try {
                PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(
                        file.getAbsolutePath(), PackageManager.GET_META_DATA);
                boolean valid = info != null
                        && activity.getPackageName().equals(info.packageName)
                        && PackageInfoCompat.getLongVersionCode(info) == expectedVersionCode;
                if (!valid) {
                    Log.w("AppUpdate", "Rejected downloaded update APK " + file.getName());
                }
                return valid;
            } catch (Exception e) {
                Log.w("AppUpdate", "Unable to validate downloaded update APK", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Only -401 while a user is logged in schedules PreferenceUpdateTask(4) on the "main"
     * executor; other codes do nothing.
     */
    public static void handleAuthError(int code) {
        if (code == -401 && UserAccount.getInstance().isLoggedIn()) {
            ExecutorUtil.runOn("main", new PreferenceUpdateTask(4));
        }
    }

    public static void checkAuthFailure(int code, String token) {
        // A null token is compared as "". A failure reported for a token other than the account's
        // current one is ignored, so a -401 from a request made with an earlier session does not
        // act on the current one.
        if (((token == null) ? "" : token).equals(UserAccount.getInstance().getToken())) {
            handleAuthError(code);
        }
    }

    public static void fetchUserInfo(ItemListener itemListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            // Logged out: the listener gets success false, with every other field null, zero or
            // false.
            itemListener.onSyncResult(false, null, null, 0, false, null, null, null, null, 0, 0, 0, 0, 0, null, false, null);
        } else {
            new HttpRequest("user/info", UserAccount.getInstance().getToken(), null, new ResponseDispatcher(4, itemListener)).requestV1();
        }
    }

    /**
     * Reverses gzip: null gives null and "" gives "".
     */
    public static String gunzip(String str) {
        if (str == null) {
            return null;
        }
        if (str.isEmpty()) {
            return "";
        }
        // Spaces are turned back into '+', the Base64 character that form decoding turns into a
        // space; without this the decode would fail on such input.
        if (str.contains(" ")) {
            str = str.replace(" ", "+");
        }
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(str, 2));
             GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Inflates 4096 bytes at a time until read returns -1, then decodes the whole result
            // as UTF-8. A malformed input logs only the encoded length and returns null.
            byte[] buffer = new byte[4096];
            while (true) {
                int read = gZIPInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            return byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.e("wm_APICaller", "Failed to gunzip text (encoded length: " + str.length() + ")", e);
            return null;
        }
    }

    public static String gzip(String str) {
        if (TextUtils.isEmpty(str)) {
            // Null and "" come back unchanged, not as Base64 of an empty gzip stream.
            return str;
        }
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
            gZIPOutputStream.write(str.getBytes(StandardCharsets.UTF_8));
            // finish writes the gzip trailer before the bytes are read out; without it gunzip
            // would reject the data.
            gZIPOutputStream.finish();
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
        } catch (Exception e) {
            Log.e("wm_APICaller", "Failed to gzip text (length: " + str.length() + ")", e);
            return null;
        }
    }

    /**
     * Null input gives null and an empty array gives an empty list. Every element must be a JSON
     * object: a single string or number element logs its index and makes the whole result null.
     */
    public static ArrayList parseObjectArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            HashMap map = new HashMap();
            JSONObject optJSONObject = jsonArray.optJSONObject(i);
            if (optJSONObject == null) {
                Log.e("wm_APICaller", "Rejected malformed object array at index " + i);
                return null;
            }
            Iterator it = optJSONObject.keys();
            while (it.hasNext()) {
                String str = (String) it.next();
                String optString = optJSONObject.optString(str);
                // Every value is stored as a string, and values HttpRequest treats as null become
                // "", so callers never see null entries.
                map.put(str, HttpRequest.isNullString(optString) ? "" : optString);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Unlike parseArrayMap, every key is kept: nested objects or arrays are stored as their JSON
     * text, and null-like values are stored as "".
     */
    public static HashMap parseStringMap(JSONObject json) {
        HashMap map = new HashMap();
        Iterator it = json.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = json.optString(key);
            map.put(key, HttpRequest.isNullString(value) ? "" : value);
        }
        return map;
    }

    public void log(final Level level, final String message) {
        // Type 24 prints to standard out, even for Level.OFF. Every other type skips OFF and
        // writes to the Android log under "EventBus" with the mapped priority.
        switch (type){
            case 24:
                System.out.println("[" + level + "] " + message);
                return;
            default:
        }
        if (level == Level.OFF) return;
        Log.println(ApiClient.toAndroidLogPriority(level), "EventBus", message);
    }

    public void logWithThrowable(final Level level, final String string, final Throwable throwable) {
        // Same routing as log, with the throwable's stack trace appended after a newline.
        switch (type){
            case 24:
                System.out.println("[" + level + "] " + string);
                throwable.printStackTrace(System.out);
                return;
            default:
        }
        if (level == Level.OFF) return;
        Log.println(ApiClient.toAndroidLogPriority(level), "EventBus",
                StringUtils.builderOf(string, "\n").append(Log.getStackTraceString(throwable)).toString());
    }

    public void postRequest(String url, String param, HashMap extra, String token, ResponseCallback callback) {
        // A missing token is reported as -401 without a request; this is the code handleAuthError
        // acts on. Otherwise the extra map and the flag true go into the request, and the response
        // handler is given this client, the token and the callback.
        if (TextUtils.isEmpty(token)) {
            callback.onResponse(false, -401, null);
        } else {
            new HttpRequest(url, token, param, extra, true, new androidx.navigation.ui.d(this, token, callback, 13)).requestV1();
        }
    }

    public void sendRelieveMail(ResultCallback callback) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            callback.onResult(false);
        } else {
            new HttpRequest("relieve/mail", UserAccount.getInstance().getToken(), null, new ResponseHandler(this, callback, 2)).requestV1();
        }
    }

    /**
     * Logged out: reports state 0 with false.
     */
    public void setDirPassword(String pin, StateListener stateListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            stateListener.onStateChanged(0, false);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("dir_password", pin);
        // The old password's stored MD5 is sent only when one exists, so the first time a lock
        // password is set, only the new pin is sent.
        if (!TextUtils.isEmpty(UserAccount.getInstance().getLockPasswordMd5())) {
            params.put("old_dir_password_md5", UserAccount.getInstance().getLockPasswordMd5());
        }
        new HttpRequest("user/set", UserAccount.getInstance().getToken(), params, new ListResponseHandler(this, stateListener, 1)).requestV1();
    }

    /**
     * Fetches the folder lock password ("dir_password" of user/info) into UserAccount, then reports
     * whether the fetch succeeded.
     */
    public void syncLockPassword(ResultCallback callback) {
        fetchUserInfo((success, name, avatar, sex, isVip, unionId, appleId, userId, email, loginType, size, useSize,
                       memberSize, exportCount, dirPassword, isAiTip, mobile) -> {
            if (success) {
                // The lock password is stored only on success, so a failed fetch keeps the
                // previously stored value.
                UserAccount.getInstance().setLockPassword(dirPassword);
            }
            callback.onResult(success);
        });
    }

    public void fetchTipsCode(ResultCallback callback) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            callback.onResult(false);
        } else {
            new HttpRequest("activity/tips/code", UserAccount.getInstance().getToken(), null, new ResponseHandler(this, callback, 0)).requestV1();
        }
    }

    /**
     * Only non-null fields are sent. The avatar goes as raw bytes with a companion
     * "content_type#avatar" key naming its type; with both null, an empty update is still sent.
     */
    public void updateUser(String name, byte[] avatar, MapListener mapListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            mapListener.onLoaded(false, null);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        if (name != null) {
            params.put("name", name);
        }
        if (avatar != null) {
            params.put("avatar", avatar);
            params.put("content_type#avatar", "image/jpeg");
        }
        new HttpRequest("user/update", UserAccount.getInstance().getToken(), params, new MapResponseHandler(this, mapListener, 3)).requestV1();
    }

    @Override
    public void setChecked(boolean isChecked) {
        // The default branch covers every type other than 16 to 20, including 22, 23 and 24, so
        // those instances toggle the export-empty-line flag.
        switch (type) {
            case 16:
                DisplaySettings.getInstance().setShowFav(isChecked);
                return;
            case 17:
                DisplaySettings.getInstance().setShowIntro(isChecked);
                return;
            case 18:
                DisplaySettings.getInstance().setShowCreationDate(isChecked);
                return;
            case 19:
                DisplaySettings.getInstance().setShowTags(isChecked);
                return;
            case 20:
                DisplaySettings.getInstance().setCompleteQuotes(isChecked);
                return;
            default:
                DisplaySettings.getInstance().setExportIgnoreEmptyLine(isChecked);
        }
    }

    public void downloadFile(String filePath, long size, String savePath, LoginCallback loginCallback) {
        // savePath takes the token's place in this request. When it is empty, the latched task
        // finishes at once with a failed EditorController result (false, sizes 0) instead of
        // hanging the waiting caller.
        if (TextUtils.isEmpty(savePath)) {
            loginCallback.task.runLatched(loginCallback.flag, loginCallback.latch, loginCallback.sequence, loginCallback.key, new EditorController((AtomicReference) loginCallback.resultRef, false, 0L, 0L));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("url", filePath);
        params.put("size", String.valueOf(size));
        // The size is sent as a decimal string next to the file URL, both on the "file" path.
        new HttpRequest("file", savePath, params, new androidx.navigation.ui.d(this, loginCallback, savePath, 20)).requestV1();
    }

    public void uploadFile(String filename, String contentType, long pos, long size, String filePath, LoginCallback loginCallback) {
        // An empty filePath finishes the latched task with an all-false UploadRunnable result, so
        // the waiter is released without a request.
        if (TextUtils.isEmpty(filePath)) {
            loginCallback.task.runLatched(loginCallback.flag, loginCallback.latch, loginCallback.sequence, loginCallback.key, new UploadRunnable((AtomicReference) loginCallback.resultRef, false, false, false, false, false));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("name", filename);
        params.put("content", contentType);
        params.put("position", String.valueOf(pos));
        params.put("size", String.valueOf(size));
        // The metadata becomes one JSON object, for example pos 1048576 and size 524288 give
        // "position":"1048576","size":"524288", and it is sent as the raw request body through the
        // "raw#" key.
        String content = new JSONObject(params).toString();
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("raw#", content);
        // Sent with an empty path to the fixed upload host rather than through requestV1, with
        // filePath in the token position.
        new HttpRequest("", filePath, postParams, new androidx.navigation.ui.d(this, loginCallback, filePath, 22)).execute("https://upload.app.example/file", null);
    }

    public void payAlipay(String str, MapListener resultListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            resultListener.onLoaded(false, null);
        } else {
            // This payment path is sent with requestV2, while payApp and the other calls here use
            // requestV1.
            new HttpRequest("alipay/app/" + DisplayUtils.encodeComponent(str), UserAccount.getInstance().getToken(), null, new MapResponseHandler(this, resultListener, 0)).requestV2();
        }
    }

    public void payApp(String str, MapListener resultListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            resultListener.onLoaded(false, null);
        } else {
            new HttpRequest("pay/app/" + DisplayUtils.encodeComponent(str), UserAccount.getInstance().getToken(), null, new MapResponseHandler(this, resultListener, 2)).requestV1();
        }
    }

    /**
     * Needs no login: the request carries no token, and the response goes to ListResponseHandler
     * variant 0.
     */
    public void verifyMail(String str, String str2, StateListener stateListener) {
        HashMap hashMap = new HashMap();
        hashMap.put("email", str);
        hashMap.put("code", str2);
        new HttpRequest("mail/verification", null, hashMap, new ListResponseHandler(this, stateListener, 0)).requestV1();
    }

    public void cancelAccount(ResultCallback resultCallback) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            resultCallback.onResult(false);
        } else {
            new HttpRequest("user/cancellation", UserAccount.getInstance().getToken(), null, new ResponseHandler(this, resultCallback, 1)).requestV1();
        }
    }

    public void deleteFile(String url, String savePath, ResultCallback callback) {
        // Uses the same "file" path as downloadFile, with both delete flags set to "1". As there,
        // an empty savePath fails at once.
        if (TextUtils.isEmpty(savePath)) {
            callback.onResult(false);
        } else {
            HashMap map = new HashMap();
            map.put("url", url);
            map.put("is_delete", "1");
            map.put("is_delete2", "1");
            new HttpRequest("file", savePath, map, new androidx.navigation.ui.d(this, callback, savePath, 19)).requestV1();
        }
    }

    /**
     * The boolean is sent as "1" to bind and "0" to unbind, without a token.
     */
    public void bindMail(String str, boolean mail, StateListener stateListener) {
        HashMap hashMap = new HashMap();
        hashMap.put("email", str);
        hashMap.put("is_bind", mail ? "1" : "0");
        new HttpRequest("mail", null, hashMap, new ListResponseHandler(this, stateListener, 2)).requestV1();
    }

    public void extendActivation(ListCallback resultListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            // Logged out: both lists are null and the flag is false.
            resultListener.onListResult(null, null, false);
        } else {
            new HttpRequest("activity/extend/code", UserAccount.getInstance().getToken(), null, new ResponseDispatcher(this, resultListener, 10)).requestV1();
        }
    }

    public void queryPayment(String guid, MapListener listener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            listener.onLoaded(false, null);
        } else {
            new HttpRequest(StringUtils.prefixed("pay/", guid), UserAccount.getInstance().getToken(), null, new MapResponseHandler(this, listener, 1)).requestV1();
        }
    }

    public void queryOrder(String orderId, MapListener orderListener) {
        if (!UserAccount.getInstance().isLoggedIn()) {
            orderListener.onLoaded(false, null);
        } else {
            // Unlike queryPayment, this passes one more fixed string argument to HttpRequest
            // before the handler.
            new HttpRequest(StringUtils.prefixed("order/", orderId), UserAccount.getInstance().getToken(), null, "com.example.app.payment", new MapResponseHandler(this, orderListener, 4)).requestV1();
        }
    }

    public void batchUpdateDirectory(ArrayList<HashMap<String, Object>> entries, String token, ResultListener listener) {
        if (TextUtils.isEmpty(token)) {
            listener.onResult(false, false, null);
            return;
        }
        // Finds the highest usn among the entries to send with the batch. Missing or non-numeric
        // values count as 0 and the start is 0, so usns "5", "12" and "x" give 12, while an empty
        // or all-negative list gives "0".
        int maxUsn = 0;
        for (HashMap<String, Object> entry : entries) {
            String usnStr = (String) entry.get("usn");
            int parsedUsn = 0;
            try {
                parsedUsn = Integer.parseInt(usnStr);
            } catch (Exception ignored) {}
            if (parsedUsn > maxUsn) {
                maxUsn = parsedUsn;
            }
        }

        // All entries are sent as one JSON array string under "data"; an empty list sends "[]".
        String json = new JSONArray(entries).toString();
        HashMap<String, Object> params = new HashMap<>();
        params.put("data", json);
        params.put("usn", String.valueOf(maxUsn));
        new HttpRequest("directory/batch", token, params, null, new androidx.navigation.ui.d(this, listener, token, 16)).requestV1();
    }

    public void downloadArticle(String guid, boolean isLoggedIn, String token, String savePath, MapListener listener) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(savePath)) {
            listener.onLoaded(false, null);
            return;
        }
        // A logged-in caller always uses version 1. Otherwise the sheet's stored get_api_ver is
        // read under the database lock; no row or an unparsable value leaves 0.
        int apiVersion = 0;
        if (isLoggedIn) {
            apiVersion = 1;
        } else {
            Database db = Database.open();
            db.lock.acquire();
            ArrayList results = db.query("SELECT get_api_ver FROM sheets where guid = ?", new String[]{guid});
            db.lock.release();
            if (!results.isEmpty()) {
                String verStr = (String) ((ArrayList) results.get(0)).get(0);
                try {
                    apiVersion = Integer.parseInt(verStr);
                } catch (Exception ignored) {}
            }
        }

        String requestPath;
        String requestParams;
        // Version 2 fetches a static file named token-guid.json (token "t" and guid "g" give
        // "t-g.json") from the storage base, with no token in the request. Every other version
        // asks "article/" plus the guid, with savePath as the token.
        if (apiVersion == 2) {
            requestPath = token + "-" + guid + ".json";
            requestParams = null;
        } else {
            requestPath = StringUtils.prefixed("article/", guid);
            requestParams = savePath;
        }

        // SheetTask gets the chosen version, token and guid along with savePath, so it can handle
        // the response for whichever route was taken.
        HttpRequest request = new HttpRequest(requestPath, requestParams, null, null, new SheetTask(this, listener, savePath, apiVersion, token, guid));
        if (apiVersion == 2) {
            request.execute("https://storage.app.example/data_v2/", null);
        } else {
            request.requestV1();
        }
    }

    /**
     * Looks for the current activity in the application first, then in ActivityTracker, which is
     * created and registered for lifecycle callbacks on first use. An update check of type 6 with
     * ActivityArgs carrying enabled is scheduled only when an activity is found; otherwise the
     * constructor does nothing else.
     */
    public ApiClient(final boolean enabled) {
        this.type = 23;
        Activity currentActivity = wm_Application.instance.currentActivity;
        if (currentActivity == null) {
            if (ActivityTracker.instance == null) {
                if (ActivityTracker.instance == null) {
                    wm_Application.instance.registerActivityLifecycleCallbacks(ActivityTracker.instance = new ActivityTracker());
                }
            }
            currentActivity = ActivityTracker.instance.currentActivity;
        }
        if (currentActivity != null) {
            UpdateConfig updateConfig = new UpdateConfig();
            updateConfig.activity = currentActivity;
            updateConfig.type = 6;
            updateConfig.url = "https://download.app.example/app/app_android.json";
            updateConfig.args = new ActivityArgs(currentActivity, enabled);
            ExecutorUtil.runOn(null, new androidx.constraintlayout.helper.widget.a_2(24, updateConfig));
        }
    }

    @Override
    public boolean isChecked() {
        // Reads the same DisplaySettings flag that setChecked writes for this type, with the same
        // default branch.
        switch (this.type) {
            case 16:
                return DisplaySettings.getInstance().showFav;
            case 17:
                return DisplaySettings.getInstance().showIntro;
            case 18:
                return DisplaySettings.getInstance().showCreationDate;
            case 19:
                return DisplaySettings.getInstance().showTags;
            case 20:
                return DisplaySettings.getInstance().completeQuotes;
            default:
                return DisplaySettings.getInstance().exportIgnoreEmptyLine;
        }
    }
}

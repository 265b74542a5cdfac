/*
 * Varies a BaseRequest by an integer mode fixed at construction: each override switches on mode
 * and either returns its own value or defers to the superclass. Modes 3 and 4 send raw log text to
 * log upload endpoints, with no api object and the description used as the body. Mode 1 fetches
 * SDK config and adds a device and link-token block to the payload. Mode 2 marks the body as a
 * local H5 payment and sends only a CBC header, and mode 6 adds caller package fields to the body.
 */
package app.pay.request;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.renbevio.sheet.AnalyticsLogger;
import apps.AppEntry;
import client.HttpClient;
import config.LocalConfig;
import config.LocalConfigHolder;
import crypto.SecureRandomHolder;
import device.DeviceInfo;
import http.PaymentService;
import presenter.FormatPresenter;
import registry.AppRegistry;
import report.ReportSession;
import response.RpcResponse;
import rpc.BaseRequest;
import state.ActivityState;
import store.FileStore;
import util.PackageUtils;

public final class PaymentRequestProvider extends BaseRequest {

    /** Strategy index determining which payment protocol / endpoint variant to use. */
    public final int mode;

    /**
     * Constructs a PaymentRequestProvider with the specified strategy mode.
     *
     * @param mode the protocol strategy index
     */
    public PaymentRequestProvider(int mode) {
        this.mode = mode;
    }

    // ── Overrides ────────────────────────────────────────────────────────────

    @Override
    public String getApiVersion() {
        // Only mode 1 pins its own version; every other mode takes the superclass value.
        switch (mode) {
            case 1:
                return "5.0.0";
            default:
                return super.getApiVersion();
        }
    }

    @Override
    public RpcResponse send(ActivityState state, Context context, String description) throws IOException, JSONException {
        switch (mode) {
            case 3:
                // Mode 3 posts the description to the SDK log URL through the inherited post, with
                // a null first argument and the final flag true.
                return post(null, context, description, "https://mcgw.alipay.com/sdklog.do", true);
            case 4:
                {
                    DebugLog.log("mspl", "mdap post");
                    // Mode 4 bypasses post. The UTF-8 text goes through AnalyticsLogger.compress
                    // and is sent by HttpClient with fixed log headers, among them a Gzip
                    // Content-Encoding.
                    byte[] data = AnalyticsLogger.compress(description.getBytes(Charset.forName("UTF-8")));
                    ReportSession response;
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("utdId", FileStore.getInstance().getUtdId());
                    headers.put("logHeader", "RAW");
                    headers.put("bizCode", "alipaysdk");
                    headers.put("productId", "alipaysdk_android");
                    headers.put("Content-Encoding", "Gzip");
                    headers.put("productVersion", "15.8.42");
                    response = HttpClient.execute(context, new PaymentService("https://loggw-exsdk.alipay.com/loggw/logUpload.do", headers, data));
                    DebugLog.log("mspl", "mdap got " + response);
                    // A missing response throws. A body that cannot be read or decoded is logged
                    // instead, and the method returns null.
                    if (response == null) {
                        throw new RuntimeException("Response is null");
                    }
                    byte[] body = null;
                    String result = "";
                    // The gzip check is made on the response, so only a gzip-marked body goes
                    // through AnalyticsLogger.decompress before UTF-8 decoding.
                    boolean gzip = BaseRequest.isGzipResponse(response);
                    try {
                        body = (byte[]) response.body;
                        if (gzip) {
                            body = AnalyticsLogger.decompress(body);
                        }
                        result = new String(body, Charset.forName("UTF-8"));
                    } catch (Exception e) {
                        DebugLog.error(e);
                        return null;
                    }
                    // A successful read is wrapped with code 0 and an empty message around the
                    // decoded text.
                    return new RpcResponse(0, "", result);
                }
            default:
                return super.send(state, context, description);
        }
    }

    @Override
    public String buildPayload(ActivityState state, HashMap params, HashMap extra) throws JSONException {
        switch (mode) {
            case 1:
                int currentUserUid, residentPkgUid;
                String fingerPrint, fingerPrint2;
                // All of this sits in one try. ap_req reaches extra only if the JSON is fully
                // built, so an earlier failure leaves extra without it. A failure in the later
                // event logging still sends it.
                JSONObject json = new JSONObject();
                HashMap<String, String> toMerge = new HashMap<>();
                try {
                    FormatPresenter token = DeviceInfo.getToken();
                    // Without a state, the context falls back to the application context held by
                    // FileStore.
                    Context context = state != null ? state.context : null;
                    if (context == null) {
                        context = ((Context) FileStore.getInstance().context).getApplicationContext();
                    }
                    fingerPrint = PackageUtils.fingerprint(context, state);
                    fingerPrint2 = DeviceInfo.collectInfo(context, state);
                    String apQueryLog = "";
                    String apQuery;
                    if (token != null) {
                        byte[] tokenBytes = (byte[]) token.value;
                        SecureRandom random = SecureRandomHolder.RANDOM;
                        // Flag 3 is Base64.NO_PADDING | NO_WRAP, giving one unpadded line; with no
                        // token, ap_q is empty.
                        apQuery = Base64.encodeToString(tokenBytes, 3);
                    } else {
                        apQuery = "";
                    }
                    json.put("ap_q", apQuery);
                    json.put("ap_link_token", state != null ? state.linkToken : "");
                    try {
                        // If the uid lookup throws, u_pd reports -200 instead.
                        currentUserUid = android.os.Process.myUid();
                    } catch (Throwable ex) {
                        DebugLog.error(ex);
                        currentUserUid = -200;
                    }
                    json.put("u_pd", String.valueOf(currentUserUid));
                    String targetPackage = "com.eg.android.AlipayGphone";
                    // Uses the first registered app's package when AppRegistry has one; any
                    // failure keeps the default package name.
                    try {
                        targetPackage = ((AppEntry) AppRegistry.apps.get(0)).packageName;
                    } catch (Throwable ignored) {
                    }
                    residentPkgUid = PackageUtils.getUid(targetPackage);
                    json.put("u_lk", String.valueOf(residentPkgUid));
                    // A null state sends "_" as u_pi, just as it sends an empty link token above.
                    json.put("u_pi", String.valueOf(state != null ? state.payId : "_"));
                    json.put("u_fu", fingerPrint);
                    json.put("u_oi", fingerPrint2);
                    toMerge.put("ap_req", json.toString());
                    if (token != null) {
                        byte[] tokenBytes = (byte[]) token.value;
                        SecureRandom random = SecureRandomHolder.RANDOM;
                        apQueryLog = Base64.encodeToString(tokenBytes, 3);
                    }
                    // Logs the same token encoding joined to the first fingerprint with '|'.
                    AnalyticsLogger.putEvent(
                            state,
                            "biz",
                            "ap_q",
                            apQueryLog + "|" + fingerPrint);
                } catch (Exception e) {
                    AnalyticsLogger.putError(state, "biz", "APMEx1", e);
                }
                // Mutates the caller's extra map in place before the superclass builds the
                // payload.
                extra.putAll(toMerge);
                DebugLog.log("mspl", "cf " + extra);
                return super.buildPayload(state, params, extra);
            default:
                return super.buildPayload(state, params, extra);
        }
    }

    @Override
    public String buildRequest(ActivityState state) throws JSONException {
        switch (mode) {
            case 2:
                // Mode 2 builds the payload from empty params and extra maps instead of the
                // superclass request.
                return buildPayload(state, new HashMap<>(), new HashMap<>());
            case 3:
                HashMap<String, String> params = new HashMap<>();
                // Mode 3 names the log API in params and adds log_v to extra. Both maps go to
                // buildPayload, which in this mode is the superclass version.
                params.put("api_name", "/sdk/log");
                params.put("api_version", "1.0.0");
                HashMap<String, String> extra = new HashMap<>();
                extra.put("log_v", "1.0");
                return buildPayload(state, params, extra);
            default:
                return super.buildRequest(state);
        }
    }

    @Override
    public final JSONObject getApi() throws JSONException {
        switch (mode) {
            case 5:
                return BaseRequest.api("cashier", "main");
            case 0:
                return BaseRequest.api("cashier", "main");
            case 1:
                return BaseRequest.api("sdkConfig", "obtain");
            case 2:
                return BaseRequest.api("cashier", "main");
            case 3:
                // Log modes 3 and 4 have no api object; mode 6 and unlisted modes fall through to
                // sdkPreheat.
                return null;
            case 4:
                return null;
            default:
                return BaseRequest.api("cashier", "sdkPreheat");
        }
    }

    @Override
    public String buildBody(ActivityState state, String description, JSONObject data) {
        switch (mode) {
            case 6:
                // Mode 6 reparses the superclass body, and the result is assigned only at the end.
                // Any failure inside the try, such as a null state.context, returns the superclass
                // body unchanged.
                description = super.buildBody(state, description, data);
                try {
                    JSONObject json = new JSONObject(description);
                    json.put("trdfrom", "0");
                    json.put("sourceBundleId", state.context.getPackageName());
                    JSONObject json2 = new JSONObject();
                    json2.put("invokeFromAppName", state.context.getPackageName());
                    json.put("env", json2);
                    description = json.toString();
                } catch (Throwable e) {
                    AnalyticsLogger.putError(state, "biz", "buildBody", e);
                    DebugLog.error(e);
                }
                return description;
            case 2:
                description = super.buildBody(state, description, data);
                try {
                    // Mode 2 adds the local config version and H5 route flags. The version is also
                    // logged as an event before the body is parsed, so it is logged even if
                    // parsing fails.
                    LocalConfig config = LocalConfigHolder.config;
                    DebugLog.log("LocalWebPayManager", "getLocalConfigVersion=" + config.version);
                    String localConfigVersion = config.version;
                    AnalyticsLogger.putEvent(state, "biz", "localConfigVersion", localConfigVersion);
                    JSONObject json = new JSONObject(description);
                    json.put("h5_local", "true");
                    json.put("h5_local_version", localConfigVersion);
                    json.put("route_pay_from", "h5");
                    json.put("init_from", "SDKLite");
                    json.put("cc", "y");
                    description = json.toString();
                } catch (Throwable e) {
                    AnalyticsLogger.putError(state, "biz", "buildBody", e);
                    DebugLog.error(e);
                }
                return description;
            case 3:
            case 4:
                // The log modes use the description as the body without wrapping it.
                return description;
            default:
                return super.buildBody(state, description, data);
        }
    }

    @Override
    public HashMap<String, String> buildHeaders(boolean encrypted, String traceId) {
        switch (mode) {
            case 3:
                HashMap<String, String> map = new HashMap<>();
                // The encrypted argument is sent as the msp-gzip flag, as the string true or
                // false.
                map.put("msp-gzip", String.valueOf(encrypted));
                map.put("content-type", "application/octet-stream");
                map.put("des-mode", "CBC");
                return map;
            case 4:
                // Mode 4 adds no headers.
                return new HashMap<>();
            case 2:
                HashMap<String, String> map2 = new HashMap<>();
                map2.put("des-mode", "CBC");
                return map2; // forces cbc mode
            default:
                return super.buildHeaders(encrypted, traceId);
        }
    }
}

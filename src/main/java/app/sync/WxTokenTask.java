/*
 * Drives a WeChat login manager's access token and SDK ticket requests as a chain of tasks. Kind 1
 * starts authorization with a cached ticket that has not expired, or queues kind 6. Kind 3 fetches
 * an access token and then hands over to kind 1, while kind 6 fetches the ticket and starts
 * authorization. Once the status code is read, both request kinds queue an end notice on the main
 * executor, and they report failure through notifyAuthStart(false). Kinds 2 and 4 end the auth
 * with true, and 5, 7 and all other kinds end it with false.
 */
package app.sync;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import co.renbevio.android.activities.wm_LoginActivity;

/**
 * Runs one step of the WeChat access token and SDK ticket requests; kind selects the step.
 */
public final class WxTokenTask implements Runnable {
    public final int kind;
    public final WeChatLoginManager owner;

    public WxTokenTask(WeChatLoginManager owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                wm_LoginActivity activity = (wm_LoginActivity) owner.weakListener.get();
                activity.getClass();
                break;
            }
            case 1: {
                // Reuses a ticket that has not expired yet, otherwise requests a new one
                WeChatLoginManager manager = owner;
                // Expiry is compared in milliseconds, so a ticket expiring at exactly this moment
                // counts as expired.
                if (!TextUtils.isEmpty(manager.sdkTicket) && manager.ticketExpireTime - new Date().getTime() > 0L) {
                    manager.startWeChatAuth();
                } else {
                    ExecutorUtil.execute2(null, new WxTokenTask(manager, 6));
                }
                break;
            }
            case 2: {
                owner.notifyAuthEnd(true);
                break;
            }
            case 3: {
                // Requests the access token
                WeChatLoginManager manager = owner;
                try {
                    URL url = new URL("https://api.weixin.qq.com/cgi-bin/token?grant_type=client_credential&appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(10000);
                    connection.setUseCaches(false);
                    int statusCode = connection.getResponseCode();
                    // Kind 5 is queued as soon as the status is known, before and regardless of
                    // parsing the body.
                    ExecutorUtil.execute2("main", new WxTokenTask(manager, 5));
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        String jsonText = HttpRequest.readStream(connection.getInputStream());
                        if (jsonText != null) {
                            JSONObject json = new JSONObject(jsonText);
                            manager.accessToken = json.optString("access_token");
                            // A token that isNullString flags is stored as an empty string.
                            if (HttpRequest.isNullString(manager.accessToken)) {
                                manager.accessToken = "";
                            }
                            long now = new Date().getTime();
                            // Example: expires_in 7200 read at time T gives T plus 7200000
                            // milliseconds, while a missing field gives just T.
                            manager.tokenExpireTime = json.optLong("expires_in") * 1000L + now;
                            // Hands over to kind 1, which uses the cached ticket or requests a new
                            // one.
                            ExecutorUtil.runOnMain(new WxTokenTask(manager, 1));
                            return;
                        }
                    }
                    // A non-200 status or an unreadable body falls through to this failure report,
                    // and any exception ends in the same report.
                    manager.notifyAuthStart(false);
                } catch (Exception e) {
                    manager.notifyAuthStart(false);
                }
                break;
            }
            case 4: {
                owner.notifyAuthEnd(true);
                break;
            }
            case 5: {
                owner.notifyAuthEnd(false);
                break;
            }
            case 6: {
                // Requests the SDK ticket with the access token
                WeChatLoginManager manager = owner;
                try {
                    // The access token stored by kind 3 is placed into the query, and an empty
                    // token is sent as it is.
                    URL url = new URL("https://api.weixin.qq.com/cgi-bin/ticket/getticket?access_token=" + manager.accessToken + "&type=2");
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(10000);
                    connection.setUseCaches(false);
                    int statusCode = connection.getResponseCode();
                    ExecutorUtil.execute2("main", new WxTokenTask(manager, 7));
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        String jsonText = HttpRequest.readStream(connection.getInputStream());
                        if (jsonText != null) {
                            JSONObject json = new JSONObject(jsonText);
                            manager.sdkTicket = json.optString("ticket");
                            long now = new Date().getTime();
                            // Ticket expiry is stored like the token's, as milliseconds since the
                            // epoch plus expires_in seconds.
                            manager.ticketExpireTime = json.optLong("expires_in") * 1000L + now;
                            manager.startWeChatAuth();
                            return;
                        }
                    }
                    manager.notifyAuthStart(false);
                } catch (Exception e) {
                    manager.notifyAuthStart(false);
                }
                break;
            }
            default: {
                owner.notifyAuthEnd(false);
                break;
            }
        }
    }
}

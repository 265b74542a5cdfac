/*
 * Drives WeChat login through the OpenSDK, either by sending an auth request to the app or by QR
 * code auth on another device. Both paths end in requestLoginWithCode, which posts the code to the
 * server's login/weixin/ endpoint. onResp handles the SDK's SendAuth result and then finishes the
 * entry activity held by entryHolder. Listener notifications go through the weak listener
 * inherited from AuthNotifierBase.
 */
package app.sync;

import android.text.TextUtils;

import app.api.ApiClient;
import app.apiclient.StringUtils;

import co.renbevio.android.wm_Application;
import co.renbevio.android.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.Reference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class WeChatLoginManager extends AuthNotifierBase implements IWXAPIEventHandler
{
    public final IWXAPI api;
    
    /**
     * Points at the most recently constructed manager; each constructor call replaces it.
     */
    public static WeChatLoginManager instance;
    
    /**
     * Milliseconds since the epoch; the initial 0 makes checkAccessToken treat the token as
     * expired until it is set.
     */
    public long tokenExpireTime = 0L;
    public long ticketExpireTime = 0L;
    public String accessToken;
    public String sdkTicket;


    /**
     * Its target is cast to WXEntryActivity and finished after every SDK response.
     */
    public ResponseDispatcher entryHolder;
    
    
    public WeChatLoginManager()
    {
        instance = this;
        api = WXAPIFactory.createWXAPI(wm_Application.instance, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    public final void checkAccessToken()
    {
        // A valid token needs both a non-empty value and an expiry still in the future; otherwise
        // kinds 2 and 3 run, the second off the main thread.
        if (!TextUtils.isEmpty(accessToken) && (tokenExpireTime - (new Date()).getTime()) > 0L) {
            ExecutorUtil.runOnMain(new WxTokenTask(this, 1));
            return;
        }
        ExecutorUtil.runOnMain(new WxTokenTask(this, 2));
        ExecutorUtil.execute(null, new WxTokenTask(this, 3));
    }

    public final void requestLoginWithCode(String str)
    {
        ExecutorUtil.runOnMain(new WxTokenTask(this, 4));
        ApiClient.getInstance();
        // The server response is routed back to this manager through the dispatcher of kind 14.
        ResponseDispatcher dispatcher = new ResponseDispatcher(14, this);
        HttpRequest httpRequest = new HttpRequest(StringUtils.concat("login/weixin/", str), null, null, new androidx.fragment.app.i_2(21, dispatcher));
        httpRequest.requestV1();
    }

    public final void startWeChatAuth()
    {
        String s1 = String.valueOf(System.currentTimeMillis());
        String s = DisplayUtils.generateNonce();
        // The string signed for QR auth is built from the nonce, the sdk_ticket and the
        // millisecond timestamp; a null sdkTicket is appended as the text "null".
        String s3 = (new StringBuilder("appid=YOUR_WECHAT_APP_ID&noncestr=")).append(s).append("&sdk_ticket=").append(sdkTicket).append("&timestamp=").append(s1).toString();
        String s2 = "";
        if(! HttpRequest.isNullString(s3)) {
            try {
                MessageDigest messagedigest = MessageDigest.getInstance("SHA-1");
                messagedigest.update(s3.getBytes());
                byte[] digestBytes = messagedigest.digest();
                String result="";
                StringBuilder builder = new StringBuilder();
                byte[] bytes = digestBytes;
                int i = bytes.length;
                for (int k = 0; k < i; k++) {
                    byte b = bytes[k];
                    // Masking with 0xff makes negative bytes positive, and the padding keeps two
                    // digits per byte: byte -1 gives "ff" and byte 10 gives "0a", so the signature
                    // is 40 lowercase hex characters.
                    StringBuilder builder1 = new StringBuilder(Integer.toHexString(b & 0xff));
                    while (builder1.length() < 2) {
                        builder1.insert(0, "0");
                    }
                    builder.append(builder1);
                }                
                result = builder.toString();
                s2 = result;
                
                
            } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                // signature stays empty
            }

        }

        // Stopping the previous auth and dropping its listeners first keeps a stale QrAuthListener
        // from getting callbacks for the new session.
        DiffDevOAuthFactory.getDiffDevOAuth().stopAuth();
        DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners();
        DiffDevOAuthFactory.getDiffDevOAuth().auth("YOUR_WECHAT_APP_ID", "snsapi_userinfo", s, s1, s2,
                new QrAuthListener(this));
    }

    
    @Override
    public final void onReq(BaseReq req) {
    }

    @Override
    public final void onResp(BaseResp resp) {
        // Only SendAuth responses are handled; other types go straight to closing the entry
        // activity.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
        {
            int errCode = resp.errCode;
            if (errCode == 0)
            {
                SendAuth.Resp authresp = (SendAuth.Resp)resp;
                requestLoginWithCode(authresp.code);
            } else if (errCode == -2) // user cancel
            {
                WeChatLoginManager wechatManager = this;
                Reference object = wechatManager.weakListener;
                if (object != null && object.get() != null) {
                    ExecutorUtil.execute("main", new WxTokenTask(wechatManager, 0));
                }
            }
            else 
            {
                WeChatLoginManager wechatManager = this;
                // Error codes other than 0 and -2 are reported through notifyAuthStart.
                wechatManager.notifyAuthStart(false);
            }
        }
        
        
        // Runs for every response type, including errors and cancels.
        if (this.entryHolder != null) {
            WXEntryActivity wxentryactivity = (WXEntryActivity)this.entryHolder.target;
            wxentryactivity.finish();
        }
        
    }

    
}

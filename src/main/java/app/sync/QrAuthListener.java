/*
 * Receives the WeChat OpenSDK callbacks for QR code login and passes them to the owning
 * WeChatLoginManager. A received QR image is decoded to a bitmap and posted to the "main"
 * executor. A successful scan result is turned into a server login through requestLoginWithCode.
 * UI work is posted only while the manager's weak listener is still alive.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.lang.ref.Reference;

public final class QrAuthListener implements OAuthListener
{
    
    public final WeChatLoginManager manager;
    
    public QrAuthListener(WeChatLoginManager manager)
    {
        this.manager = manager;
    }
    
    public final void onAuthFinish(final OAuthErrCode errCode, final String str)
    {
        // Every error code other than OK is ignored, so failed or cancelled scans produce no
        // callback.
        if (errCode == OAuthErrCode.WechatAuth_Err_OK)
        { WeChatLoginManager wechatManager;
            
            wechatManager = manager;
            Reference object = wechatManager.weakListener;
            if (object != null && object.get() != null)
            {
                ExecutorUtil.execute("main", new androidx.constraintlayout.helper.widget.a_2(26, wechatManager));
            }
            // Runs even when the listener has been collected, so the login request does not depend
            // on a visible screen.
            wechatManager.requestLoginWithCode(str);
            
        }
    }

    public final void onAuthGotQrcode(final String str, final byte[] imageData)
    {
        
        WeChatLoginManager wechatManager = manager;
        wechatManager.notifyAuthEnd(false);
        Bitmap bitmap;
        if (imageData != null && imageData.length != 0) {
            // The shared decode options object is modified on each call, asking for a dithered
            // RGB_565 bitmap.
            BitmapFactory.Options options = BitmapUtil.decodeOptions;
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        } else {
            // Null or empty image data still reaches the listener, as a null bitmap.
            bitmap = null;
        }
        Reference object = wechatManager.weakListener;
        if (object != null && object.get() != null)
        {
            ExecutorUtil.execute("main", 
                    new androidx.browser.trusted.TrustedTaskRunnable(26, wechatManager, bitmap));
        }

        
    }

    public final void onQrcodeScanned()
    {
    }

    
}

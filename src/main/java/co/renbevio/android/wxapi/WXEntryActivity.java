package co.renbevio.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.sync.ResponseDispatcher;
import app.sync.WeChatLoginManager;

/**
 * The activity WeChat opens, at this name, with the answer to a login request. The answer goes to
 * WeChatLoginManager.onResp, which finishes this activity through entryHolder.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        WeChatLoginManager manager = WeChatLoginManager.instance != null ? WeChatLoginManager.instance : new WeChatLoginManager();
        manager.entryHolder = new ResponseDispatcher(14, this);
        if (!manager.api.handleIntent(intent, manager)) {
            finish();
        }
    }
}

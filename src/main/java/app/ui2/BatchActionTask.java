/*
 * Runs a batch directory update on the API client. It sends the stored items with the current
 * account token and routes the result to the main activity through a MainActivityCallback. The
 * request is the same in every mode; the mode only picks the callback code, 1 for mode 0 and 2 for
 * any other value.
 */
package app.ui2;

import app.api.ApiClient;
import app.sync.UserAccount;
import co.renbevio.android.tablet.wm_Tablet_MainActivity;

import java.util.ArrayList;

/**
 * Submits the given items through the API client; the result is reported
 * back to the main activity with the callback matching the mode.
 */
public final class BatchActionTask implements Runnable {
    private final wm_Tablet_MainActivity activity;
    private final ArrayList items;
    private final int mode;

    public BatchActionTask(wm_Tablet_MainActivity activity, ArrayList items, int mode) {
        this.activity = activity;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 0 and every other value send the same request; only the code handed to
        // MainActivityCallback differs.
        switch (mode) {
            case 0: {
                ApiClient client = ApiClient.getInstance();
                MainActivityCallback callback = new MainActivityCallback(activity, 1);
                client.getClass();
                // The token is read when run executes, not when the task is built, so it is the
                // one current at submit time.
                client.batchUpdateDirectory(items, UserAccount.getInstance().getToken(), callback);
                break;
            }
            default: {
                ApiClient client = ApiClient.getInstance();
                MainActivityCallback callback = new MainActivityCallback(activity, 2);
                client.getClass();
                client.batchUpdateDirectory(items, UserAccount.getInstance().getToken(), callback);
                break;
            }
        }
    }
}

/*
 * Runnable whose work is chosen by mode. Mode 0 and any value other than 1 send the list to
 * ApiClient.batchUpdateDirectory with the current account token; they differ only in the mode
 * handed to MainResultCallback (0 or 6). Mode 1 instead refreshes rows of the activity's
 * groupAdapter.
 */
package app.ui;

import app.api.ApiClient;
import app.sync.UserAccount;
import co.renbevio.android.activities.wm_MainActivity;

import java.util.ArrayList;

public final class ContentRefreshTask implements Runnable
{
  public final wm_MainActivity activity;
  /**
   * Raw list; in mode 1 every element must be an Integer row position, because each one is cast to
   * int.
   */
  public final ArrayList items;
  public final int mode;

  public ContentRefreshTask(wm_MainActivity activity, ArrayList items, int mode) {
    this.mode=mode;
    this.activity=activity;
    this.items=items;

  }

  @Override
  public void run() {
    switch (this.mode){
      case 0:{
        ApiClient client = ApiClient.getInstance();
        MainResultCallback callback = new MainResultCallback(activity, 0);
        client.batchUpdateDirectory(items,
                                    UserAccount.getInstance().getToken(),
                                    callback);
        break;
      }
      case 1:{
        if (activity.groupAdapter != null) {
          // With more than 100 changed positions, one full refresh replaces the per-item
          // notifications. An empty list notifies nothing, and a null adapter skips the refresh.
          if (items.size() > 100) {
            activity.groupAdapter.notifyDataSetChanged();
          } else {

            for (int k = 0; k < items.size(); k++)
              activity.groupAdapter.notifyItemChanged((int) items.get(k));
          }
        }
        break;
      }
      default:{
        ApiClient client = ApiClient.getInstance();
        MainResultCallback callback = new MainResultCallback(activity, 6);
        client.batchUpdateDirectory(items,
                                    UserAccount.getInstance().getToken(),
                                    callback);
      }
    }
  }
}

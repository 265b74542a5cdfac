/*
 * Performs one action on the Muse activity, chosen by mode. Mode 0 opens the AI privacy screen and
 * passes value as the running type. Any other mode treats value as the new network state and
 * reports it to the page in the activity's WebView.
 */
package app.ui;

import android.os.Bundle;

import co.renbevio.android.activities.wm_AIPrivacyActivity;
import co.renbevio.android.activities.wm_MuseActivity;

public final class MuseActionTask implements Runnable
{
  public final int mode;
  public final wm_MuseActivity activity;
  public final String value;

  public MuseActionTask(final wm_MuseActivity activity, final String value, final int mode) {
    this.mode = mode;
    this.activity = activity;
    this.value = value;
  }

  @Override
  public final void run() {
    final int n = this.mode;
    final String follow_ai_tos = this.value;
    final wm_MuseActivity that = this.activity;
    switch (n) {
      case 0: {
        // Open the AI privacy page without the AI input
        final Bundle extras = new Bundle();
        extras.putString("ai_running_type", follow_ai_tos);
        extras.putBoolean("need_show_ai_input", false);
        that.launchActivityWithExtras(that, wm_AIPrivacyActivity.class, extras, 0);
        return;
      }
      default:
        // Tell the page only when the network state really changed
        if (!that.networkState.equals(follow_ai_tos)) {
          that.networkState = follow_ai_tos;
          that.webView.loadUrl("javascript:network_changed(" + that.networkState + ")");
        }
        return;
    }
  }
}

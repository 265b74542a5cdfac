/*
 * Handles the response to an order request on the subscribe screen, posted by SubscribeCallback
 * after a load. Its mode picks how the params map is read: an orderStr passed on to another task,
 * a package field turned into a prepay id for PaymentService, or a url and order number shown as a
 * QR-code dialog. Every mode first hides the progress indicator and shows the order error toast
 * when the request failed. The QR mode also records the order in the activity's pendingSet, so
 * RefreshTask can poll it.
 */
package app.settings.adapters;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.BitmapUtil;
import app.sync.DisplayUtils;
import app.sync.ExecutorUtil;

import co.renbevio.android.R;
import co.renbevio.android.activities.settings.wm_SubscribeActivity;

import java.util.HashMap;
import java.util.Timer;
import app.pay.PaymentService;

public final class SubscribeResultTask implements Runnable {
    public final int mode;
    public final wm_SubscribeActivity activity;
    public final boolean success;
    public final HashMap params;

    public SubscribeResultTask(wm_SubscribeActivity activity, boolean success, HashMap params, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
        this.params = params;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        HashMap params = this.params;
        boolean success = this.success;
        wm_SubscribeActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.showProgress(false);
                if (success) {
                    String orderStr = (String) params.get("orderStr");
                    // A present, non-empty orderStr is passed on with a null thread label; a
                    // missing one also counts as an order error.
                    if (orderStr != null && !TextUtils.isEmpty(orderStr)) {
                        ExecutorUtil.execute2(null, new androidx.browser.trusted.TrustedTaskRunnable(13, activity, orderStr));
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.order_error), 0).show();
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.order_error), 0).show();
                }
                break;
            }
            case 1: {
                activity.showProgress(false);
                if (success) {
                    String packageValue = (String) params.get("package");
                    // A success with no package value ends with only the progress indicator
                    // hidden.
                    if (packageValue != null && !TextUtils.isEmpty(packageValue)) {
                        // Takes the segment after the first '='. Example: package "prepay_id=abc"
                        // splits into prepay_id and abc, giving abc.
                        String prepayId = packageValue.split("=")[1];
                        PaymentService.getInstance().pay(prepayId, new SubscribeCallback(activity, 1));
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.order_error), 0).show();
                }
                break;
            }
            default: {
                activity.showProgress(false);
                if (success) {
                    String url = (String) params.get("url");
                    // The order number replaces any earlier one, and pendingSet is reset to hold
                    // only it, which is what RefreshTask case 0 checks before each poll. A missing
                    // order_sn leaves currentUrl null, and null is then the set's only entry.
                    activity.currentUrl = (String) params.get("order_sn");
                    activity.pendingSet.clear();
                    activity.pendingSet.add(activity.currentUrl);
                    // The code bitmap is built from the url with two sizes converted from dp, 200
                    // and 10.
                    Bitmap bitmap = BitmapUtil.makeQrCode(DisplayUtils.dpToPx(200.0F, true),
                            DisplayUtils.dpToPx(10.0F, true), url);
                    // The dialog is built once and kept on the activity; later results only swap
                    // the bitmap into the saved iconView and reshow the dialog if it is hidden.
                    if (activity.dialog == null) {
                        activity.dialog = new Dialog(activity);
                        // Feature id 1 is Window.FEATURE_NO_TITLE, which must be requested before
                        // setContentView.
                        activity.dialog.requestWindowFeature(1);
                        activity.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        View view = ((LayoutInflater) activity.getSystemService("layout_inflater"))
                                .inflate(R.layout.wm_layout_qr_code, null);
                        ((TextView) view.findViewById(R.id.dialog_item_title))
                                .setText(activity.getResources().getString(R.string.wechat_qr_pay));
                        activity.iconView = (ImageView) view.findViewById(R.id.wechat_qr_code);
                        activity.dialog.setContentView(view);
                        activity.iconView.setImageBitmap(bitmap);
                        activity.dialog.show();
                        activity.dialog.getWindow().setWindowAnimations(R.style.dialog);
                    } else {
                        activity.iconView.setImageBitmap(bitmap);
                        if (!activity.dialog.isShowing()) {
                            activity.dialog.show();
                        }
                    }
                    // Only a non-empty order number gets a new Timer and the follow-up task posted
                    // to main; otherwise neither is created.
                    if (!TextUtils.isEmpty(activity.currentUrl)) {
                        activity.timer = new Timer();
                        ExecutorUtil.execute2("main", new androidx.constraintlayout.helper.widget.a_2(20, activity));
                    }
                } else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.order_error), 0).show();
                }
                break;
            }
        }
    }
}

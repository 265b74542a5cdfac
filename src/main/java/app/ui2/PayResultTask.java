/*
 * Handles the reply to a payment-order request on the subscribe settings screen, and mode picks
 * which key of the params map is read. Every mode first clears the loading state, and a failed
 * request shows the order_error toast. Mode 0 passes orderStr to an ExportRunnable on
 * ExecutorUtil. Mode 1 passes part of the package value to PaymentService.pay with a
 * PurchaseResultCallback. Other modes show a QR code built from the url value in a dialog and then
 * start a SubscribeStartTask. The dialog, its image view, cachedUrl and pendingTasks live on the
 * activity, so repeated runs reuse and overwrite them.
 */
package app.ui2;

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
import app.sync.ExportRunnable;
import app.sync.ExecutorUtil;

import co.renbevio.android.R;
import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

import java.util.HashMap;
import java.util.Timer;
import app.pay.PaymentService;

public final class PayResultTask implements Runnable {
    
    public final int mode;
    public final wm_Tablet_SettingsSubscribeActivity activity;
    public final boolean success;
    public final HashMap params;
    
    public PayResultTask(final wm_Tablet_SettingsSubscribeActivity activity, final boolean success, final HashMap params, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.success = success;
        this.params = params;
    }
    
    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                int n = wm_Tablet_SettingsSubscribeActivity.MODE_DEFAULT;
                this.activity.setLoading(false);
                if (this.success) {
                    final String s = (String) this.params.get("orderStr");
                    // A missing or empty orderStr gets the same toast as a failed request, and
                    // nothing is started.
                    if (s == null || TextUtils.isEmpty(s)) {
                        Toast.makeText(this.activity, this.activity.getResources().getString(R.string.order_error), 0).show();
                        return;
                    }
                    final wm_Tablet_SettingsSubscribeActivity activity = this.activity;
                    ExecutorUtil.execute2(null, new ExportRunnable(23, activity, s));
                }
                else {
                    Toast.makeText(this.activity, this.activity.getResources().getString(R.string.order_error), 0).show();
                }
                return;
            case 1:
                int n2 = wm_Tablet_SettingsSubscribeActivity.MODE_DEFAULT;
                this.activity.setLoading(false);
                if (this.success) {
                    final String s2 = (String) this.params.get("package");
                    // A missing or empty package value ends the run silently, with no toast,
                    // unlike mode 0.
                    if (s2 != null && !TextUtils.isEmpty(s2)) {
                        // Takes the segment after the first '='. For "prepay_id=wx1" this is
                        // "wx1"; for "a=b=c" it is "b".
                        final String s3 = s2.split("=")[1];
                        PaymentService.getInstance().pay(s3, new PurchaseResultCallback(this.activity, 1));
                    }
                }
                else {
                    Toast.makeText(this.activity, R.string.order_error, 0).show();
                }
                return;
            default:
                final int n3 = wm_Tablet_SettingsSubscribeActivity.MODE_DEFAULT;
                this.activity.setLoading(false);
                if (this.success) {
                    final String s4 = (String) this.params.get("url");
                    this.activity.cachedUrl = (String) this.params.get("order_sn");
                    // pendingTasks is emptied and then holds only this order_sn, so an entry from
                    // an earlier order is dropped.
                    this.activity.pendingTasks.clear();
                    this.activity.pendingTasks.add(this.activity.cachedUrl);
                    // The two sizes passed to makeQrCode are 200 dp and 10 dp, turned into pixels
                    // for the screen density.
                    final Bitmap makeQrCode = BitmapUtil.makeQrCode(DisplayUtils.dpToPx(200.0f, true), DisplayUtils.dpToPx(10.0f, true), s4);
                    // The dialog is built only on the first run. Later runs put the new bitmap
                    // into the stored image view and show the dialog again only if it was
                    // dismissed.
                    if (this.activity.dialog == null) {
                        (this.activity.dialog = new Dialog(this.activity)).requestWindowFeature(1);
                        final View inflate = ((LayoutInflater)this.activity.getSystemService("layout_inflater")).inflate(R.layout.wm_layout_qr_code, null);
                        ((TextView)inflate.findViewById(R.id.dialog_item_title)).setText(this.activity.getString(R.string.wechat_qr_pay));
                        final wm_Tablet_SettingsSubscribeActivity activity2 = this.activity;
                        // closeImage is set to the QR image view, and the else branch below relies
                        // on it being there.
                        activity2.closeImage = (ImageView) inflate.findViewById(R.id.wechat_qr_code);
                        this.activity.dialog.setContentView(inflate);
                        this.activity.closeImage.setImageBitmap(makeQrCode);
                        this.activity.dialog.show();
                        this.activity.dialog.getWindow().setWindowAnimations(R.style.dialog);
                    }
                    else {
                        this.activity.closeImage.setImageBitmap(makeQrCode);
                        if (!this.activity.dialog.isShowing()) {
                            this.activity.dialog.show();
                        }
                    }
                    // A new Timer is stored and SubscribeStartTask is started on the "main"
                    // executor, but only when order_sn was present.
                    if (!TextUtils.isEmpty(this.activity.cachedUrl)) {
                        this.activity.timer = new Timer();
                        final wm_Tablet_SettingsSubscribeActivity activity3 = this.activity;
                        ExecutorUtil.execute2("main", new SubscribeStartTask(activity3, 0));
                    }
                }
                else {
                    Toast.makeText(this.activity, R.string.order_error, 0).show();
                }
        }
    }
}

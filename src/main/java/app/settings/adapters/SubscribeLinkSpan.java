/*
 * A clickable span for text on the subscription screen. When tapped, it opens one of two fixed web
 * addresses through a chooser: kind 0 selects one and any other kind the other. It draws its text
 * in the paint's link color without an underline. In each method the two branches run the same
 * steps and differ only in the address.
 */
package app.settings.adapters;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import co.renbevio.android.activities.settings.wm_SubscribeActivity;

public final class SubscribeLinkSpan extends ClickableSpan {

    public final int kind;
    public final wm_SubscribeActivity activity;

    public SubscribeLinkSpan(wm_SubscribeActivity wm_subscribeactivity, int i) {
        super();
        kind = i;
        activity = wm_subscribeactivity;
    }

    @Override
    public final void onClick(View view) {
        final int kind = this.kind;
        if (kind != 0) {
            int i = wm_SubscribeActivity.defaultCode;
            wm_SubscribeActivity wm_subscribeactivity = activity;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse("https://www.notes-app.example/mobile_agreements_renew");
            intent.setData(uri);
            // A chooser with no title asks the user which app should view the address.
            wm_subscribeactivity.startActivity(Intent.createChooser(intent, (CharSequence) null));
            return;
        } else {
            int i = wm_SubscribeActivity.defaultCode;
            wm_SubscribeActivity wm_subscribeactivity = activity;
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri uri = Uri.parse("https://www.notes-app.example/mobile_agreements_vip_clause");
            intent.setData(uri);
            wm_subscribeactivity.startActivity(Intent.createChooser(intent, (CharSequence) null));
            return;
        }
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        // Draw the span in the link color without underline
        final int kind = this.kind;
        if (kind != 0) {
            // The paint's linkColor is set by the hosting TextView, so the span follows that
            // view's link text color.
            textPaint.setColor(textPaint.linkColor);
            textPaint.setUnderlineText(false);
            return;
        } else {
            textPaint.setColor(textPaint.linkColor);
            textPaint.setUnderlineText(false);
            return;
        }
    }
}

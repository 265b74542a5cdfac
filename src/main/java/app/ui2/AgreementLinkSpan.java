/*
 * Makes a stretch of text clickable so that it opens one of two agreement web pages in an app the
 * user picks. Kind 0 opens the clause page and any other kind opens the renewal page. The text is
 * drawn in the paint's link colour with no underline.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import co.renbevio.android.tablet.wm_Tablet_SettingsSubscribeActivity;

/**
 * Consolidated ClickableSpan for agreement link interactions.
 * Opens the subscription agreement links through an app chooser.
 */
final public class AgreementLinkSpan extends ClickableSpan {
    public final wm_Tablet_SettingsSubscribeActivity activity;
    public final int kind;

    public AgreementLinkSpan(wm_Tablet_SettingsSubscribeActivity targetActivity, int type) {
        this.kind = type;
        this.activity = targetActivity;
    }

    @Override
    public final void onClick(@NonNull View view) {
        wm_Tablet_SettingsSubscribeActivity activity = this.activity;
        switch (kind) {
            case 0: {
                int i = wm_Tablet_SettingsSubscribeActivity.MODE_DEFAULT;
                wm_Tablet_SettingsSubscribeActivity a = activity;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.notes-app.example/mobile_agreements_vip_clause"));
                // createChooser shows the system app picker on every click instead of going
                // straight to a default handler; a null title leaves the picker's own heading.
                a.startActivity(Intent.createChooser(intent, null));
                break;
            }
            default:
                int i = wm_Tablet_SettingsSubscribeActivity.MODE_DEFAULT;
                wm_Tablet_SettingsSubscribeActivity a = activity;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.notes-app.example/mobile_agreements_renew"));
                a.startActivity(Intent.createChooser(intent, null));
                break;
        }
    }
    @Override
    public final void updateDrawState(@NonNull TextPaint paint) {
        // Overriding the drawing keeps the link colour but drops the underline that ClickableSpan
        // would otherwise apply.
        paint.setColor(paint.linkColor);
        paint.setUnderlineText(false);
    }
}

/*
 * Draws and handles the clickable links on the login screen, with linkType choosing the target.
 * Type 0 opens the email login, but only after the host's agreement check passes. Any other type
 * opens a web page through a chooser. updateDrawState styles types 1 and 2 as plain link-coloured
 * text and leaves other types with the default span look.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import co.renbevio.android.activities.wm_LoginActivity;
import co.renbevio.android.activities.wm_LoginEmailActivity;

/**
 * A clickable span on the login screen: 0 opens the e-mail login,
 * 1 the privacy policy and 2 the terms of use.
 */
public final class LoginLinkSpan extends ClickableSpan {

    public final wm_LoginActivity host;

    /** Identifies which link was clicked. */
    public final int linkType;

    public LoginLinkSpan(wm_LoginActivity host, int linkType) {
        this.linkType = linkType;
        this.host = host;
    }

    @Override
    public void onClick(View widget) {
        switch (linkType) {
            case 0: // Email option
                // The email login opens only if checkAgreement(4) returns true. The request value
                // 200 is passed through to launchActivity.
                if (host.checkAgreement(4)) {
                    host.launchActivity(host, wm_LoginEmailActivity.class,
                            200);
                }
                ((TextView) widget).setHighlightColor(
                        host.getResources().getColor(android.R.color.transparent, null)
                );
                break;

            case 1: // Privacy policy link
                Intent privacySelectIntent = new Intent();
                privacySelectIntent.setAction("android.intent.action.VIEW");
                privacySelectIntent.setData(Uri.parse("https://www.app.example/privacy"));
                // Passing a null title to createChooser shows the system chooser with its default
                // title, and the user picks the app that views the page.
                host.startActivity(Intent.createChooser(privacySelectIntent, null));
                break;

            // Every linkType other than 0 and 1 opens the terms page.
            default: // Terms of use link
                Intent termSeclectIntent = new Intent();
                termSeclectIntent.setAction("android.intent.action.VIEW");
                termSeclectIntent.setData(Uri.parse("https://www.app.example/terms"));
                host.startActivity(Intent.createChooser(termSeclectIntent, null));
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        switch (linkType) {
            // Types 1 and 2 use the link colour without an underline.
            case 1:
                textPaint.setColor(textPaint.linkColor);
                textPaint.setUnderlineText(false);
                break;

            case 2:
                textPaint.setColor(textPaint.linkColor);
                textPaint.setUnderlineText(false);
                break;

            // Type 0, like any other type, gets ClickableSpan's default style, which uses the link
            // colour with an underline.
            default:
                super.updateDrawState(textPaint);
                break;
        }
    }
}

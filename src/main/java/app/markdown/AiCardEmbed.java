/*
 * Describes an AI card embed whose box is always 50dp tall and as wide as the narrower of the
 * shared screen width and the application's screen width, less its indent, and whose prompt is
 * written back into the markup as a query suffix.
 */
package app.markdown;

import android.text.TextUtils;
import android.util.Size;

import co.renbevio.android.wm_Application;
import app.sync.DisplayUtils;

public final class AiCardEmbed extends Embed {
    public String prompt;
    public String title;
    public String url;
    public boolean loading;
    public int indent;

    public AiCardEmbed(String content){
        super(content);
    }

    @Override
    public final void measure() {
        int height = DisplayUtils.dpToPx(50F, true);
        int tW = Math.min(screenWidth, wm_Application.getScreenWidth()) - indent;

        this.size = new Size(tW, height);
        this.maxSize = this.size;
    }

    @Override
    public final String getTypeName() {
        return "aic";
    }

    @Override
    public final String getSuffix() {
        StringBuilder sb = new StringBuilder();

        // A null or empty prompt gives an empty suffix, so the markup ends right after the source,
        // e.g. ![aic:x] rather than ![aic:x?p].
        if(!TextUtils.isEmpty(prompt)) {
            sb.append("?");
            sb.append(prompt);
        }

        return sb.toString();
    }
}

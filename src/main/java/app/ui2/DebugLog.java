package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the link of a link span tapped in a read-only document (the "open link" action). The
 * arguments are the link's text, its href and its title, as the editor hands them on.
 */
public final class DebugLog {
    public static void show(Context context, String text, String href, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
        context.startActivity(Intent.createChooser(intent, null));
    }
}

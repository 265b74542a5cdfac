/*
 * Decides whether to show the what's-new screen, by comparing the stored last_installed_ver with
 * two fixed thresholds, and records when it has been shown. The no-argument constructor loads the
 * stored value, counting a missing or unparseable one as 0, and sets currentVersion to 39 and
 * newVersion to 91 (0x5B). showWhatsNew opens the screen only while the stored value is at most 39
 * and below 91, then saves 91. After that, 91 is above 39, so the screen does not open again. For
 * example, a fresh install reads 0 and sees the screen once.
 */
package app.sync;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.renbevio.android.R;
import co.renbevio.android.activities.wm_WhatsNewActivity;

public final class WhatsNewChecker {
    public static WhatsNewChecker instance;
    public int lastInstalledVersion;
    public final int newVersion;
    public static int currentVersion;

    /**
     * Leaves the static currentVersion untouched, so the check in showWhatsNew uses whatever value
     * it already holds, 0 if nothing has set it.
     */
    public WhatsNewChecker(int lastInstalledVersion, int newVersion) {
        this.lastInstalledVersion = lastInstalledVersion;
        this.newVersion = newVersion;
    }

    public WhatsNewChecker() {
        super();
        WhatsNewChecker.currentVersion = 39;
        String stored = Database.getInstance().getValue("last_installed_ver");
        int version = 0;
        try {
            version = Integer.parseInt(stored);
        }
        catch(Exception ignored) {
        }

        this.lastInstalledVersion = version;
        this.newVersion = 0x5B;
    }

    public static synchronized WhatsNewChecker getInstance() {
        if(WhatsNewChecker.instance == null) {
            WhatsNewChecker.instance = new WhatsNewChecker();
        }

        return WhatsNewChecker.instance;
    }

    public void showWhatsNew(AppCompatActivity activity) {
        if(this.lastInstalledVersion <= WhatsNewChecker.currentVersion && this.lastInstalledVersion < this.newVersion) {
            Bundle bundle = new Bundle();
            bundle.putInt("image_id", R.mipmap.whatsnew);
            Intent intent = new Intent(activity, wm_WhatsNewActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            Database.getInstance().setValue(String.valueOf(this.newVersion), "last_installed_ver");
            this.lastInstalledVersion = this.newVersion;
        }
    }
}

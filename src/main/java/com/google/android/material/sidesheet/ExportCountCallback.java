package com.google.android.material.sidesheet;

import app.sync.Database;
import app.sync.SyncScheduler;
import app.sync.UserAccount;

/**
 * Answer to "user/image/export", which reported {@code exportCount} image exports made since the last
 * report and returns the account's profile (ResponseDispatcher kind 5).
 */
public final class ExportCountCallback {
    public final int exportCount;
    public final SyncScheduler scheduler;

    public ExportCountCallback(int exportCount, SyncScheduler scheduler) {
        this.exportCount = exportCount;
        this.scheduler = scheduler;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * On success the reported exports leave the local count and the profile is stored as the user
     * info refresh stores it. The request slot is freed either way.
     */
    public final void onProfile(boolean success, String name, String avatar, int sex, boolean isVip, String unionId,
            String appleId, String userId, String email, int loginType, long size, long useSize, long memberSize,
            int exportCount, String dirPassword, boolean isAiTip, String mobile) {
        if (success) {
            int pending = 0;
            try {
                pending = Integer.parseInt(Database.getInstance().getSetting("should_inc_export_times"));
            } catch (Exception ignored) {
            }
            // Exports made while the request was out stay counted for the next report.
            Database.getInstance().setSetting(String.valueOf(Math.max(0, pending - this.exportCount)), "should_inc_export_times");
            UserAccount.getInstance().updateProfile(orEmpty(name), orEmpty(avatar), sex, isVip, orEmpty(unionId),
                    orEmpty(appleId), orEmpty(email), loginType, orEmpty(userId), size, useSize, memberSize,
                    exportCount, orEmpty(dirPassword), isAiTip, orEmpty(mobile));
        }
        this.scheduler.profileSyncing = false;
    }
}

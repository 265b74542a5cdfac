package app.update;

/**
 * A newer app version offered by the server: its version code (part of the downloaded APK's file
 * name and checked against the APK), the version name shown in the update prompt and the MD5 of
 * the APK.
 */
public final class UpdateInfo {
    public Integer versionCode;
    public String versionName;
    public String md5;
}

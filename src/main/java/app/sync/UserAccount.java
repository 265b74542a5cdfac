/*
 * Keeps the signed-in user's profile, subscription and AI-plan state in a process-wide singleton.
 * The constructor loads every field from Database, and each change is written back with
 * Database.put(value, key), value first. updateProfile and updateSubscription do nothing while no
 * token is set, so login sets the token before its cleanup and logout calls updateSubscription
 * before clearing it. login and logout bump SyncScheduler's generation under its stateLock, and
 * changes are announced by queuing EventPoster codes on the "main" executor. Avatar images are
 * cached in FileCache's target directory under the md5 of avatarUrl.
 */
package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import co.renbevio.android.R;
import co.renbevio.android.wm_Application;

import app.ai.CategoryStore;
import app.editor2.TagManager;
import app.theme.ThemeManager;
import app.ui.PreferenceUpdateTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class UserAccount {

    /**
     * Created lazily by getInstance under the class lock, so the first call also does the full
     * Database read in the constructor.
     */
    public static UserAccount instance;
    /**
     * Stays the same for each install: it is read from Database, or generated once with
     * DisplayUtils.newId and saved, so later constructions reuse the same value.
     */
    public final String device;
    /**
     * userId and token are volatile, so a write made by login or logout is seen by other threads
     * without locking.
     */
    public volatile String userId;
    public volatile String token;
    public String name;
    public String avatarUrl;
    public String subscription;
    public String subscriptionInfo;
    public String aiEndAt;
    public boolean initialContributedUser;
    public String email;
    public int loginType;
    public long space;
    public long usedSpace;
    public int exportCount;
    public boolean showBindEmailAlert;
    /**
     * Raw list of HashMap entries filled by refreshItems, holding at most three. It is null until
     * first needed, and getItems creates it on demand.
     */
    public ArrayList items;
    public boolean hasReceivedItems;
    public boolean hasMoreItems;
    /**
     * True when the last refreshItems input held no entry whose status parsed to 0.
     */
    public boolean noShareItems = false;
    public boolean showPrivacy;
    /**
     * md5 of the lock password, or the empty string when no password is set.
     */
    public String lockPasswordMd5 = null;
    public boolean aiPrivacyShown;
    public String mobile;

    public boolean hasAiEnd() {
        return !TextUtils.isEmpty(aiEndAt);
    }

    /**
     * The AI plan is still running today. hasAiEnd only tells that a date was stored; a session
     * that outlives the date asks the server again.
     */
    public boolean isAiStatusValid() {
        if (TextUtils.isEmpty(aiEndAt)) {
            return false;
        }
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(aiEndAt);
            // The parsed date is midnight at the start of the end day in the default time zone, so
            // once that midnight has passed, even on the end day itself, compareTo is negative and
            // the result is false.
            return end != null && end.compareTo(new Date()) >= 0;
        } catch (ParseException e) {
            return false;
        }
    }

    public boolean hasMobile() {
        return !TextUtils.isEmpty(mobile);
    }

    /**
     * Synchronized so concurrent first callers build only one UserAccount.
     */
    public static synchronized UserAccount getInstance() {
        if (instance == null) {
            instance = new UserAccount();
        }
        return instance;
    }

    public UserAccount() {
        // With no stored token, a PreferenceUpdateTask with code 28 is queued on the "main"
        // executor, and the rest of the loading still runs.
        token = Database.getInstance().get("token");
        if (TextUtils.isEmpty(token)) {
            ExecutorUtil.execute2("main", new PreferenceUpdateTask(28));
        }

        String storedDevice = Database.getInstance().get("device");
        // With no stored device id, a new id is generated and saved so every later start reads the
        // same value. A null id becomes the empty string in memory.
        if (TextUtils.isEmpty(storedDevice)) {
            String newDevice = DisplayUtils.newId();
            Database.getInstance().put(newDevice, "device");
            storedDevice = newDevice == null ? "" : newDevice;
        }
        device = storedDevice;

        name = Database.getInstance().get("name");
        avatarUrl = Database.getInstance().get("avatar_url");
        // The https upgrade applies only in memory. The stored value keeps its original scheme.
        avatarUrl = avatarUrl.replace("http://", "https://");

        String gender = Database.getInstance().get("gender");
        int genderValue = 0;
        try {
            genderValue = Integer.parseInt(gender);
        } catch (Exception ignored) {
        }

        subscription = Database.getInstance().get("subscription");
        subscriptionInfo = Database.getInstance().get("subscription_info");
        // Only the three known states are kept. Anything else, including null, becomes the empty
        // string, which isSubscribed treats as not subscribed.
        if (!"subscriped".equals(subscription) && !"expired".equals(subscription) && !"trial".equals(subscription)) {
            subscription = "";
        }

        // A subscriber whose subscriptionInfo date has passed is downgraded to "expired" in memory
        // only. A null or unparsable date leaves the state as it is, because parse throws and date
        // stays null.
        if ("subscriped".equals(subscription)) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = null;

            try {
                date = format.parse(subscriptionInfo != null ? subscriptionInfo : "");
            } catch (ParseException ignored) {
            }

            if (date != null && date.compareTo(new Date()) < 0) {
                subscription = "expired";
            }
        }

        aiEndAt = Database.getInstance().get("ai_end_at");
        if (!TextUtils.isEmpty(aiEndAt)) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = null;

            try {
                date = format.parse(aiEndAt);
            } catch (ParseException ignored) {
            }

            // An AI end date that has already passed at load time is cleared in memory, so
            // hasAiEnd reports false. Because the parsed date is that day's midnight, it is
            // cleared from the end day onward.
            if (date != null && date.compareTo(new Date()) < 0) {
                aiEndAt = "";
            }
        }

        initialContributedUser = Database.toBoolean(Database.getInstance().get("initial_contributed_user"));

        String unionId = Database.getInstance().get("unionid_id");
        userId = Database.getInstance().get("user_id");

        String appleId = Database.getInstance().get("apple_id");
        email = Database.getInstance().get("email");

        String loginTypeValue = Database.getInstance().get("login_type");
        // A missing or non-numeric value falls back to 0 through the caught parse error.
        // exportCount below follows the same rule.
        loginType = 0;
        try {
            loginType = Integer.parseInt(loginTypeValue);
        } catch (Exception ignored) {
        }
        String spaceValue = Database.getInstance().get("space");
        space = Database.toLong(spaceValue);

        String usedSpaceValue = Database.getInstance().get("used_space");
        usedSpace = Database.toLong(usedSpaceValue);

        String memberSpaceValue = Database.getInstance().get("member_space");
        Database.toLong(memberSpaceValue);

        String exportCountValue = Database.getInstance().get("export_count");
        exportCount = 0;
        try {
            exportCount = Integer.parseInt(exportCountValue);
        } catch (Exception ignored) {
        }

        lockPasswordMd5 = Database.getInstance().get("lock_password_md5");

        hasReceivedItems = false;
        hasMoreItems = false;
        items = null;

        String showBindEmailAlertValue = Database.getInstance().get("show_bind_email_alert");
        showBindEmailAlert = Database.toBoolean(showBindEmailAlertValue);

        // Fall back to the local part of the e-mail address as display name
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(email)) {
            if (email.contains("@")) {
                // split drops trailing empty strings. A value ending in "@" therefore gives one
                // element and leaves name empty, while one starting with "@" gives an empty first
                // part, so name becomes the empty string.
                String[] arr = email.split("@");
                if (arr.length > 1) {
                    name = arr[0];
                }
            } else {
                name = email;
            }
        }

        // This runs after avatarUrl is loaded, so the cache lookup and the download decision use
        // the stored URL.
        loadAvatar();

        SyncScheduler.getInstance().needsRecheck = false;

        showPrivacy = Database.toBoolean(Database.getInstance().get("show_privacy"));

        lockPasswordMd5 = Database.getInstance().get("lock_password_md5");

        aiPrivacyShown = Database.toBoolean(Database.getInstance().get("ai_privacy_shown"));

        mobile = Database.getInstance().get("mobile");
    }

    public void loadAvatar() {
        // The literal string "null" counts as no URL. An http URL with no cached bytes queues
        // BackgroundJob code 1 on its own executor. Cached bytes or a URL that does not start with
        // http post EventPoster 7, and no URL posts EventPoster 6.
        if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.equals("null")) {
            if (readAvatarBytes() == null && avatarUrl != null && avatarUrl.startsWith("http")) {
                ExecutorUtil.execute2("co.renbevio_android.usermgr.image", new BackgroundJob(this, 1));
            } else {
                ExecutorUtil.execute2("main", new EventPoster(7));
            }
        } else {
            ExecutorUtil.execute2("main", new EventPoster(6));
        }
    }

    public Bitmap getAvatarBitmap() {
        // Falls back to the bundled default avatar when nothing is cached, when decoding returns
        // null, or when decoding throws.
        byte[] bytes = readAvatarBytes();
        if (bytes != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception ignored) {
            }
        }
        return BitmapFactory.decodeResource(wm_Application.instance.getResources(), R.mipmap.default_avatar);
    }

    public byte[] readAvatarBytes() {
        // The cache name is the md5 of avatarUrl, the same name that saveAvatar writes and that
        // login and logout delete. A null URL hashes the empty string.
        String filename = DisplayUtils.md5(avatarUrl != null ? avatarUrl : "");
        FileCache cache = FileCache.getInstance();
        if (!TextUtils.isEmpty(filename)) {
            File f = new File((File) cache.target, filename);
            if (f.exists()) {
                return FileCache.readBytes(f);
            }
        }
        return null;
    }

    public ArrayList getItems() {
        // Created on first access so callers never get null. refreshItems later clears and refills
        // this same list in place.
        if (items == null) {
            items = new ArrayList();
        }
        return items;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getSubscriptionInfo() {
        return subscriptionInfo != null ? subscriptionInfo : "";
    }

    public String getToken() {
        return token != null ? token : "";
    }

    public String getLockPasswordMd5() {
        return lockPasswordMd5 != null ? lockPasswordMd5 : "";
    }

    public void setLockPassword(String password) {
        // A null or empty password clears the lock by storing the empty string rather than a hash.
        if (TextUtils.isEmpty(password)) {
            lockPasswordMd5 = "";
        } else {
            lockPasswordMd5 = DisplayUtils.md5(password);
        }
        Database.getInstance().put(lockPasswordMd5, "lock_password_md5");
        ExecutorUtil.execute2("main", new EventPoster(0));
    }

    public void updateProfile(String name, String avatarUrl, int gender, boolean initialUser,
                               String unionId, String appleId, String email, int loginType, String userId,
                               long space, long usedSpace, long memberSpace, int exportCount,
                               String lockPassword, boolean aiPrivacyShown, String mobile) {
        // Returns without doing anything when there is no token, which is why login sets
        // this.token before it calls this method with a blank profile.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        Database.getInstance().put(name, "name");
        Database.getInstance().put(avatarUrl, "avatar_url");
        Database.getInstance().put(String.valueOf(gender), "gender");
        Database.getInstance().put(initialUser ? "1" : "0", "initial_contributed_user");
        Database.getInstance().put(unionId, "unionid_id");
        Database.getInstance().put(appleId, "apple_id");
        Database.getInstance().put(userId, "user_id");
        Database.getInstance().put(email, "email");
        // A loginType of 0 leaves both the stored value and the in-memory value untouched.
        if (loginType != 0) {
            Database.getInstance().put(String.valueOf(loginType), "login_type");
            this.loginType = loginType;
        }

        Database.getInstance().put(String.valueOf(space), "space");
        Database.getInstance().put(String.valueOf(usedSpace), "used_space");
        // gender, unionId, appleId and memberSpace are only written to Database. No field of this
        // object holds them.
        Database.getInstance().put(String.valueOf(memberSpace), "member_space");
        Database.getInstance().put(String.valueOf(exportCount), "export_count");
        Database.getInstance().put(mobile, "mobile");

        this.name = name;
        // avatarUrl must not be null here, because replace is called on it. The https upgrade
        // applies in memory while the stored URL keeps its scheme.
        this.avatarUrl = avatarUrl.replace("http://", "https://");
        this.initialContributedUser = initialUser;
        this.userId = userId;
        this.email = email;
        this.space = space;
        this.usedSpace = usedSpace;
        this.exportCount = exportCount;

        this.mobile = mobile;

        if (TextUtils.isEmpty(lockPassword)) {
            lockPasswordMd5 = "";
        } else {
            lockPasswordMd5 = DisplayUtils.md5(lockPassword);
        }
        Database.getInstance().put(lockPasswordMd5, "lock_password_md5");

        // This is the same e-mail fallback the constructor uses, applied after the fields are
        // replaced.
        if (TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(this.email)) {
            if (this.email.contains("@")) {
                String[] arr = this.email.split("@");
                if (arr.length > 1) {
                    this.name = arr[0];
                }
            } else {
                this.name = this.email;
            }
        }

        if (!TextUtils.isEmpty(lockPassword)) {
            lockPasswordMd5 = DisplayUtils.md5(lockPassword);
        } else {
            lockPasswordMd5 = "";
        }
        Database.getInstance().put(lockPasswordMd5, "lock_password_md5");

        this.aiPrivacyShown = aiPrivacyShown;
        Database.getInstance().put(this.aiPrivacyShown ? "1" : "0", "ai_privacy_shown");

        // The profile event is posted before loadAvatar, which then queues its own avatar event or
        // a download for the new URL.
        ExecutorUtil.execute2("main", new EventPoster(4));
        loadAvatar();
    }

    public void updateSubscription(String newSubscription, String newSubscriptionInfo, String aiEndAtValue) {
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // Values other than the three known states become the empty string, as in the constructor.
        String normalizedSubscription = newSubscription;
        if (!"subscriped".equals(normalizedSubscription) && !"expired".equals(normalizedSubscription) && !"trial".equals(normalizedSubscription)) {
            normalizedSubscription = "";
        }

        // Without a subscription, subscriber-only settings fall back to their defaults
        if (!"subscriped".equals(normalizedSubscription)) {
            // Each setting is changed only when it differs from its default. This block runs on
            // every call for a non-subscriber, even when the subscription state is unchanged.
            final DisplaySettings settings = DisplaySettings.getInstance();

            if (!settings.showIntro) {
                settings.setShowIntro(true);
            }

            if (!settings.showFav) {
                settings.setShowFav(true);
            }

            if (settings.showCreationDate) {
                settings.setShowCreationDate(false);
            }

            if (settings.showTags) {
                settings.setShowTags(false);
            }

            if (!settings.showKeyboardBtn) {
                // This flag and the two theme fields below are assigned directly and saved with
                // Database.put, not through a setter.
                settings.showKeyboardBtn = true;
                Database.getInstance().put(settings.showKeyboardBtn ? "1" : "0", "show_keyboardbtn");
            }

            if (!settings.completeQuotes) {
                settings.setCompleteQuotes(true);
            }

            if (settings.avatarWhenExport != 0) {
                settings.setAvatarWhenExport(0);
            }

            if (!settings.exportIgnoreEmptyLine) {
                settings.exportIgnoreEmptyLine = true;
            }

            if (!"small".equals(settings.imageSize)) {
                settings.setImageSize("small");
            }

            if (settings.imageType != 1) {
                settings.setImageType(1);
            }

            // Pro themes fall back to the plain "dark" and "light" themes. applyTheme at the end
            // of the block applies whatever changed.
            if (ThemeManager.getInstance().isProTheme(settings.darkTheme)) {
                settings.darkTheme = "dark";
                Database.getInstance().put("dark", "dark_theme");
            }

            if (ThemeManager.getInstance().isProTheme(settings.lightTheme)) {
                settings.lightTheme = "light";
                Database.getInstance().put("light", "light_theme");
            }

            if (!"other_folder".equals(settings.launchFolder)) {
                settings.setLaunchFolder("other_folder");
            }

            settings.applyTheme();
        }

        boolean changed = false;

        // aiEndAt must not be null here, and neither may newSubscriptionInfo below. A changed AI
        // end date is saved at once and forces the write and event even when the subscription
        // itself is unchanged.
        if (!this.aiEndAt.equals(aiEndAtValue)) {
            this.aiEndAt = aiEndAtValue;
            Database.getInstance().put(this.aiEndAt, "ai_end_at");
            changed = true;
        }

        // Returns without writing or posting when the info, the normalized state and the AI date
        // all match. For example, a repeat call with the same three values ends here, after the
        // settings reset above.
        if (newSubscriptionInfo.equals(subscriptionInfo) && normalizedSubscription.equals(subscription) && !changed) {
            return;
        }

        this.subscription = normalizedSubscription;
        this.subscriptionInfo = newSubscriptionInfo;
        Database.getInstance().put(this.subscription, "subscription");
        Database.getInstance().put(this.subscriptionInfo, "subscription_info");
        ExecutorUtil.execute2("main", new EventPoster(3));
    }

    public void login(String token, String userId) {
        // tokenChanged is true only when going from no token to a token, not when one token
        // replaces another. userChanged needs both the old and the new id to be non-empty and
        // different, so a first login with no stored user id does not count.
        boolean tokenChanged = TextUtils.isEmpty(this.token) && !TextUtils.isEmpty(token);
        boolean userChanged = !TextUtils.isEmpty(userId)
                && !TextUtils.isEmpty(this.userId)
                && !this.userId.equals(userId);

        if (userChanged || tokenChanged) {
            // Invalidate the running sync session
            SyncScheduler scheduler = SyncScheduler.getInstance();
            // Both fields change under stateLock, so another thread holding that lock sees the new
            // generation and the resetting flag together.
            synchronized (scheduler.stateLock) {
                scheduler.generation.incrementAndGet();
                scheduler.resetting = true;
            }
        }

        // The new token is set before the user-switch cleanup, because updateSubscription and
        // updateProfile do nothing while the token is empty.
        this.token = token != null ? token : "";

        if (!TextUtils.isEmpty(userId)) {
            if (userChanged) {
                updateSubscription("", "", "");
                // user_id, login_type, last_installed_ver and token are written after this clear,
                // so they hold the new session's values.
                Database.getInstance().clear();
                TagManager.getInstance().tags = Collections.EMPTY_LIST;
                SheetShortcuts shortcuts = SheetShortcuts.getInstance();
                wm_Application application = wm_Application.instance;
                // Shortcuts are emptied and saved while holding the shortcuts object's lock, then
                // refreshed outside it.
                synchronized (shortcuts) {
                    shortcuts.shortcuts.clear();
                    shortcuts.saveShortcuts();
                }
                shortcuts.refreshShortcuts(application);
                DisplaySettings.getInstance().reset();

                // The previous user's cached avatar, named by the md5 of the old URL, is removed
                // before the profile is blanked.
                if (avatarUrl != null) {
                    String filename = DisplayUtils.md5(avatarUrl);
                    FileCache.getInstance().deleteFile(filename);
                }

                // Blanks the profile fields and stored values. The empty avatar URL makes
                // loadAvatar post its no-avatar event.
                updateProfile("", "", 0, false, "", "",
                        "", 0, "", 0L, 0L, 0L, 0, "", false, "");
            }

            Database.getInstance().put(userId, "user_id");
            this.userId = userId;
            // Tags are reloaded whenever a user id is given, even when it has not changed.
            TagManager.getInstance().refreshTagsAsync(false);
        }

        if (userChanged || tokenChanged) {
            // A changed user or a first token resets login_type to 0 and asks the scheduler to
            // reset its state.
            Database.getInstance().put("0", "login_type");
            loginType = 0;
            SyncScheduler.getInstance().resetState();
        }

        WhatsNewChecker checker = WhatsNewChecker.getInstance();
        Database database = Database.getInstance();
        int newVersion = checker.newVersion;
        // The checker's newVersion is recorded as the last installed version on every login.
        database.put(String.valueOf(newVersion), "last_installed_ver");
        checker.lastInstalledVersion = newVersion;
        // The token is saved last, after any Database.clear above, so it survives a user switch.
        // The raw argument is what gets stored, while the field holds "" for null.
        Database.getInstance().put(token, "token");
    }

    public void logout() {
        SyncScheduler scheduler = SyncScheduler.getInstance();
        // The scheduler is marked before any account data is cleared, as in login.
        synchronized (scheduler.stateLock) {
            scheduler.generation.incrementAndGet();
            scheduler.resetting = true;
        }
        TagManager.getInstance().tags = Collections.EMPTY_LIST;

        if (avatarUrl != null) {
            String filename = DisplayUtils.md5(avatarUrl);
            FileCache.getInstance().deleteFile(filename);
        }

        // This is called while the token is still set, since updateSubscription returns early
        // without one. It resets subscriber-only settings and clears the subscription and the AI
        // date.
        updateSubscription("", "", "");

        // Stored values are cleared key by key rather than with Database.clear. name, avatarUrl
        // and userId stay as they are, both in memory and in storage.
        Database.getInstance().put("", "token");
        Database.getInstance().put("0", "show_bind_email_alert");
        Database.getInstance().put("", "token_seconds");
        Database.getInstance().put("", "sync_settings");
        Database.getInstance().put("", "80percent");
        Database.getInstance().put("", "email");
        email = "";

        Database.getInstance().put("0", "login_type");
        loginType = 0;

        Database.getInstance().put("0", "space");
        Database.getInstance().put("0", "used_space");
        Database.getInstance().put("0", "member_space");
        this.space = 0;
        this.usedSpace = 0;

        Database.getInstance().put("", "lock_password_md5");
        lockPasswordMd5 = "";

        // The in-memory token becomes null, which isLoggedIn and getToken both treat as having no
        // token.
        token = null;
        showBindEmailAlert = false;
        hasReceivedItems = false;
        hasMoreItems = false;
        items = null;
        showPrivacy = false;

        Database.getInstance().put("0", "show_privacy");
        Database.getInstance().put("0", "export_count");
        exportCount = 0;
        lockPasswordMd5 = "";

        Database.getInstance().put("0", "ai_privacy_shown");
        aiPrivacyShown = false;
        CategoryStore.getInstance().setAiLimited(false);

        Database.getInstance().put("", "mobile");
        mobile = "";

        // Shortcuts are refreshed but not emptied, unlike a user switch in login.
        SheetShortcuts.getInstance().refreshShortcuts(wm_Application.instance);
    }

    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

    public boolean isSubscribed() {
        // Only the exact stored spelling "subscriped" counts. "trial" and "expired" do not.
        return "subscriped".equals(subscription);
    }

    public void saveAvatar(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bitmap is encoded as JPEG at quality 100 and then recycled, so the caller must not
        // use it after this call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        byte[] imageBytes = output.toByteArray();
        bitmap.recycle();

        // With no URL yet, a fresh id becomes avatarUrl so the bytes get a cache name that
        // readAvatarBytes can find later.
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = DisplayUtils.newId();
        }

        String filename = DisplayUtils.md5(avatarUrl != null ? avatarUrl : "");
        File destination = (File) FileCache.getInstance().target;
        if (!TextUtils.isEmpty(filename)) {
            if (!destination.exists()) {
                destination.mkdirs();
            }
            File f = new File(destination, filename);
            FileCache.writeBytes(f, imageBytes);
        }

        SyncScheduler scheduler = SyncScheduler.getInstance();
        // The sync_avatar flag is both saved and set on the scheduler, marking the new image for
        // syncing.
        Database.getInstance().put("1", "sync_avatar");
        scheduler.syncAvatar = true;

        ExecutorUtil.execute2("main", new EventPoster(5));
    }

    public void setEmail(String email) {
        // A null e-mail is stored and kept as the empty string.
        Database.getInstance().put(email != null ? email : "", "email");
        this.email = email != null ? email : "";

        ExecutorUtil.execute2("main", new EventPoster(9));
    }

    public void refreshItems(ArrayList items) {
        // The same list object is cleared and refilled, so a list returned earlier by getItems
        // shows the new entries.
        if (this.items != null) {
            this.items.clear();
        } else {
            this.items = new ArrayList();
        }

        if (items == null || items.isEmpty()) {
            hasReceivedItems = false;
            hasMoreItems = false;
        }

        ArrayList notReceivedItems = new ArrayList();
        ArrayList receivedItems = new ArrayList();
        ArrayList otherItems = new ArrayList();

        if (items != null) {
            for (Object object : items) {
                // Each element must be a HashMap whose is_receive and status values are Strings. A
                // missing or non-numeric value parses as 0 through the caught exception.
                HashMap item = (HashMap) object;
                String isReceive = (String) item.get("is_receive");
                int isReceiveValue = 0;
                try {
                    isReceiveValue = Integer.parseInt(isReceive);
                } catch (Exception ignored) {
                }

                String status = (String) item.get("status");
                int statusValue = 0;
                try {
                    statusValue = Integer.parseInt(status);
                } catch (Exception ignored) {
                }

                // A status of 0 sends the entry to otherItems whatever is_receive holds. Among the
                // rest, an is_receive of 0 means the entry has not been received yet.
                if (statusValue == 0) {
                    otherItems.add(item);
                } else if (isReceiveValue == 0) {
                    notReceivedItems.add(item);
                } else {
                    receivedItems.add(item);
                }
            }
        }

        // Keep at most three entries, in priority order
        ArrayList shareItems = new ArrayList();

        if (!notReceivedItems.isEmpty()) {
            if (notReceivedItems.size() >= 3) {
                shareItems.addAll(notReceivedItems.subList(0, 3));
            } else {
                shareItems.addAll(notReceivedItems);
            }
        }

        // Free slots go next to status-0 entries, then to received ones. For example, 1
        // not-received, 4 status-0 and 2 received entries give 1 plus 2 status-0 entries and no
        // received one. 0, 1 and 5 give 1 status-0 entry and 2 received entries.
        if (shareItems.size() < 3) {
            int limit = 3 - shareItems.size();

            if (!otherItems.isEmpty()) {
                if (otherItems.size() <= limit) {
                    shareItems.addAll(otherItems);
                } else {
                    shareItems.addAll(otherItems.subList(0, limit));
                }
            }
        }

        if (otherItems.isEmpty()) {
            noShareItems = true;
        } else {
            noShareItems = false;
        }

        if (shareItems.size() < 3) {
            int limit = 3 - shareItems.size();
            if (!receivedItems.isEmpty()) {
                if (receivedItems.size() <= limit) {
                    shareItems.addAll(receivedItems);
                } else {
                    shareItems.addAll(receivedItems.subList(0, limit));
                }
            }
        }

        this.items.addAll(shareItems);
        // hasReceivedItems ends up true only when some entry has a non-zero status and an
        // is_receive of 0, overriding the reset above. hasMoreItems is changed only by that reset.
        hasReceivedItems = !notReceivedItems.isEmpty();

        ExecutorUtil.execute2("main", new EventPoster(1));
    }

    public void setName(String name) {
        // Null or empty names are ignored. A real name is saved and flagged with sync_username for
        // the scheduler.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        Database.getInstance().put(name, "name");
        this.name = name;

        SyncScheduler scheduler = SyncScheduler.getInstance();
        Database.getInstance().put("1", "sync_username");
        scheduler.syncUsername = true;

        ExecutorUtil.execute2("main", new EventPoster(2));
    }

    public void setShowPrivacy(boolean show) {
        // Writes to Database only when the value actually changes.
        if (showPrivacy != show) {
            showPrivacy = show;
            Database.getInstance().put(showPrivacy ? "1" : "0", "show_privacy");
        }
    }
}

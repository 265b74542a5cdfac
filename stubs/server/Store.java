// Part of the stand-in for the app's backend (see NotesServer). What the server keeps: accounts,
// sign-in tokens and verification codes, and per account its directories (groups), sheets with
// their bodies and history, tags, attachment files, AI chats, devices, settings and orders.
// Everything lives in memory; with a data directory it is also written to state.bin there after
// every change and read back on start.
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store implements Serializable {
    private static final long serialVersionUID = 1L;
    static final SecureRandom RANDOM = new SecureRandom();
    /** Sign-in tokens live a year; jwt/validity reports what is left. */
    static final long TOKEN_SECONDS = 365L * 24 * 3600;
    /** Verification codes are good for ten minutes. */
    static final long CODE_SECONDS = 600;
    /** Trial length of a new account, in days. */
    static final int TRIAL_DAYS = 15;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Map<String, Object>> orders = new HashMap<>();
    transient File dataDir;

    static final class User implements Serializable {
        private static final long serialVersionUID = 1L;
        String id;
        String email = "";
        String password = "";
        String name = "";
        String unionId = "";
        String appleId = "";
        String mobile = "";
        String dirPassword = "";
        int loginType;
        int sex;
        int exportCount;
        boolean aiTip;
        long createdAt;
        /** End of a paid period in epoch seconds; only a test sets it (server.TestAccounts.paidUntil). */
        long paidUntil;
        byte[] avatar;
        int avatarVersion;
        final Map<String, String> settings = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> dirs = new LinkedHashMap<>();
        int dirUsn;
        final Map<String, Sheet> sheets = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> tags = new LinkedHashMap<>();
        final List<String> tagOrder = new ArrayList<>();
        int orderUsn;
        final Map<String, StoredFile> files = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> ai = new LinkedHashMap<>();
    }

    /** One sheet: its metadata as the app sends it, the body as uploaded, and earlier bodies. */
    static final class Sheet implements Serializable {
        private static final long serialVersionUID = 1L;
        final Map<String, Object> meta = new LinkedHashMap<>();
        int usn;
        int contentUsn;
        String zipContent = "";
        String zipMd5 = "";
        /** The body as text when it could be read from zipContent, else null. */
        String text;
        boolean deleted;
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    static final class StoredFile implements Serializable {
        private static final long serialVersionUID = 1L;
        long size;
        byte[] bytes = new byte[0];
        long createdAt;

        boolean complete() {
            return bytes.length >= size;
        }
    }

    static final class Token implements Serializable {
        private static final long serialVersionUID = 1L;
        final String userId;
        final long expiresAt;

        Token(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    static final class Code implements Serializable {
        private static final long serialVersionUID = 1L;
        final String code;
        final long expiresAt;
        long verifiedAt;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static String time(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochSeconds * 1000L));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }

    User newUser() {
        User user = new User();
        user.id = randomHex(12);
        user.createdAt = now();
        users.put(user.id, user);
        return user;
    }

    User byEmail(String email) {
        for (User user : users.values()) {
            if (!user.email.isEmpty() && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    User byToken(String token) {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.expiresAt < now()) {
            return null;
        }
        return users.get(t.userId);
    }

    String issueToken(User user) {
        String token = randomHex(24);
        tokens.put(token, new Token(user.id, now() + TOKEN_SECONDS));
        return token;
    }

    void revokeTokens(String userId) {
        tokens.values().removeIf(t -> t.userId.equals(userId));
    }

    /** Makes a six-digit code for an e-mail address and keeps it for checking. */
    String newCode(String address) {
        return newCode(address, 6);
    }

    /** Makes a code of the given digits (the phone binding screen takes four) and keeps it for checking. */
    String newCode(String address, int digits) {
        String code = String.format("%0" + digits + "d", RANDOM.nextInt((int) Math.pow(10, digits)));
        codes.put(address.toLowerCase(Locale.ROOT), new Code(code, now() + CODE_SECONDS));
        return code;
    }

    Code code(String address) {
        Code c = address == null ? null : codes.get(address.toLowerCase(Locale.ROOT));
        return c == null || c.expiresAt < now() ? null : c;
    }

    void forgetCode(String address) {
        codes.remove(address.toLowerCase(Locale.ROOT));
    }

    /** True when the code matches the last one made for the address and has not run out. */
    boolean checkCode(String address, String code) {
        Code c = code(address);
        return c != null && code != null && c.code.equals(code.trim());
    }

    /** True when the address passed mail/verification within the code's lifetime. */
    boolean verified(String address) {
        Code c = code(address);
        return c != null && c.verifiedAt > 0;
    }

    static Store load(File dataDir) {
        Store store = null;
        if (dataDir != null) {
            File file = new File(dataDir, "state.bin");
            if (file.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    store = (Store) in.readObject();
                } catch (Exception e) {
                    NotesServer.log("could not read " + file + ": " + e);
                }
            }
        }
        if (store == null) {
            store = new Store();
        }
        store.dataDir = dataDir;
        return store;
    }

    void save() {
        if (dataDir == null) {
            return;
        }
        try {
            dataDir.mkdirs();
            File temp = new File(dataDir, "state.bin.tmp");
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
                out.writeObject(this);
            }
            Files.move(temp.toPath(), new File(dataDir, "state.bin").toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            NotesServer.log("could not write state: " + e);
        }
    }
}

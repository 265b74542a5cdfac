// Part of the stand-in for the app's backend (see NotesServer): the account side of
// api.app.example. Sign-in by e-mail works with the codes this server makes and logs (a test reads
// them through NotesServer.lastCode) and with the passwords it was given; WeChat and Apple sign-in
// take the code or id token the app hands in as the account's key. Payment never completes: every
// order stays unpaid, so an account is on trial and then expired. AI answers are a short text built
// from the prompt it was sent.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each backend call by its path. The e-mail code, password, WeChat, Apple and sign-out
 * paths are answered without a token. For everything else, isAccountPath decides whether the path
 * belongs here, and such calls need c.user or get HTTP 401. Any path it does not take returns
 * false, so the next handler can try it. Accounts, codes, tokens, orders and AI results all live
 * in the shared Store, and each new code is handed to NotesServer.codeMade. member is the one
 * source for paid, trial or expired, and it also gates AI, which is refused only at status 2.
 */
final class AccountApi {
    private final NotesServer server;
    private final Store store;

    AccountApi(NotesServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** Answers the call when its path is an account path; false leaves it to the next handler. */
    boolean handle(Call c) {
        String p = c.path;
        // Paths that work without a token.
        if (p.startsWith("mail/register/")) {
            String email = c.rest("mail/register/").trim();
            if (!validEmail(email)) {
                c.fail(400, "invalid email");
            } else if (store.byEmail(email) != null) {
                c.fail(409, "email already registered");
            } else {
                sendCode(email);
                c.ok(null);
            }
            return true;
        }
        if (p.equals("mail")) {
            String email = c.param("email").trim();
            if (!validEmail(email)) {
                c.fail(400, "invalid email");
            } else if ("1".equals(c.param("is_bind")) && store.byEmail(email) != null) {
                c.fail(409, "email already bound");
            } else {
                sendCode(email);
                c.ok(null);
            }
            return true;
        }
        if (p.equals("mail/verification")) {
            String email = c.param("email").trim();
            if (!store.checkCode(email, c.param("code"))) {
                c.fail(400, "wrong verification code");
            } else {
                store.code(email).verifiedAt = Store.now();
                c.ok(null);
            }
            return true;
        }
        if (p.equals("mail/login")) {
            mailLogin(c);
            return true;
        }
        if (p.equals("mail/password")) {
            // Sets the password of the address's account after a code check, making the account
            // if there is none: the last step of registering and of resetting a password.
            String email = c.param("email").trim();
            String password = c.param("password");
            if (!store.checkCode(email, c.param("code"))) {
                c.fail(400, "wrong verification code");
            } else if (password.length() < 6) {
                c.fail(400, "password too short");
            } else {
                Store.User user = store.byEmail(email);
                if (user == null) {
                    user = newEmailUser(email);
                }
                user.password = password;
                store.forgetCode(email);
                c.ok(login(user));
            }
            return true;
        }
        // Real WeChat sign-in trades the one-time code with WeChat for the account's unionid. Here
        // the code itself is stored as unionId, so a device that signs in again with a fresh code
        // gets a new account.
        if (p.startsWith("login/weixin/")) {
            String code = c.rest("login/weixin/");
            Store.User user = null;
            for (Store.User u : store.users.values()) {
                if (u.unionId.equals(code)) {
                    user = u;
                }
            }
            if (code.isEmpty()) {
                c.fail(400, "missing code");
                return true;
            }
            if (user == null) {
                user = store.newUser();
                user.unionId = code;
                user.loginType = 1;
                user.name = "WeChat user";
            }
            c.ok(login(user));
            return true;
        }
        if (p.equals("user/logout")) {
            // Ends this sign-in; answered alike when the token is no longer known.
            if (c.token != null) {
                store.tokens.remove(c.token);
            }
            c.ok(null);
            return true;
        }
        if (p.equals("login/web/apple")) {
            appleLogin(c);
            return true;
        }

        if (!isAccountPath(p)) {
            return false;
        }
        Store.User user = c.user;
        if (user == null) {
            c.http(401, "unauthorized");
            return true;
        }
        if (p.equals("user/info")) {
            c.ok(info(user));
        } else if (p.equals("user/update")) {
            if (c.params.containsKey("name")) {
                user.name = c.param("name");
            }
            byte[] avatar = c.files.get("avatar");
            if (avatar != null) {
                user.avatar = avatar;
                user.avatarVersion++;
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", user.name);
            data.put("avatar", avatarUrl(user));
            c.ok(data);
        } else if (p.equals("user/set")) {
            userSet(c, user);
        } else if (p.equals("user/password")) {
            if (!user.password.isEmpty() && !user.password.equals(c.param("old_password"))) {
                c.fail(400, "wrong password");
            } else if (c.param("password").length() < 6) {
                c.fail(400, "password too short");
            } else {
                user.password = c.param("password");
                c.ok(null);
            }
        } else if (p.equals("user/cancellation")) {
            store.revokeTokens(user.id);
            store.users.remove(user.id);
            c.ok(null);
        } else if (p.equals("mail/bind")) {
            String email = c.param("email").trim();
            Store.User owner = store.byEmail(email);
            if (!store.verified(email)) {
                c.fail(400, "email not verified");
            } else if (owner != null && owner != user) {
                c.fail(409, "email already bound");
            } else {
                user.email = email;
                if (!c.param("password").isEmpty()) {
                    user.password = c.param("password");
                }
                store.forgetCode(email);
                c.ok(info(user));
            }
        } else if (p.equals("relieve/mail")) {
            // The e-mail is let go only while the account has another way to sign in.
            if (user.unionId.isEmpty() && user.appleId.isEmpty()) {
                c.fail(400, "email is the only sign-in");
            } else {
                user.email = "";
                user.password = "";
                c.ok(null);
            }
        } else if (p.startsWith("sms/")) {
            server.codeMade(c.rest("sms/"), store.newCode(c.rest("sms/"), 4));
            c.ok(null);
        } else if (p.equals("bind/sms")) {
            if (!store.checkCode(c.param("mobile"), c.param("code"))) {
                c.fail(400, "wrong verification code");
            } else {
                user.mobile = c.param("mobile");
                c.ok(null);
            }
        } else if (p.equals("jwt/validity")) {
            Store.Token token = store.tokens.get(c.token);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("validity_period", String.valueOf(Math.max(0, token.expiresAt - Store.now())));
            c.ok(data);
        } else if (p.equals("jwt/refresh")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("token", store.issueToken(user));
            c.ok(data);
        } else if (p.startsWith("sync/")) {
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("name", c.param("name"));
            device.put("last_seen", Store.now());
            user.devices.put(c.rest("sync/"), device);
            int count = 0;
            for (Map<String, Object> d : user.devices.values()) {
                if (Store.now() - (Long) d.get("last_seen") < 600) {
                    count++;
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", String.valueOf(count));
            data.put("time", "60000");
            c.ok(data);
        } else if (p.equals("user/member")) {
            c.ok(member(user));
        } else if (p.equals("user/frame") || p.equals("user/notice")) {
            // The app reads both answers as one object with the "bind an e-mail" prompt flag
            // (SettingsDelegate.onLoaded); no prompt and no notices are given.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("is_bind_mail_frame", "0");
            c.ok(data);
        } else if (p.equals("user/image/export")) {
            // Counts the reported export and answers the profile, which the app stores as it does
            // the user/info answer (ResponseDispatcher kind 5).
            user.exportCount++;
            c.ok(info(user));
        } else if (p.equals("activity/tips/code") || p.equals("activity/extend/code") || p.equals("activity/member/code")) {
            // Each account has one invite code, made from its id, unused and its reward not taken
            // (the fields InviteCardAdapter reads); no other codes are handed out.
            List<Object> codes = new ArrayList<>();
            if (p.equals("activity/member/code")) {
                Map<String, Object> code = new LinkedHashMap<>();
                code.put("code", user.id.substring(0, 8).toUpperCase(java.util.Locale.ROOT));
                code.put("status", "0");
                code.put("is_receive", "0");
                codes.add(code);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", codes);
            data.put("end_at", "0");
            c.ok(data);
        } else if (p.startsWith("pay/code/")) {
            c.fail(400, "invalid code");
        } else if (p.startsWith("alipay/app/") || p.startsWith("pay/")) {
            pay(c, user);
        } else if (p.startsWith("order/")) {
            Map<String, Object> order = store.orders.get(c.rest("order/"));
            if (order == null || !user.id.equals(order.get("user_id"))) {
                c.fail(404, "no such order");
            } else {
                Map<String, Object> data = new LinkedHashMap<>(order);
                data.remove("user_id");
                c.ok(data);
            }
        } else if (p.equals("ai-status")) {
            if (aiAllowed(user)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("status", "1");
                c.ok(data);
            } else {
                c.fail(400, "ai limited");
            }
        } else if (p.equals("ai")) {
            ai(c, user);
        } else if (p.equals("ai/results")) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("queue", new ArrayList<>());
            data.put("result", new ArrayList<>(user.ai.values()));
            c.ok(data);
        } else if (p.startsWith("ai/delete/")) {
            user.ai.remove(c.rest("ai/delete/"));
            c.ok(null);
        } else {
            return false;
        }
        return true;
    }

    private static boolean isAccountPath(String p) {
        for (String prefix : new String[]{"user/info", "user/update", "user/set", "user/password", "user/cancellation",
                "mail/bind", "relieve/mail", "sms/", "bind/sms", "jwt/", "sync/", "user/member", "user/frame", "user/notice",
                "user/image/export", "activity/", "pay/", "alipay/app/", "order/", "ai"}) {
            if (p.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void sendCode(String address) {
        server.codeMade(address, store.newCode(address));
    }

    private Store.User newEmailUser(String email) {
        Store.User user = store.newUser();
        user.email = email;
        user.loginType = 3;
        user.name = email.substring(0, email.indexOf('@'));
        return user;
    }

    private Map<String, Object> login(Store.User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", store.issueToken(user));
        data.put("user_id", user.id);
        return data;
    }

    /** Signs in with the account's password, or with a code made for the address. */
    private void mailLogin(Call c) {
        String email = c.param("email").trim();
        Store.User user = store.byEmail(email);
        String code = c.param("code");
        if (!code.isEmpty()) {
            if (!store.checkCode(email, code)) {
                c.fail(400, "wrong verification code");
                return;
            }
            if (user == null) {
                user = newEmailUser(email);
            }
            store.forgetCode(email);
            c.ok(login(user));
            return;
        }
        if (user == null) {
            c.fail(404, "no account for this email");
        } else if (user.password.isEmpty() || !user.password.equals(c.param("password"))) {
            c.fail(403, "wrong password");
        } else {
            c.ok(login(user));
        }
    }

    /**
     * The page Apple's form post lands on: it carries the token and user id in the tags the app's
     * bridge looks for, and hands its markup to the bridge the sign-in WebView registers.
     */
    private void appleLogin(Call c) {
        // Apple's id_token is a signed JWT that a real backend verifies against Apple's keys. Here
        // the string, or the code when no token is given, is taken unchecked.
        String appleId = c.param("id_token").isEmpty() ? c.param("code") : c.param("id_token");
        String body;
        if (appleId.isEmpty()) {
            body = "<p>Sign in with Apple failed.</p>";
        } else {
            Store.User user = null;
            for (Store.User u : store.users.values()) {
                if (u.appleId.equals(appleId)) {
                    user = u;
                }
            }
            if (user == null) {
                user = store.newUser();
                user.appleId = appleId;
                user.loginType = 2;
                user.name = "Apple user";
            }
            body = "<token>" + store.issueToken(user) + "</token><userid>" + user.id + "</userid>";
        }
        String page = "<html><body>" + body
                + "<script>if (window.java_obj) { java_obj.show_token(document.body.innerHTML); }</script></body></html>";
        c.raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    String avatarUrl(Store.User user) {
        return user.avatar == null ? "" : "https://files.app.example/avatar/" + user.id + "-" + user.avatarVersion + ".jpeg";
    }

    private Map<String, Object> info(Store.User user) {
        long used = 0;
        for (Store.StoredFile f : user.files.values()) {
            used += f.bytes.length;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("_id", user.id);
        data.put("name", user.name);
        data.put("avatar", avatarUrl(user));
        data.put("sex", user.sex);
        data.put("is_vvip", user.paidUntil > Store.now() ? "1" : "0");
        data.put("unionid_id", user.unionId);
        data.put("apple_id", user.appleId);
        data.put("email", user.email);
        data.put("login_type", String.valueOf(user.loginType));
        data.put("size", String.valueOf(server.quotaBytes));
        data.put("use_size", String.valueOf(used));
        data.put("member_size", String.valueOf(server.memberQuotaBytes));
        data.put("export_count", String.valueOf(user.exportCount));
        data.put("dir_password", user.dirPassword);
        data.put("is_ai_tip", user.aiTip ? "1" : "0");
        data.put("mobile", user.mobile);
        return data;
    }

    /** Reads and writes the synced settings; only keys ever set come back. */
    private void userSet(Call c, Store.User user) {
        if (c.params.containsKey("dir_password")) {
            String old = c.param("old_dir_password_md5");
            if (!user.dirPassword.isEmpty() && !SheetZip.md5(user.dirPassword).equalsIgnoreCase(old)) {
                c.fail(400, "wrong folder password");
                return;
            }
            user.dirPassword = c.param("dir_password");
        }
        if (c.params.containsKey("is_ai_tip")) {
            user.aiTip = "1".equals(c.param("is_ai_tip"));
        }
        for (String key : new String[]{"footer", "readingspeed", "image_size"}) {
            if (c.params.containsKey(key)) {
                user.settings.put(key, c.param(key));
            }
        }
        Map<String, Object> data = new LinkedHashMap<>(user.settings);
        data.put("is_ai_tip", user.aiTip ? "1" : "0");
        c.ok(data);
    }

    /** status 0 trial (with the days left), 1 paid, 2 expired; times in epoch seconds. */
    Map<String, Object> member(Store.User user) {
        long now = Store.now();
        long trialEnd = user.createdAt + Store.TRIAL_DAYS * 86400L;
        Map<String, Object> data = new LinkedHashMap<>();
        if (user.paidUntil > now) {
            data.put("status", "1");
            data.put("end_at", String.valueOf(user.paidUntil));
            data.put("ai_end_at", String.valueOf(user.paidUntil));
        } else if (now < trialEnd) {
            data.put("status", "0");
            data.put("trial", String.valueOf((trialEnd - now + 86399) / 86400));
            data.put("end_at", String.valueOf(trialEnd));
        } else {
            long end = Math.max(trialEnd, user.paidUntil);
            data.put("status", "2");
            data.put("end_at", String.valueOf(end));
        }
        return data;
    }

    private boolean aiAllowed(Store.User user) {
        return !"2".equals(member(user).get("status"));
    }

    /** Every order is made and left unpaid (status "0"). */
    private void pay(Call c, Store.User user) {
        String sn = "SN" + Store.randomHex(8);
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("order_sn", sn);
        order.put("status", "0");
        order.put("commodity_price", "0.00");
        order.put("user_id", user.id);
        store.orders.put(sn, order);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_sn", sn);
        if (c.path.startsWith("alipay/app/")) {
            // Alipay's app payment needs a signed order string with biz_content, sign and
            // sign_type. This one carries none of them, so only the PayTask stub, which fails
            // every order, can take it.
            data.put("orderStr", "app_id=stand-in&method=alipay.trade.app.pay&out_trade_no=" + sn);
        } else if (c.path.startsWith("pay/app/")) {
            data.put("appid", "stand-in");
            data.put("partnerid", "stand-in");
            data.put("prepayid", sn);
            data.put("package", "Sign=WXPay");
            data.put("noncestr", Store.randomHex(8));
            data.put("timestamp", String.valueOf(Store.now()));
            // WeChat Pay expects sign to be a signature over the other fields made with the
            // merchant key. Random hex is not one that WeChat Pay can verify.
            data.put("sign", Store.randomHex(16));
        } else {
            data.put("url", "weixin://wxpay/bizpayurl?pr=" + sn);
        }
        c.ok(data);
    }

    /**
     * Takes an AI task {key, type, messages} and answers it at once; ai/results hands the
     * conversation back with the answer as the last, "assistant", message.
     */
    private void ai(Call c, Store.User user) {
        if (!aiAllowed(user)) {
            c.fail(400, "ai limited");
            return;
        }
        Object task = Json.tryParse(c.param("task"));
        if (!(task instanceof Map)) {
            c.fail(400, "missing task");
            return;
        }
        Map<?, ?> t = (Map<?, ?>) task;
        String key = t.get("key") == null ? "" : String.valueOf(t.get("key"));
        String type = t.get("type") == null ? "" : String.valueOf(t.get("type"));
        if (key.isEmpty()) {
            c.fail(400, "missing key");
            return;
        }
        Object raw = t.get("messages");
        Object parsed = raw instanceof String ? Json.tryParse((String) raw) : raw;
        List<Object> messages = new ArrayList<>();
        String prompt = raw instanceof String ? (String) raw : "";
        if (parsed instanceof List) {
            messages.addAll((List<?>) parsed);
            for (Object m : messages) {
                if (m instanceof Map && "user".equals(((Map<?, ?>) m).get("role"))) {
                    prompt = String.valueOf(((Map<?, ?>) m).get("content"));
                }
            }
        } else {
            Map<String, Object> asked = new LinkedHashMap<>();
            asked.put("role", "user");
            asked.put("content", prompt);
            messages.add(asked);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("role", "assistant");
        answer.put("content", answer(type, prompt));
        messages.add(answer);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("key", key);
        result.put("type", type);
        result.put("messages", Json.write(messages));
        user.ai.put(key, result);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("key", key);
        c.ok(data);
    }

    static String answer(String type, String prompt) {
        String topic = prompt.trim().replaceAll("\\s+", " ");
        if (topic.length() > 120) {
            topic = topic.substring(0, 120);
        }
        if ("ext_node".equals(type)) {
            List<Object> items = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                items.add(topic + " " + i);
            }
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("newly-generated result items", items);
            return Json.write(content);
        }
        return "About \"" + topic + "\": this is the stand-in server's answer.";
    }
}

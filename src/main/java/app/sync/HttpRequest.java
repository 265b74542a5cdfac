/*
 * Builds one HTTPS request, encoding its body once in the constructor, and reports the outcome to
 * a ResultListener2 as a code, message and data triple. The constructor picks the encoding from
 * the params map: multipart when any value is a byte array, the verbatim text of a "raw#" entry,
 * or URL-encoded form pairs otherwise. The result is stored in body and contentType. requestV1 and
 * requestV2 either queue an ApiPing under threadKey or call execute directly. execute builds the
 * URL, sends body, parses the JSON reply and calls the listener, using -100, -401 and -413 for a
 * failure, HTTP 401 and HTTP 413.
 */
package app.sync;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.apiclient.StringUtils;

public final class HttpRequest {
    public final ResultListener2 listener;
    public final String path;
    public final String method;
    public final String token;
    public final boolean readErrorBody;
    /**
     * Stays null when params is null, which makes execute send a GET unless method is set.
     */
    public ByteArrayOutputStream body;
    public String contentType;
    /**
     * Set only when a "raw#" key is met without files; execute then forces Content-Type to
     * text/plain.
     */
    public boolean rawBody;
    /**
     * The two main constructors give this a non-null default, so requests are queued on
     * ExecutorUtil; only a null key passed to the five-argument constructor makes requestV1 and
     * requestV2 run execute on the calling thread.
     */
    public String threadKey;

    /**
     * Leaves method null and readErrorBody false, so execute picks POST or GET from whether params
     * produced a body.
     */
    public HttpRequest(String path, String token, HashMap params, ResultListener2 listener) {
        this(path, token, null, params, false, listener);
    }

    /**
     * Keys must be Strings, and outside multipart mode every value is cast to String, so other
     * value types must only appear alongside a byte array.
     */
    public HttpRequest(String path, String token, String method, HashMap params, boolean readErrorBody, ResultListener2 listener) {
        this.body = null;
        rawBody = false;
        threadKey = "co.renbevio.android.api_thread";

        this.listener = listener;
        this.path = path;
        this.token = token;
        this.method = method;
        this.readErrorBody = readErrorBody;

        if (params != null) {
            boolean hasFile = false;
            // A single byte array anywhere switches every parameter of the request to multipart
            // encoding.
            for (Object value : params.values()) {
                if (value instanceof byte[]) {
                    hasFile = true;
                    break;
                }
            }

            body = new ByteArrayOutputStream();
            String boundary = null;

            if (hasFile) {
                // The same boundary separates every part and ends the body.
                boundary = DisplayUtils.randomString();
                contentType = StringUtils.concat("multipart/form-data; boundary=", boundary);
            }

            Set<String> keys = params.keySet();
            for (String key : keys) {
                // An entry "content_type#" plus a file key holds that file's MIME type; it is read
                // with the file and is never sent as a field of its own.
                if (key.startsWith("content_type#")) {
                    continue;
                }
                if (hasFile) {
                    Object value = params.get(key);
                    if (value instanceof byte[]) { // file
                        final String type = (String) params.get("content_type#" + key);

                        // Only JPEG and PNG get an extension, e.g. "image/png" yields the random
                        // name plus ".png"; other types keep the bare random name.
                        String name = DisplayUtils.randomString();
                        if ("image/jpeg".equals(type)) {
                            name = StringUtils.appendExtension(name, ".jpeg");
                        } else if ("image/png".equals(type)) {
                            name = StringUtils.appendExtension(name, ".png");
                        }

                        try {
                            // Each file part is the boundary line, disposition and type headers, a
                            // blank line, the raw bytes and a closing CRLF.
                            body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                            body.write(("Content-Disposition: form-data; name=" + key + "; filename=" + name + "\r\n").getBytes(StandardCharsets.UTF_8));
                            body.write(("Content-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                            body.write((byte[]) value);
                            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // ignored
                        }
                    } else { // other parameters
                        try {
                            body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                            body.write(("Content-Disposition: form-data; name=" + key + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                            // %s renders any object through its string form, so non-String values
                            // need no cast here, unlike the form branch below.
                            body.write(String.format("%s\r\n", value).getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                } else {
                    // The "raw#" value becomes the request body verbatim, with null treated as
                    // empty.
                    if (key.equals("raw#")) {
                        String body = (String) params.get(key);
                        if (body == null) {
                            body = "";
                        }
                        try {
                            this.body.write(body.getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // ignored
                        }
                        rawBody = true;
                    } else {
                        final String value = (String) params.get(key);
                        // A null value is encoded as empty text, so the pair still appears as
                        // "key=".
                        final String v = DisplayUtils.urlEncode(value == null ? "" : value);
                        try {
                            // A separator goes in only once the body is non-empty, so a=1 then b=2
                            // gives "a=1&b=2"; HashMap iteration order decides the pair order.
                            final int bodyLength = this.body.size();
                            if (bodyLength > 0) {
                                this.body.write("&".getBytes(StandardCharsets.UTF_8));
                            }
                            this.body.write((key + "=" + v).getBytes(StandardCharsets.UTF_8));
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                }
            }

            if (hasFile) {
                try {
                    // The final delimiter is the boundary followed by "--", which closes the
                    // multipart body.
                    body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // ignored
                }
            }

            // The form Content-Type is set only when an explicit method was given; with method
            // null a form body is sent without a Content-Type from this class.
            if (!hasFile && this.method != null && !rawBody) {
                contentType = "application/x-www-form-urlencoded; charset=utf-8";
            }
        }
    }

    /**
     * Same as the four-argument form but replaces the default threadKey; passing null here makes
     * the request methods call execute inline.
     */
    public HttpRequest(String path, String token, HashMap params, String threadKey, ResultListener2 listener) {
        this(path, token, null, params, false, listener);
        this.threadKey = threadKey;
    }

    /**
     * Joins lines with no separators, so line breaks in the response are dropped; an IOException
     * mid-read returns the text read so far, and only a null stream gives null.
     */
    public static String readStream(InputStream in) {
        if (in == null) {
            return null;
        }
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // ignored
        }
        return sb.toString();
    }

    /**
     * Treats empty input and the literal texts "null" and "<null>" alike, so execute turns such
     * placeholder messages into an empty message.
     */
    public static boolean isNullString(String value) {
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        if (value.equals("null") || value.equals("<null>")) {
            return true;
        }
        return false;
    }

    /**
     * Targets version v2 on the fixed API host, either inline or through an ApiPing queued under
     * threadKey.
     */
    public void requestV2() {
        if (threadKey != null) {
            ExecutorUtil.execute2(threadKey, new ApiPing(this, 1));
        } else {
            execute("api.app.example", "v2");
        }
    }

    public void requestV1() {
        if (threadKey != null) {
            ExecutorUtil.execute2(threadKey, new ApiPing(this, 0));
        } else {
            execute("api.app.example", null);
        }
    }

    public void execute(String server, String version) {
        final ResultListener2 l = listener;
        // set once the listener has been called, so later failures do not report -100 as well
        boolean handled = false;
        HttpsURLConnection conn = null;
        try {
            try {
                URL url;

                if (server.startsWith("http")) {
                    // Only this storage prefix gets path appended; any other full URL is used
                    // exactly as given and path is ignored.
                    if (server.startsWith("https://storage.app.example/data_v2/")) {
                        url = new URL(server + path);
                    } else {
                        url = new URL(server);
                    }
                } else {
                    final String prefix = path.startsWith("login") ? "app" : "api";
                    if (TextUtils.isEmpty(version)) {
                        version = "v1";
                    }
                    url = new URL("https://" + server + "/" + prefix + "/" + version + "/" + path);

                }

                conn = (HttpsURLConnection) url.openConnection();
                // Read timeout is 60 seconds and connect timeout 30 seconds.
                conn.setReadTimeout(60 * 1000);
                conn.setConnectTimeout(30 * 1000);
                conn.setUseCaches(false);
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                }
                // Sends "6" for tablets and "4" for other devices.
                conn.setRequestProperty("platform", DisplayUtils.isTabletDevice() ? "6" : "4");
                conn.setRequestProperty("ver", "2");
                // Set after the earlier Content-Type, so this value replaces it for raw bodies.
                if (rawBody) {
                    conn.setRequestProperty("Content-Type", "text/plain");
                }

                if ("PATCH".equals(method)) {
                    // HttpURLConnection refuses PATCH: it goes as POST and the server reads the
                    // method from this header.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                } else if (method != null) {
                    conn.setRequestMethod(method);
                } else if (body != null) {
                    conn.setRequestMethod("POST");
                } else {
                    conn.setRequestMethod("GET");
                }

                if (body != null) {
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    final DataOutputStream out = new DataOutputStream(os);
                    out.write(body.toByteArray());
                    out.flush();
                    out.close();
                }

                // Blocks until the server answers; the status then selects one of the branches
                // below.
                final int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    String response;
                    try (InputStream in = conn.getInputStream()) {
                        response = readStream(in);
                    }
                    // readStream returns null only for a null stream.
                    if (response == null) {
                        handled = true;
                        if (l != null) {
                            l.onResult(-100, null, null);
                        }
                        return;
                    }
                    final JSONObject json = new JSONObject(response);
                    final String msg = json.optString("msg");
                    // Code is read as text and parsed so that both "0" and 0 in the JSON work; a
                    // missing or unparsable code stays 0.
                    final String codeText = json.optString("code");
                    final String sessionKey = Database.sessionKey;
                    int code = 0;
                    try {
                        code = Integer.parseInt(codeText);
                    } catch (Exception e) {
                        // ignored
                    }
                    Object data = json.opt("data");
                    String message = "";
                    if (!isNullString(msg)) {
                        message = msg;
                    }
                    if (data != null) {
                        // A literal "<null>" text in data is passed on as null.
                        if (data.equals("<null>")) {
                            data = null;
                        }
                    }
                    // Marked before the callback, so an exception thrown inside the listener is
                    // swallowed below without a second -100 report.
                    handled = true;
                    if (l != null) {
                        l.onResult(code, message, data);
                    }
                } else if (this.readErrorBody) {
                    final String response = readStream(conn.getErrorStream());
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            final JSONObject json = new JSONObject(response);
                            // The message prefers "msg", then "message"; the code falls back to
                            // the HTTP status.
                            final String msg = json.optString("msg", json.optString("message", ""));
                            final int code = json.optInt("code", responseCode);
                            Object data = json.opt("data");
                            if (data == JSONObject.NULL) {
                                data = null;
                            }
                            if (l != null) {
                                l.onResult(code, msg, data);
                            }
                            // Returns before the fallback report; the finally block still
                            // disconnects.
                            return;
                        } catch (Exception e) {
                            // falls back to reporting the plain status code
                        }
                    }
                    // An empty or non-JSON error body ends here, reporting the plain status with
                    // an empty message.
                    handled = true;
                    if (l != null) {
                        l.onResult(responseCode, "", null);
                    }
                } else if (responseCode == 401) {
                    handled = true;
                    if (l != null) {
                        l.onResult(-401, null, null);
                    }
                } else if (responseCode == 413) {
                    handled = true;
                    if (l != null) {
                        l.onResult(-413, null, null);
                    }
                } else {
                    handled = true;
                    if (l != null) {
                        l.onResult(-100, null, null);
                    }
                }
            } catch (Exception e) {
                // ignored
            }
            // Any exception before a callback, such as a bad URL, an I/O failure or unparsable
            // JSON, ends as -100.
            if (!handled && l != null) {
                l.onResult(-100, null, null);
            }
        } finally {
            // Runs on every exit path, including the early returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

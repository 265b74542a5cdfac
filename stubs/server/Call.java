// Part of the stand-in for the app's backend (see NotesServer). One request as the app's
// HttpRequest sends it (form fields, multipart with files, a raw JSON body, or a query string)
// and the answer that goes back. API answers are {"code", "msg", "data"} with HTTP 200, the code
// inside saying how it went ("success" with 200); a bad token is a real HTTP 401 and an oversized
// upload a real HTTP 413, which the app's HttpRequest reports as -401 and -413.
package server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {
    final String method;
    final String host;
    /** The path after the /api/v1/ (or /api/v2/, /app/v1/) prefix, or the whole path on other hosts; still URL-encoded (rest decodes). */
    final String path;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final byte[] body;
    String token;
    Store.User user;

    int status = 200;
    String contentType = "application/json; charset=utf-8";
    byte[] answer = new byte[0];

    Call(String method, String host, String path, String query, String requestType, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.body = body;
        parseForm(query);
        String type = requestType == null ? "" : requestType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            int at = type.indexOf("boundary=");
            if (at >= 0) {
                parseMultipart(requestType.substring(at + 9).trim());
            }
        } else if (type.startsWith("text/plain") || type.startsWith("application/json") || text().trim().startsWith("{")) {
            Object json = Json.tryParse(text());
            if (json instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) json).entrySet()) {
                    Object value = entry.getValue();
                    params.put(String.valueOf(entry.getKey()), value == null ? "" : value instanceof String ? (String) value : Json.write(value));
                }
            }
        } else {
            parseForm(text());
        }
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    String param(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /** The path segment after a prefix, URL-decoded: rest("tags/") of "tags/a%20b" is "a b". */
    String rest(String prefix) {
        return decode(path.substring(prefix.length()));
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /**
     * Parts are found by the boundary; a part after a closing "--boundary--" is read as well,
     * since the app writes one after each file part. Names may be quoted or not.
     */
    private void parseMultipart(String boundary) {
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        int at = indexOf(body, marker, 0);
        while (at >= 0) {
            int start = at + marker.length;
            int next = indexOf(body, marker, start);
            int end = next < 0 ? body.length : next;
            if (start + 2 <= end && body[start] == '-' && body[start + 1] == '-') {
                at = next;
                continue;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            if (headerEnd < 0 || headerEnd > end) {
                at = next;
                continue;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = end;
            if (dataEnd - 2 >= dataStart && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            String name = headerValue(headers, "name");
            if (name != null) {
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                if (headerValue(headers, "filename") != null) {
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static String headerValue(String headers, String key) {
        for (String piece : headers.split("[;\r\n]")) {
            String p = piece.trim();
            int colon = p.indexOf(':');
            if (colon >= 0 && p.toLowerCase().startsWith("content-disposition")) {
                p = p.substring(colon + 1).trim();
            }
            if (p.startsWith(key + "=")) {
                String value = p.substring(key.length() + 1).trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ----- answers

    void ok(Object data) {
        reply(200, "success", data);
    }

    void reply(int code, String msg, Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("msg", msg);
        envelope.put("data", data);
        answer = Json.write(envelope).getBytes(StandardCharsets.UTF_8);
    }

    void fail(int code, String msg) {
        reply(code, msg, null);
    }

    /** A real HTTP status (401, 404, 413) with the same envelope as its body. */
    void http(int status, String msg) {
        this.status = status;
        reply(status, msg, null);
    }

    void raw(String type, byte[] bytes) {
        contentType = type;
        answer = bytes;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

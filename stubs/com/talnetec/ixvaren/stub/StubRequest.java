// Stand-in for the app's backend server: one parsed call (root, path, headers, query/form/multipart/JSON parameters, uploaded files).
package com.talnetec.ixvaren.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app sends form posts (HttpUtil.post), multipart uploads (HttpUtil.upload: the file part's
 * Content-Disposition is written as {@code form-data; name="F"; filename="N"}), JSON
 * bodies (HttpUtil.bodyPost: education, newsfeed comments) and GETs with a query. All of them end
 * up in one flat parameter map; the uploaded files are kept by the server under upload/.
 */
public class StubRequest {

    /** One uploaded file part, already kept by the server. */
    public static class Upload {
        public final String field;
        public final String fileName;
        public final String contentType;
        public final byte[] data;
        /** Name under upload/, e.g. "3_face.jpg". */
        public String storedName;
        /** Full address it is served back at. */
        public String url;

        Upload(String field, String fileName, String contentType, byte[] data) {
            this.field = field;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    public final String httpMethod;
    public final BackendStub.Root root;
    /** Path below the root's prefix, slashes collapsed, no leading slash: "index.php/api/UserApi/user_info". */
    public final String path;
    final Map<String, List<String>> headers;
    final Map<String, String> params = new LinkedHashMap<>();
    final Map<String, String> pathParams = new LinkedHashMap<>();
    final List<Upload> uploads = new ArrayList<>();
    byte[] body = new byte[0];
    JsonElement jsonBody;
    /** Filled by the route for main-root API calls: index.php/api/MODULE/METHOD. */
    public String module;
    public String method;

    StubRequest(String httpMethod, BackendStub.Root root, String path, Map<String, List<String>> headers) {
        this.httpMethod = httpMethod;
        this.root = root;
        this.path = path;
        this.headers = headers;
    }

    /** A parameter from the query, the form, the multipart fields or a JSON object body; null if absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        String v = params.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A parameter the call cannot do without: a refusal (code 09999) when it is missing or empty. */
    public String required(String name) throws StubError {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            throw StubError.biz(StubError.CODE_FAILURE, "missing parameter: " + name);
        }
        return v;
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** A {name} segment of the route pattern. */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    /** A request header (case-insensitive), null if absent. */
    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                return e.getValue().get(0);
            }
        }
        return null;
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    /** The uploaded file sent under this form field, or null. */
    public Upload upload(String field) {
        for (Upload u : uploads) {
            if (u.field.equals(field)) return u;
        }
        return null;
    }

    /** The body parsed as JSON when it was sent as application/json, else null. */
    public JsonElement jsonBody() {
        return jsonBody;
    }

    public byte[] body() {
        return body;
    }

    // ------------------------------------------------------------------ parsing

    void parseQuery(String rawQuery) {
        putUrlEncoded(rawQuery);
    }

    void parseBody(String contentType, byte[] data) {
        body = data;
        if (data.length == 0) return;
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/")) {
            String boundary = attribute(contentType, "boundary");
            if (boundary != null) parseMultipart(boundary, data);
        } else if (type.contains("json")) {
            String text = new String(data, StandardCharsets.UTF_8);
            try {
                jsonBody = JsonParser.parseString(text);
                if (jsonBody.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> e : jsonBody.getAsJsonObject().entrySet()) {
                        JsonElement v = e.getValue();
                        params.put(e.getKey(), v.isJsonNull() ? null
                                : v.isJsonPrimitive() ? v.getAsString() : v.toString());
                    }
                }
            } catch (RuntimeException e) {
                jsonBody = null;
            }
        } else {
            // HttpUtil.post's FormBody, and a bare POST without a type
            putUrlEncoded(new String(data, StandardCharsets.UTF_8));
        }
    }

    private void putUrlEncoded(String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private void parseMultipart(String boundary, byte[] data) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(data, start);
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            int end = next;
            // the CRLF before the delimiter belongs to it
            if (end >= 2 && data[end - 2] == '\r' && data[end - 1] == '\n') end -= 2;
            else if (end >= 1 && data[end - 1] == '\n') end -= 1;
            readPart(data, start, end);
            pos = next;
        }
    }

    private void readPart(byte[] data, int start, int end) {
        int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int contentStart;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(data, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > end) return;
            contentStart = headerEnd + 2;
        } else {
            contentStart = headerEnd + 4;
        }
        String headerText = new String(data, start, headerEnd - start, StandardCharsets.UTF_8);
        String disposition = null;
        String partType = null;
        for (String line : headerText.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (key.equalsIgnoreCase("Content-Disposition")) disposition = value;
            else if (key.equalsIgnoreCase("Content-Type")) partType = value;
        }
        if (disposition == null) return;
        Matcher nameMatcher = NAME.matcher(disposition);
        if (!nameMatcher.find()) return;
        String name = nameMatcher.group(1);
        byte[] content = new byte[Math.max(0, end - contentStart)];
        System.arraycopy(data, contentStart, content, 0, content.length);
        Matcher fileMatcher = FILE_NAME.matcher(disposition);
        if (fileMatcher.find()) {
            uploads.add(new Upload(name, fileMatcher.group(1), partType, content));
        } else {
            params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int skipLineEnd(byte[] data, int i) {
        if (i < data.length && data[i] == '\r') i++;
        if (i < data.length && data[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String attribute(String headerValue, String name) {
        for (String part : headerValue.split(";")) {
            String p = part.trim();
            if (p.regionMatches(true, 0, name + "=", 0, name.length() + 1)) {
                String v = p.substring(name.length() + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    /** Decodes %XX in a path (a '+' stays a '+'). */
    static String decodePath(String raw) {
        return decode(raw.replace("+", "%2B"));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A JSON object of the parameters, for a handler that keeps them as sent. */
    public JsonObject paramsAsJson() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : params.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }
}

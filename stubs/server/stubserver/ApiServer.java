package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the app's API server (which cannot be had here): a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the API names the app calls from an in-memory {@link Store}.
 * Requests are routed by API name (the URL path after the base URL); POST form bodies and GET query
 * strings give the parameters; replies are JSON with result ("OK" on success), errorCode and
 * errorMessage. A `connect.sid` cookie, set by `login`, names the caller's session. The web pages
 * that the app opens (terms.html, privacy.html) are files in stubs/server/pages.
 *
 * Each area registers its API names in its own file (CoreApi, ContactsApi, ...) with one line in
 * the constructor below. Start alone with `main` (port from appconfig_server_base_url).
 */
public class ApiServer {
    public static final String APPCONFIG = "src/main/res/values/appconfig.xml";
    public static final String COOKIE_NAME = "connect.sid";
    public static final String PAGES = "stubs/server/pages";

    /** Answers one API call: a JsonObject (result OK is added when absent), a byte[] (raw reply), null (plain OK) or any object Gson can write. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** An API-level refusal: HTTP 200 with result "FAILED", or the given HTTP status when not 200. */
    public static class ApiError extends RuntimeException {
        public final int code;
        public final int httpStatus;

        public ApiError(int code, String message) {
            this(code, message, 200);
        }

        public ApiError(int code, String message, int httpStatus) {
            super(message);
            this.code = code;
            this.httpStatus = httpStatus;
        }
    }

    /** One request as a handler sees it. */
    public static class Call {
        public final String api;
        public final Map<String, String> params;
        public final Store store;
        /** Files of a multipart/form-data request, by field name. */
        public final Map<String, byte[]> uploads = new HashMap<>();
        final String sid;
        String newSid;

        Call(String api, Map<String, String> params, Store store, String sid) {
            this.api = api;
            this.params = params;
            this.store = store;
            this.sid = sid;
        }

        /** The parameter, or null. */
        public String param(String name) {
            return params.get(name);
        }

        /** The parameter; an error reply when it is missing or empty. */
        public String require(String name) {
            String v = params.get(name);
            if (v == null || v.isEmpty()) {
                throw new ApiError(400, "Missing parameter " + name);
            }
            return v;
        }

        /** The session named by the request's cookie, or null. */
        public Store.Session session() {
            return sid == null ? null : store.sessions.get(sid);
        }

        /** The signed-in session; "Not Logged In" otherwise. */
        public Store.Session requireSession() {
            Store.Session s = session();
            if (s == null || store.user(s.userId) == null) {
                throw new ApiError(401, "Not Logged In");
            }
            return s;
        }

        /** The signed-in user's stored record. */
        public JsonObject me() {
            return store.user(requireSession().userId);
        }

        /** The organization the session has signed in to; "Not Logged In" before signInToOrg. */
        public String orgId() {
            Store.Session s = requireSession();
            if (s.orgId == null) {
                throw new ApiError(401, "Not Logged In");
            }
            return s.orgId;
        }

        /** Opens a new session for the user and sets its cookie on the reply. */
        public Store.Session startSession(String userId) {
            newSid = UUID.randomUUID().toString();
            Store.Session s = new Store.Session(userId);
            store.sessions.put(newSid, s);
            return s;
        }

        /** Ends the caller's session. */
        public void endSession() {
            if (sid != null) {
                store.sessions.remove(sid);
            }
        }

        /** A success reply to add fields to. */
        public JsonObject ok() {
            JsonObject o = new JsonObject();
            o.addProperty("result", "OK");
            o.addProperty("errorCode", 0);
            o.addProperty("errorMessage", "");
            return o;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Handler> handlers = new HashMap<>();
    private volatile Store store;
    private HttpServer http;

    public ApiServer(Store store) {
        this.store = store;
        CoreApi.register(this);
        CalendarApi.register(this);
        ContactsApi.register(this);
        MessagingApi.register(this);
        AlertsApi.register(this);
        HomeApi.register(this);
    }

    public void register(String api, Handler handler) {
        handlers.put(api, handler);
    }

    public Store store() {
        return store;
    }

    /** Replaces the data (e.g. a fresh store from the seed for each test). */
    public void setStore(Store store) {
        this.store = store;
    }

    /** The port of appconfig_server_base_url, the setting the app reads. */
    public static int configuredPort() {
        try {
            String xml = new String(Files.readAllBytes(Paths.get(APPCONFIG)), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("name=\"appconfig_server_base_url\"[^>]*>\\s*([^<\\s]+)").matcher(xml);
            if (!m.find()) {
                throw new IllegalStateException("appconfig_server_base_url not found in " + APPCONFIG);
            }
            int port = URI.create(m.group(1)).getPort();
            return port > 0 ? port : 80;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + APPCONFIG, e);
        }
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String api = uri.getPath().replaceFirst("^/+", "");
            Map<String, String> params = new HashMap<>();
            parseForm(uri.getRawQuery(), params);
            Map<String, byte[]> uploads = new HashMap<>();
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (Multipart.is(type)) {
                    Multipart.parse(body, type, params, uploads);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
            }
            Handler h = handlers.get(api);
            // The web pages that the app's settings open, one file each
            Path page = Paths.get(PAGES, api);
            if (h == null && api.matches("[\\w-]+\\.html") && Files.isRegularFile(page)) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page));
                return;
            }
            if (h == null) {
                send(ex, 404, "text/plain", ("No API " + api).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Store st = store;
            Call call = new Call(api, params, st, cookie(ex));
            call.uploads.putAll(uploads);
            Object reply;
            try {
                synchronized (st) {
                    reply = h.handle(call);
                }
            } catch (ApiError e) {
                if (e.httpStatus != 200) {
                    send(ex, e.httpStatus, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JsonObject o = new JsonObject();
                o.addProperty("result", "FAILED");
                o.addProperty("errorCode", e.code);
                o.addProperty("errorMessage", e.getMessage());
                reply = o;
            }
            if (call.newSid != null) {
                ex.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + call.newSid + "; Path=/; HttpOnly");
            }
            if (reply instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) reply);
                return;
            }
            JsonElement json = reply == null ? call.ok() : gson.toJsonTree(reply);
            if (json.isJsonObject() && !json.getAsJsonObject().has("result")) {
                JsonObject o = call.ok();
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    o.add(e.getKey(), e.getValue());
                }
                json = o;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String cookie(HttpExchange ex) {
        List<String> values = ex.getRequestHeaders().get("Cookie");
        if (values != null) {
            for (String v : values) {
                for (String part : v.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equalsIgnoreCase(COOKIE_NAME)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Store.fromSeed());
        int port = configuredPort();
        server.start(port);
        System.out.println("Replacement API server on http://localhost:" + port + "/ (seed " + Store.SEED + ")");
    }
}

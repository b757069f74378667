package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory data of the replacement API server, loaded from the seed file (stubs/server/seed.json).
 * Each top-level array of the seed is a table of JSON records (users, orgs, groups, ...); an area
 * reads its own with {@link #table(String)} (an absent table starts empty). Users carry their
 * password and their role in each organization (orgRoles) only here: replies go through
 * {@link #publicUser}. Callers hold the store's lock (ApiServer does for each call).
 */
public class Store {
    public static final String SEED = "stubs/server/seed.json";

    /** A signed-in caller, named by its connect.sid cookie. */
    public static class Session {
        public final String userId;
        public String orgId;
        public String deviceId;

        Session(String userId) {
            this.userId = userId;
        }
    }

    public final Map<String, List<JsonObject>> tables = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    /** Password reset codes by lower-case email. */
    public final Map<String, String> resetCodes = new HashMap<>();
    /** Stored files by name (getFile). */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1000;

    public static Store fromSeed() {
        try {
            return new Store(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SEED, e);
        }
    }

    public Store(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            List<JsonObject> rows = table(e.getKey());
            for (JsonElement row : e.getValue().getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
            }
        }
    }

    public List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first record of the table whose field equals the value (ignoring case), or null. */
    public JsonObject find(String table, String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonObject row : table(table)) {
            if (row.has(field) && !row.get(field).isJsonNull() && value.equalsIgnoreCase(row.get(field).getAsString())) {
                return row;
            }
        }
        return null;
    }

    public JsonObject user(String userId) {
        return find("users", "userId", userId);
    }

    public JsonObject userByEmail(String email) {
        return find("users", "email", email);
    }

    public JsonObject org(String orgId) {
        return find("orgs", "orgId", orgId);
    }

    public JsonObject group(String groupId) {
        return find("groups", "groupId", groupId);
    }

    /** The user's role in the organization, or null when not a member. */
    public String role(JsonObject user, String orgId) {
        JsonObject roles = user.getAsJsonObject("orgRoles");
        return roles == null || orgId == null || !roles.has(orgId) ? null : roles.get(orgId).getAsString();
    }

    /** The user as replies show it: no password or role table; role = the role in the given org. */
    public JsonObject publicUser(JsonObject user, String orgId) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        o.remove("orgRoles");
        String role = role(user, orgId);
        o.addProperty("role", role == null ? "" : role);
        return o;
    }

    public String newId(String prefix) {
        return prefix + (nextId++);
    }

    public static String now() {
        return Instant.now().toString();
    }

    public static JsonArray array(List<String> values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }
}

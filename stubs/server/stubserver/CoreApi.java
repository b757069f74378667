package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Random;

/**
 * Part of the replacement API server: sign-in, sessions, passwords, the user's organizations,
 * users and groups as the core requests of the app read them.
 */
public class CoreApi {
    static final String WRONG_CREDENTIAL = "Email and Password do not match";
    static final String USER_NOT_FOUND = "User not found";
    static final String GROUP_NOT_FOUND = "Group not found";

    private static final Random random = new Random();

    static void register(ApiServer s) {
        s.register("login", CoreApi::login);
        s.register("setPhoneId", CoreApi::setPhoneId);
        s.register("getUserInfo", CoreApi::getUserInfo);
        s.register("signInToOrg", CoreApi::signInToOrg);
        s.register("queryOrgs", CoreApi::queryOrgs);
        s.register("queryUserOrgs", CoreApi::queryUserOrgs);
        s.register("queryOrgUsers", CoreApi::queryOrgUsers);
        s.register("listAllGroup", CoreApi::listAllGroup);
        s.register("getGroupInfo", CoreApi::getGroupInfo);
        s.register("updateUserPassword", CoreApi::updateUserPassword);
        s.register("sendResetCode", CoreApi::sendResetCode);
        s.register("resetUserPassword", CoreApi::resetUserPassword);
        s.register("updateUserInfo", CoreApi::updateUserInfo);
        s.register("updateUserOrgInfo", CoreApi::updateUserOrgInfo);
        s.register("logout", CoreApi::logout);
        s.register("getFile", CoreApi::getFile);
    }

    static Object login(ApiServer.Call c) {
        JsonObject user = c.store.userByEmail(c.require("email"));
        if (user == null || !user.get("password").getAsString().equals(c.require("password"))) {
            throw new ApiServer.ApiError(403, WRONG_CREDENTIAL);
        }
        c.startSession(user.get("userId").getAsString());
        return c.ok();
    }

    /** Registers the caller's device for push messages: one record per device id in table "devices". */
    static Object setPhoneId(ApiServer.Call c) {
        Store.Session s = c.requireSession();
        String deviceId = c.require("deviceId");
        c.store.table("devices").removeIf(d -> deviceId.equals(d.get("deviceId").getAsString()));
        JsonObject d = new JsonObject();
        d.addProperty("userId", s.userId);
        d.addProperty("deviceId", deviceId);
        for (String k : new String[] {"deviceType", "appId", "appVersion", "features"}) {
            d.addProperty(k, c.param(k));
        }
        c.store.table("devices").add(d);
        s.deviceId = deviceId;
        return c.ok();
    }

    static Object getUserInfo(ApiServer.Call c) {
        Store.Session s = c.requireSession();
        JsonObject user = c.param("userId") != null ? c.store.user(c.param("userId")) : c.store.userByEmail(c.require("email"));
        if (user == null) {
            throw new ApiServer.ApiError(404, USER_NOT_FOUND);
        }
        JsonObject o = c.store.publicUser(user, s.orgId);
        if (!"true".equals(c.param("returnPicture"))) {
            o.remove("profilePicture");
        }
        return o;
    }

    static Object signInToOrg(ApiServer.Call c) {
        Store.Session s = c.requireSession();
        String orgId = c.require("orgId");
        if (c.store.org(orgId) == null || c.store.role(c.me(), orgId) == null) {
            throw new ApiServer.ApiError(403, "Not a member of the organization");
        }
        s.orgId = orgId;
        return c.ok();
    }

    static Object queryOrgs(ApiServer.Call c) {
        c.requireSession();
        boolean icon = "true".equals(c.param("returnIcon")) || "1".equals(c.param("returnIcon"));
        JsonObject o = c.ok();
        JsonArray orgs = new JsonArray();
        for (JsonElement id : JsonParser.parseString(c.require("orgIds")).getAsJsonArray()) {
            JsonObject org = c.store.org(id.getAsString());
            if (org != null) {
                orgs.add(publicOrg(org, icon));
            }
        }
        o.add("orgs", orgs);
        return o;
    }

    static Object queryUserOrgs(ApiServer.Call c) {
        JsonObject me = c.me();
        JsonArray orgs = new JsonArray();
        for (JsonObject org : c.store.table("orgs")) {
            if (c.store.role(me, org.get("orgId").getAsString()) != null) {
                orgs.add(publicOrg(org, false));
            }
        }
        JsonObject o = c.ok();
        o.add("orgs", orgs);
        return o;
    }

    static Object queryOrgUsers(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonArray users = new JsonArray();
        for (JsonObject u : c.store.table("users")) {
            if (c.store.role(u, orgId) != null) {
                JsonObject pu = c.store.publicUser(u, orgId);
                pu.remove("profilePicture");
                users.add(pu);
            }
        }
        JsonObject o = c.ok();
        o.add("users", users);
        return o;
    }

    static Object listAllGroup(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonArray groups = new JsonArray();
        for (JsonObject g : c.store.table("groups")) {
            if (orgId.equals(g.get("orgId").getAsString())) {
                JsonObject pg = g.deepCopy();
                pg.remove("profilePicture");
                groups.add(pg);
            }
        }
        JsonObject o = c.ok();
        o.add("groups", groups);
        return o;
    }

    static Object getGroupInfo(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonObject g = c.store.group(c.require("groupId"));
        if (g == null || !orgId.equals(g.get("orgId").getAsString())) {
            throw new ApiServer.ApiError(404, GROUP_NOT_FOUND);
        }
        JsonObject o = g.deepCopy();
        if ("false".equals(c.param("returnPicture"))) {
            o.remove("profilePicture");
        }
        return o;
    }

    static Object updateUserPassword(ApiServer.Call c) {
        setPassword(c.me(), c.require("password"));
        return c.ok();
    }

    /** Issues a six-digit code; the server's log stands for the mail that would carry it. */
    static Object sendResetCode(ApiServer.Call c) {
        String email = c.require("email");
        if (c.store.userByEmail(email) == null) {
            throw new ApiServer.ApiError(404, USER_NOT_FOUND);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        c.store.resetCodes.put(email.toLowerCase(), code);
        System.out.println("[stubserver] password reset code for " + email + ": " + code);
        return c.ok();
    }

    static Object resetUserPassword(ApiServer.Call c) {
        String email = c.require("email");
        JsonObject user = c.store.userByEmail(email);
        String code = c.store.resetCodes.get(email.toLowerCase());
        if (user == null || code == null || !code.equals(c.require("code"))) {
            throw new ApiServer.ApiError(403, "Invalid reset code");
        }
        c.store.resetCodes.remove(email.toLowerCase());
        setPassword(user, c.require("password"));
        return c.ok();
    }

    static Object updateUserInfo(ApiServer.Call c) {
        JsonObject me = c.me();
        for (String k : new String[] {"firstName", "lastName", "displayName", "phoneNumber", "homePhoneNumber",
                "workPhoneNumber", "address", "profilePicture"}) {
            if (c.param(k) != null) {
                me.addProperty(k, c.param(k));
            }
        }
        me.addProperty("lastModified", Store.now());
        return c.ok();
    }

    /** Merges the sent extras into the user's and stores, when sent non-empty, the user's role in the signed-in organization. */
    static Object updateUserOrgInfo(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonObject me = c.me();
        if (c.param("extras") != null) {
            // Merged into the stored extras: keys not sent are kept, and a null value removes its key
            JsonObject extras = me.has("extras") ? me.getAsJsonObject("extras") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(c.param("extras")).getAsJsonObject().entrySet()) {
                if (e.getValue().isJsonNull()) {
                    extras.remove(e.getKey());
                } else {
                    extras.add(e.getKey(), e.getValue());
                }
            }
            me.add("extras", extras);
        }
        String role = c.param("role");
        if (role != null && !role.isEmpty()) {
            me.getAsJsonObject("orgRoles").addProperty(orgId, role);
        }
        me.addProperty("lastModified", Store.now());
        return c.ok();
    }

    /** Ends the session and forgets the device it registered for push messages. */
    static Object logout(ApiServer.Call c) {
        Store.Session s = c.requireSession();
        String deviceId = c.param("deviceId") != null ? c.param("deviceId") : s.deviceId;
        if (deviceId != null) {
            c.store.table("devices").removeIf(d -> deviceId.equals(d.get("deviceId").getAsString()));
        }
        c.endSession();
        return c.ok();
    }

    static Object getFile(ApiServer.Call c) {
        c.requireSession();
        byte[] data = c.store.files.get(c.require("fileName"));
        if (data == null) {
            throw new ApiServer.ApiError(404, "File not found", 404);
        }
        return data;
    }

    private static void setPassword(JsonObject user, String password) {
        user.addProperty("password", password);
        user.addProperty("changePassword", false);
        user.addProperty("lastModified", Store.now());
    }

    private static JsonObject publicOrg(JsonObject org, boolean icon) {
        JsonObject o = org.deepCopy();
        if (!icon) {
            o.remove("icon");
        }
        return o;
    }
}

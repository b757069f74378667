package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the replacement API server: creating, editing, leaving and deleting groups, and staff
 * managing the users of the signed-in organization. A group is edited by its creator, or by staff
 * listed among its admins; anyone may take themselves out of a group.
 */
public class ContactsApi {
    static final String NO_PICTURE = "__NO_GROUP_PROFILE_PICTURE__";
    static final String NOT_ALLOWED = "Not allowed";

    static void register(ApiServer s) {
        s.register("addGroup", ContactsApi::addGroup);
        s.register("updateGroupInfo", ContactsApi::updateGroupInfo);
        s.register("addGroupUser", ContactsApi::addGroupUser);
        s.register("deleteGroupUser", ContactsApi::deleteGroupUser);
        s.register("deleteGroup", ContactsApi::deleteGroup);
        s.register("removeOrgUser", ContactsApi::removeOrgUser);
        s.register("clearNewcomerStatus", ContactsApi::clearNewcomerStatus);
    }

    /** Creates the group with its creator as member and admin; replies with the new groupId. */
    static Object addGroup(ApiServer.Call c) {
        String orgId = c.orgId();
        String me = c.requireSession().userId;
        Set<String> members = new LinkedHashSet<>();
        members.add(me);
        members.addAll(orgUserIds(c, orgId));
        JsonObject g = new JsonObject();
        String groupId = c.store.newId("g");
        g.addProperty("groupId", groupId);
        g.addProperty("orgId", orgId);
        g.addProperty("type", c.require("type"));
        g.addProperty("creator", me);
        g.addProperty("displayName", c.require("displayName"));
        g.addProperty("description", c.param("description") == null ? "" : c.param("description"));
        g.add("userIds", Store.array(new ArrayList<>(members)));
        g.add("adminIds", Store.array(List.of(me)));
        setPicture(g, c.param("profilePicture"));
        g.addProperty("lastModified", Store.now());
        c.store.table("groups").add(g);
        JsonObject o = c.ok();
        o.addProperty("groupId", groupId);
        return o;
    }

    static Object updateGroupInfo(ApiServer.Call c) {
        JsonObject g = editableGroup(c);
        g.addProperty("displayName", c.require("displayName"));
        if (c.param("description") != null) {
            g.addProperty("description", c.param("description"));
        }
        setPicture(g, c.param("profilePicture"));
        g.addProperty("lastModified", Store.now());
        return c.ok();
    }

    static Object addGroupUser(ApiServer.Call c) {
        JsonObject g = editableGroup(c);
        List<String> members = strings(g.getAsJsonArray("userIds"));
        for (String id : orgUserIds(c, c.orgId())) {
            if (!members.contains(id)) {
                members.add(id);
            }
        }
        g.add("userIds", Store.array(members));
        g.addProperty("lastModified", Store.now());
        return c.ok();
    }

    static Object deleteGroupUser(ApiServer.Call c) {
        JsonObject g = group(c);
        List<String> ids = strings(JsonParser.parseString(c.require("userIds")).getAsJsonArray());
        if (!canEdit(c, g) && !ids.equals(List.of(c.requireSession().userId))) {
            throw new ApiServer.ApiError(403, NOT_ALLOWED);
        }
        for (String key : new String[] {"userIds", "adminIds"}) {
            List<String> left = strings(g.getAsJsonArray(key));
            left.removeAll(ids);
            g.add(key, Store.array(left));
        }
        g.addProperty("lastModified", Store.now());
        return c.ok();
    }

    static Object deleteGroup(ApiServer.Call c) {
        c.store.table("groups").remove(editableGroup(c));
        return c.ok();
    }

    /** Staff only: the user loses their role in the organization and leaves its groups. */
    static Object removeOrgUser(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonObject user = managedUser(c, orgId);
        String userId = user.get("userId").getAsString();
        user.getAsJsonObject("orgRoles").remove(orgId);
        for (JsonObject g : c.store.table("groups")) {
            if (orgId.equals(g.get("orgId").getAsString())) {
                List<String> members = strings(g.getAsJsonArray("userIds"));
                members.remove(userId);
                g.add("userIds", Store.array(members));
            }
        }
        user.addProperty("lastModified", Store.now());
        return c.ok();
    }

    /** Staff only. */
    static Object clearNewcomerStatus(ApiServer.Call c) {
        JsonObject user = managedUser(c, c.orgId());
        user.addProperty("newcomer", false);
        user.addProperty("lastModified", Store.now());
        return c.ok();
    }

    private static JsonObject managedUser(ApiServer.Call c, String orgId) {
        if (!"staff".equals(c.store.role(c.me(), orgId))) {
            throw new ApiServer.ApiError(403, NOT_ALLOWED);
        }
        JsonObject user = c.store.user(c.require("userId"));
        if (user == null || c.store.role(user, orgId) == null) {
            throw new ApiServer.ApiError(404, CoreApi.USER_NOT_FOUND);
        }
        return user;
    }

    /** The group of the signed-in organization named by groupId. */
    private static JsonObject group(ApiServer.Call c) {
        JsonObject g = c.store.group(c.require("groupId"));
        if (g == null || !c.orgId().equals(g.get("orgId").getAsString())) {
            throw new ApiServer.ApiError(404, CoreApi.GROUP_NOT_FOUND);
        }
        return g;
    }

    private static JsonObject editableGroup(ApiServer.Call c) {
        JsonObject g = group(c);
        if (!canEdit(c, g)) {
            throw new ApiServer.ApiError(403, NOT_ALLOWED);
        }
        return g;
    }

    private static boolean canEdit(ApiServer.Call c, JsonObject g) {
        String me = c.requireSession().userId;
        return me.equals(g.get("creator").getAsString())
                || ("staff".equals(c.store.role(c.me(), c.orgId())) && strings(g.getAsJsonArray("adminIds")).contains(me));
    }

    /** The userIds parameter; each must be a user of the organization. */
    private static List<String> orgUserIds(ApiServer.Call c, String orgId) {
        List<String> ids = strings(JsonParser.parseString(c.require("userIds")).getAsJsonArray());
        for (String id : ids) {
            JsonObject u = c.store.user(id);
            if (u == null || c.store.role(u, orgId) == null) {
                throw new ApiServer.ApiError(404, CoreApi.USER_NOT_FOUND);
            }
        }
        return ids;
    }

    private static void setPicture(JsonObject g, String picture) {
        if (NO_PICTURE.equals(picture)) {
            g.remove("profilePicture");
        } else if (picture != null) {
            g.addProperty("profilePicture", picture);
        }
    }

    private static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                list.add(e.getAsString());
            }
        }
        return list;
    }
}

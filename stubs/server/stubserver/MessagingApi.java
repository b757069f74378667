package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the replacement API server: messages between the users of an organization, to a user or
 * to a group, kept in the store's "messages" table. A message record holds the fields the app reads
 * (messageId, senderUid, receiverUid, receiverGid, orgId, createTime, finalRequest, info,
 * messageParts) plus readBy, the users who have read it, which replies turn into readStatus. Files
 * added to a message are kept in the store's files and served by getFile. Each new message queues a
 * push ("message-received") in table "pushes" for every registered device of its recipients, as
 * the push service would deliver it; updates and deletions queue "message-updated" and
 * "message-deleted". Other areas (alerts, documents) reuse {@link #newMessage}, {@link #addPart},
 * {@link #visible} and {@link #view}.
 */
public class MessagingApi {
    static final String MESSAGE_NOT_FOUND = "Message not found";
    static final String NOT_ALLOWED = "Not allowed";

    static void register(ApiServer s) {
        s.register("sendMessageToGroup", MessagingApi::sendMessageToGroup);
        s.register("sendMessageToUser", MessagingApi::sendMessageToUser);
        s.register("addFileToMessage", MessagingApi::addFileToMessage);
        s.register("getMessageByMessageId", MessagingApi::getMessageByMessageId);
        s.register("updateMessageInfo", MessagingApi::updateMessageInfo);
        s.register("updateMessageStatus", MessagingApi::updateMessageStatus);
        s.register("deleteMessage", MessagingApi::deleteMessage);
        s.register("getUserHistory", MessagingApi::getUserHistory);
        s.register("getGroupHistory", MessagingApi::getGroupHistory);
        s.register("getUnreadMessages", MessagingApi::getUnreadMessages);
        s.register("getRecentMessages", MessagingApi::getRecentMessages);
    }

    static Object sendMessageToGroup(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonObject g = memberGroup(c, c.require("receiverGid"));
        JsonObject msg = newMessage(c.store, orgId, c.requireSession().userId, null, g.get("groupId").getAsString(),
                c.param("messageText"), info(c), !"0".equals(c.param("finalRequest")));
        return view(msg, c.requireSession().userId);
    }

    static Object sendMessageToUser(ApiServer.Call c) {
        String orgId = c.orgId();
        JsonObject user = c.store.user(c.require("receiverUid"));
        if (user == null || c.store.role(user, orgId) == null) {
            throw new ApiServer.ApiError(404, CoreApi.USER_NOT_FOUND);
        }
        JsonObject msg = newMessage(c.store, orgId, c.requireSession().userId, user.get("userId").getAsString(), null,
                c.param("messageText"), info(c), !"0".equals(c.param("finalRequest")));
        return view(msg, c.requireSession().userId);
    }

    /** Adds an uploaded file as the message's next part; only its sender may. */
    static Object addFileToMessage(ApiServer.Call c) {
        String me = c.requireSession().userId;
        JsonObject msg = visibleMessage(c);
        if (!me.equals(msg.get("senderUid").getAsString())) {
            throw new ApiServer.ApiError(403, NOT_ALLOWED);
        }
        byte[] data = c.uploads.get("file");
        if (data == null) {
            throw new ApiServer.ApiError(400, "Missing parameter file");
        }
        addPart(c.store, msg, c.require("messageType"), c.param("fileFormat"), data, number(c.param("width")),
                number(c.param("height")), number(c.param("duration")));
        msg.addProperty("finalRequest", !"0".equals(c.param("finalRequest")));
        return view(msg, me);
    }

    static Object getMessageByMessageId(ApiServer.Call c) {
        return view(visibleMessage(c), c.requireSession().userId);
    }

    /**
     * Replaces a message's info. In a poll only the caller's own votes are taken from the new info,
     * and only the sender may end the poll; an ended poll takes no votes.
     */
    static Object updateMessageInfo(ApiServer.Call c) {
        String me = c.requireSession().userId;
        JsonObject msg = visibleMessage(c);
        boolean sender = me.equals(msg.get("senderUid").getAsString());
        JsonObject newInfo = JsonParser.parseString(c.require("info")).getAsJsonObject();
        JsonObject oldPoll = msg.has("info") ? msg.getAsJsonObject("info").getAsJsonObject("poll") : null;
        if (oldPoll == null) {
            if (!sender) {
                throw new ApiServer.ApiError(403, NOT_ALLOWED);
            }
            msg.add("info", newInfo);
        } else {
            JsonObject newPoll = newInfo.getAsJsonObject("poll");
            JsonArray oldOptions = oldPoll.getAsJsonArray("options");
            JsonArray newOptions = newPoll == null ? null : newPoll.getAsJsonArray("options");
            if (newOptions == null || newOptions.size() != oldOptions.size()) {
                throw new ApiServer.ApiError(400, "Poll options do not match");
            }
            boolean ended = oldPoll.has("ended") && oldPoll.get("ended").getAsBoolean();
            boolean end = newPoll.has("ended") && newPoll.get("ended").getAsBoolean();
            if (end && !ended) {
                if (!sender) {
                    throw new ApiServer.ApiError(403, NOT_ALLOWED);
                }
                oldPoll.addProperty("ended", true);
            }
            for (int i = 0; i < oldOptions.size(); i++) {
                JsonArray oldVoters = voters(oldOptions.get(i).getAsJsonObject());
                boolean was = oldVoters.contains(new JsonPrimitive(me));
                boolean is = voters(newOptions.get(i).getAsJsonObject()).contains(new JsonPrimitive(me));
                if (was != is) {
                    if (ended) {
                        throw new ApiServer.ApiError(403, "Poll has ended");
                    }
                    if (is) {
                        oldVoters.add(me);
                    } else {
                        oldVoters.remove(new JsonPrimitive(me));
                    }
                }
            }
        }
        queuePush(c.store, msg, "message-updated");
        return view(msg, me);
    }

    static Object updateMessageStatus(ApiServer.Call c) {
        String me = c.requireSession().userId;
        JsonArray readBy = visibleMessage(c).getAsJsonArray("readBy");
        JsonPrimitive id = new JsonPrimitive(me);
        readBy.remove(id);
        if ("true".equalsIgnoreCase(c.require("isRead"))) {
            readBy.add(id);
        }
        return c.ok();
    }

    /** Only the sender may delete a message; its files go with it. */
    static Object deleteMessage(ApiServer.Call c) {
        JsonObject msg = visibleMessage(c);
        if (!c.requireSession().userId.equals(msg.get("senderUid").getAsString())) {
            throw new ApiServer.ApiError(403, NOT_ALLOWED);
        }
        c.store.table("messages").remove(msg);
        for (JsonElement part : msg.getAsJsonArray("messageParts")) {
            JsonObject info = part.getAsJsonObject().getAsJsonObject("info");
            if (info != null && info.has("fileName")) {
                c.store.files.remove(info.get("fileName").getAsString());
            }
        }
        queuePush(c.store, msg, "message-deleted");
        return c.ok();
    }

    /** The private messages between the caller and a user: a page counted from the newest. */
    static Object getUserHistory(ApiServer.Call c) {
        String orgId = c.orgId();
        String me = c.requireSession().userId;
        String other = c.require("userId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : c.store.table("messages")) {
            String sender = m.get("senderUid").getAsString();
            String rcpt = string(m, "receiverUid");
            if (orgId.equals(string(m, "orgId")) && string(m, "receiverGid") == null
                    && ((me.equals(sender) && other.equals(rcpt)) || (other.equals(sender) && me.equals(rcpt)))) {
                found.add(m);
            }
        }
        return page(c, found, me);
    }

    static Object getGroupHistory(ApiServer.Call c) {
        JsonObject g = memberGroup(c, c.require("groupId"));
        String groupId = g.get("groupId").getAsString();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : c.store.table("messages")) {
            if (groupId.equals(string(m, "receiverGid"))) {
                found.add(m);
            }
        }
        return page(c, found, c.requireSession().userId);
    }

    /** The caller's unread messages from others in the organization, newest first. */
    static Object getUnreadMessages(ApiServer.Call c) {
        String orgId = c.orgId();
        String me = c.requireSession().userId;
        JsonArray list = new JsonArray();
        for (JsonObject m : newestFirst(c.store.table("messages"))) {
            if (orgId.equals(string(m, "orgId")) && visible(c.store, m, me) && !me.equals(m.get("senderUid").getAsString())
                    && !m.getAsJsonArray("readBy").contains(new JsonPrimitive(me))) {
                list.add(view(m, me));
            }
        }
        JsonObject o = c.ok();
        o.add("messages", list);
        o.addProperty("total", list.size());
        return o;
    }

    /** The latest message of each of the caller's conversations in the organization, newest first. */
    static Object getRecentMessages(ApiServer.Call c) {
        String orgId = c.orgId();
        String me = c.requireSession().userId;
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject m : newestFirst(c.store.table("messages"))) {
            if (orgId.equals(string(m, "orgId")) && visible(c.store, m, me)) {
                String gid = string(m, "receiverGid");
                String key = gid != null ? "g:" + gid
                        : "u:" + (me.equals(m.get("senderUid").getAsString()) ? string(m, "receiverUid") : m.get("senderUid").getAsString());
                latest.putIfAbsent(key, m);
            }
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : latest.values()) {
            list.add(view(m, me));
        }
        JsonObject o = c.ok();
        o.add("messages", list);
        o.addProperty("total", list.size());
        return o;
    }

    /**
     * Stores a new message (text as its first part when not blank) and queues its push to the
     * recipients' devices.
     */
    public static JsonObject newMessage(Store store, String orgId, String senderId, String receiverUid, String receiverGid,
                                        String text, JsonObject info, boolean complete) {
        JsonObject m = new JsonObject();
        m.addProperty("messageId", store.newId("m"));
        m.addProperty("senderUid", senderId);
        m.addProperty("receiverUid", receiverUid);
        m.addProperty("receiverGid", receiverGid);
        m.addProperty("orgId", orgId);
        m.addProperty("createTime", Store.now());
        m.addProperty("finalRequest", complete);
        if (info != null) {
            m.add("info", info);
        }
        JsonArray parts = new JsonArray();
        if (text != null && !text.trim().isEmpty()) {
            JsonObject part = new JsonObject();
            part.addProperty("type", "text");
            part.addProperty("text", text);
            parts.add(part);
        }
        m.add("messageParts", parts);
        m.add("readBy", new JsonArray());
        store.table("messages").add(m);
        queuePush(store, m, "message-received");
        return m;
    }

    /** Stores the file under a new name and adds it as the message's next part. */
    public static JsonObject addPart(Store store, JsonObject msg, String type, String format, byte[] data,
                                     int width, int height, long durationMs) {
        String fileName = store.newId("file") + (format != null && !format.isEmpty() ? "." + format : "");
        store.files.put(fileName, data);
        JsonObject info = new JsonObject();
        info.addProperty("fileName", fileName);
        info.addProperty("format", format);
        if (width > 0) {
            info.addProperty("width", width);
        }
        if (height > 0) {
            info.addProperty("height", height);
        }
        if (durationMs > 0) {
            info.addProperty("durationMs", durationMs);
        }
        JsonObject part = new JsonObject();
        part.addProperty("type", type);
        part.add("info", info);
        msg.getAsJsonArray("messageParts").add(part);
        return part;
    }

    /** Whether the user sent or received the message, or belongs to its group. */
    public static boolean visible(Store store, JsonObject msg, String userId) {
        if (userId.equals(msg.get("senderUid").getAsString()) || userId.equals(string(msg, "receiverUid"))) {
            return true;
        }
        JsonObject g = store.group(string(msg, "receiverGid"));
        return g != null && g.getAsJsonArray("userIds").contains(new JsonPrimitive(userId));
    }

    /** The message as the user sees it: readStatus in place of the readers. */
    public static JsonObject view(JsonObject msg, String userId) {
        JsonObject o = msg.deepCopy();
        JsonArray readBy = (JsonArray) o.remove("readBy");
        boolean read = userId.equals(msg.get("senderUid").getAsString())
                || (readBy != null && readBy.contains(new JsonPrimitive(userId)));
        o.addProperty("readStatus", read ? "true" : "false");
        return o;
    }

    /** Queues a push of the given type about the message to each device of its recipients. */
    static void queuePush(Store store, JsonObject msg, String type) {
        List<String> users = new ArrayList<>();
        JsonObject g = store.group(string(msg, "receiverGid"));
        if (g != null) {
            for (JsonElement id : g.getAsJsonArray("userIds")) {
                users.add(id.getAsString());
            }
        } else if (string(msg, "receiverUid") != null) {
            users.add(string(msg, "receiverUid"));
        }
        users.remove(msg.get("senderUid").getAsString());
        JsonObject content = new JsonObject();
        content.addProperty("mid", msg.get("messageId").getAsString());
        for (JsonObject device : store.table("devices")) {
            if (users.contains(device.get("userId").getAsString())) {
                JsonObject push = new JsonObject();
                push.addProperty("deviceId", device.get("deviceId").getAsString());
                push.addProperty(type, content.toString());
                store.table("pushes").add(push);
            }
        }
    }

    private static JsonObject visibleMessage(ApiServer.Call c) {
        String me = c.requireSession().userId;
        JsonObject msg = c.store.find("messages", "messageId", c.require("messageId"));
        if (msg == null || !visible(c.store, msg, me)) {
            throw new ApiServer.ApiError(404, MESSAGE_NOT_FOUND);
        }
        return msg;
    }

    /** A group of the signed-in organization that the caller belongs to. */
    private static JsonObject memberGroup(ApiServer.Call c, String groupId) {
        JsonObject g = c.store.group(groupId);
        if (g == null || !c.orgId().equals(g.get("orgId").getAsString())) {
            throw new ApiServer.ApiError(404, CoreApi.GROUP_NOT_FOUND);
        }
        if (!g.getAsJsonArray("userIds").contains(new JsonPrimitive(c.requireSession().userId))) {
            throw new ApiServer.ApiError(403, NOT_ALLOWED);
        }
        return g;
    }

    /** Skips start messages from the newest, takes count, and answers them oldest first with the total. */
    private static JsonObject page(ApiServer.Call c, List<JsonObject> messages, String me) {
        List<JsonObject> sorted = newestFirst(messages);
        int start = Math.max(0, number(c.param("start")));
        int count = c.param("count") != null ? number(c.param("count")) : sorted.size();
        List<JsonObject> slice = sorted.subList(Math.min(start, sorted.size()), Math.min(sorted.size(), start + Math.max(0, count)));
        JsonArray list = new JsonArray();
        for (int i = slice.size() - 1; i >= 0; i--) {
            list.add(view(slice.get(i), me));
        }
        JsonObject o = c.ok();
        o.add("messages", list);
        o.addProperty("total", sorted.size());
        return o;
    }

    private static List<JsonObject> newestFirst(List<JsonObject> messages) {
        List<JsonObject> sorted = new ArrayList<>(messages);
        // Same creation times keep their stored order, newest stored first
        Collections.reverse(sorted);
        sorted.sort(Comparator.comparing((JsonObject m) -> Instant.parse(m.get("createTime").getAsString())).reversed());
        return sorted;
    }

    private static JsonObject info(ApiServer.Call c) {
        String info = c.param("info");
        return info == null || info.isEmpty() ? null : JsonParser.parseString(info).getAsJsonObject();
    }

    private static JsonArray voters(JsonObject option) {
        if (!option.has("votedUserIds")) {
            option.add("votedUserIds", new JsonArray());
        }
        return option.getAsJsonArray("votedUserIds");
    }

    private static String string(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(400, "Not a number: " + s);
        }
    }
}

package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Part of the replacement API server: alerts. An alert is a message (feature "alert", subject in
 * its info) to the organization's alert group (orgData.alertGroupId), so it is sent, listed
 * (getGroupHistory), fetched, marked read and deleted through the message API names of
 * {@link MessagingApi}. What alerts add: an alert sent about an event (info.eventId) gets the
 * event's iCal text as its "calendar" part, and an admin of the alert group may delete any alert
 * of it, not only the ones he sent.
 */
public class AlertsApi {

    static void register(ApiServer s) {
        s.register("sendMessageToGroup", AlertsApi::sendMessageToGroup);
        s.register("deleteMessage", AlertsApi::deleteMessage);
    }

    static Object sendMessageToGroup(ApiServer.Call c) {
        JsonObject reply = (JsonObject) MessagingApi.sendMessageToGroup(c);
        JsonObject info = reply.getAsJsonObject("info");
        if (info == null || !info.has("eventId") || !"alert".equals(info.has("feature") ? info.get("feature").getAsString() : null)) {
            return reply;
        }
        JsonObject event = c.store.find("events", "_id", info.get("eventId").getAsString());
        // Only an event the sender can see in his organization.
        if (event == null || !event.has("iCalMsg") || CalendarApi.visibleCalendar(c.store, c.orgId(),
                c.requireSession().userId, event.get("calendarId").getAsString()) == null) {
            return reply;
        }
        JsonObject msg = c.store.find("messages", "messageId", reply.get("messageId").getAsString());
        JsonObject part = new JsonObject();
        part.addProperty("type", "calendar");
        part.addProperty("text", event.get("iCalMsg").getAsString());
        msg.getAsJsonArray("messageParts").add(part);
        return MessagingApi.view(msg, c.requireSession().userId);
    }

    static Object deleteMessage(ApiServer.Call c) {
        String me = c.requireSession().userId;
        JsonObject msg = c.store.find("messages", "messageId", c.require("messageId"));
        JsonObject group = msg == null || msg.get("receiverGid").isJsonNull() ? null
                : c.store.group(msg.get("receiverGid").getAsString());
        if (group == null || !isAlertGroup(c, group) || !group.getAsJsonArray("adminIds").contains(new JsonPrimitive(me))) {
            return MessagingApi.deleteMessage(c);
        }
        c.store.table("messages").remove(msg);
        for (JsonElement part : msg.getAsJsonArray("messageParts")) {
            JsonObject info = part.getAsJsonObject().getAsJsonObject("info");
            if (info != null && info.has("fileName")) {
                c.store.files.remove(info.get("fileName").getAsString());
            }
        }
        MessagingApi.queuePush(c.store, msg, "message-deleted");
        return c.ok();
    }

    /** Whether the group is the alert group of the caller's organization. */
    private static boolean isAlertGroup(ApiServer.Call c, JsonObject group) {
        JsonObject org = c.store.org(c.orgId());
        JsonObject data = org == null ? null : org.getAsJsonObject("orgData");
        return data != null && data.has("alertGroupId")
                && group.get("groupId").getAsString().equals(data.get("alertGroupId").getAsString());
    }
}

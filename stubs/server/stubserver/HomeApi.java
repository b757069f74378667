package stubserver;

import com.google.gson.JsonObject;

/**
 * Part of the replacement API server: the app update notice. The seed's "apps" table holds, per
 * app id, the latest version code and the oldest one still supported.
 */
public class HomeApi {

    static void register(ApiServer s) {
        s.register("getAppNotice", HomeApi::getAppNotice);
    }

    static Object getAppNotice(ApiServer.Call c) {
        JsonObject app = c.store.find("apps", "appId", c.require("appId"));
        if (app == null) {
            throw new ApiServer.ApiError(404, "App not found");
        }
        JsonObject reply = c.ok();
        reply.add("latestVersion", app.get("latestVersion"));
        reply.add("minimumVersion", app.get("minimumVersion"));
        return reply;
    }
}

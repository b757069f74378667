package com.valrenex.gps.calendar.playerstats;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the per-player statistics of an event (such as "Attended"). They are kept in
 * the event's iCal definition as one X-PGN-PLAYERSTATS property holding a JSON object of user ID
 * to statistics object.
 */
public class PlayerStatsCompat {
    private static final String TAG = "PlayerStatsCompat";
    private static final String KEY_PLAYER_STATS = "X-PGN-PLAYERSTATS";

    /**
     * @return a modifiable map of user ID to statistics; empty when the event has none.
     */
    public static Map<String, JSONObject> extract(EventImpl event) {
        Map<String, JSONObject> stats = new HashMap<>();
        String json = (String) event.getExtra(KEY_PLAYER_STATS);
        if (json != null) {
            try {
                JSONObject all = new JSONObject(json);
                for (Iterator<String> itr = all.keys(); itr.hasNext(); ) {
                    String userId = itr.next();
                    JSONObject userStats = all.optJSONObject(userId);
                    if (userStats != null) {
                        stats.put(userId, userStats);
                    }
                }
            } catch (JSONException e) {
                TokKnoxLog.e(TAG, "Invalid player stats %s, exception: %s", json, e);
            }
        }
        return stats;
    }

    /**
     * @return the iCal definition with the given statistics, or null if it cannot be built.
     */
    public static String save(String iCalDefinition, Map<String, JSONObject> stats) {
        if (iCalDefinition == null) {
            return null;
        }
        EventImpl event = new EventImpl();
        event.setICalDefinition(iCalDefinition);
        event.setExtra(KEY_PLAYER_STATS, new JSONObject(stats).toString());
        return event.getICalDefinition();
    }
}

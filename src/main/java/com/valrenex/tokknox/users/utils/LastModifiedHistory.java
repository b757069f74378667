package com.valrenex.tokknox.users.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Remembers the last modified time seen for each ID, in a private preferences file, so a cached
 * picture can be dropped once the server reports a newer time.
 */
abstract class LastModifiedHistory {
    private final SharedPreferences prefs;

    LastModifiedHistory(Context context, String prefFileName) {
        prefs = context.getApplicationContext().getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    /**
     * True when the time is newer than the one stored for the ID, or none is stored. A null time
     * never counts as an update.
     */
    public boolean hasUpdated(String id, DateTime lastModified) {
        if (id == null || lastModified == null) {
            return false;
        }
        return !prefs.contains(id) || lastModified.getMillis() > prefs.getLong(id, 0L);
    }

    public void update(String id, DateTime lastModified) {
        if (id != null && lastModified != null) {
            prefs.edit().putLong(id, lastModified.getMillis()).apply();
        }
    }

    /**
     * Stores the times in one write; index i of times belongs to index i of ids.
     */
    public void update(List<String> ids, List<DateTime> times) {
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<DateTime> timeIt = times.iterator();
        for (String id : ids) {
            DateTime t = timeIt.next();
            if (id != null && t != null) {
                editor.putLong(id, t.getMillis());
            }
        }
        editor.apply();
    }
}

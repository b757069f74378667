package com.valrenex.gps.calendar.database;

import android.content.Context;
import android.net.Uri;

/**
 * Contract of {@link GpsCalendarProvider}: the remembered team (opponent) and uniform names, each
 * table with an "_id" and a "Name" column.
 */
public class GpsCalendarContract {
    public static final String COLUMN_NAME = "Name";

    static String getAuthority(Context context) {
        return context.getPackageName() + ".gps.calendar";
    }

    public static class Teams {
        static final String TABLE = "teams";

        public static Uri getContentUri(Context context) {
            return Uri.parse("content://" + getAuthority(context) + "/" + TABLE);
        }
    }

    public static class Uniforms {
        static final String TABLE = "uniforms";

        public static Uri getContentUri(Context context) {
            return Uri.parse("content://" + getAuthority(context) + "/" + TABLE);
        }
    }
}

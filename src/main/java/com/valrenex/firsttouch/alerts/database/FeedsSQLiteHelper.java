package com.valrenex.firsttouch.alerts.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local feed cache: one row per alert (table Feeds) with the alert as JSON. A message already
 * stored is not inserted again.
 */
public class FeedsSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "feeds.db";
    private static final int DATABASE_VERSION = 1;

    private static FeedsSQLiteHelper instance;

    private final Context appContext;

    /**
     * One helper per application.
     */
    public static synchronized FeedsSQLiteHelper getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new FeedsSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    private FeedsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Feeds(MessageId TEXT PRIMARY KEY ON CONFLICT IGNORE, OrgId TEXT, "
                + "GroupId TEXT, CreatedTime INTEGER, JsonMessage TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Feeds");
        onCreate(db);
    }
}

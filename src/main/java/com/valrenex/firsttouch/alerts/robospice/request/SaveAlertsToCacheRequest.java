/*
 * Saves a list of alerts into the local SQLite Feeds table in one transaction and returns how many
 * rows were inserted. The constructor keeps the application context and wraps the alerts in an
 * AlertsList. loadDataFromNetwork compiles one insert statement and reuses it for every alert,
 * binding its ids, its creation time in milliseconds and a Gson JSON copy that has Joda converters
 * registered. An empty list returns 0 without opening the database.
 */
package com.valrenex.firsttouch.alerts.robospice.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;

import java.util.List;

public class SaveAlertsToCacheRequest extends SpiceRequest<Integer> {

    private Context context;
    private List<Alert> messages;

    public SaveAlertsToCacheRequest(@NonNull Context context, @NonNull List<Alert> messages) {
        super(Integer.class);
        // The application context is held so that the request does not keep the calling activity
        // alive.
        this.context = context.getApplicationContext();
        this.messages = new AlertsList(messages);
    }

    @Override
    public Integer loadDataFromNetwork() throws Exception {
        // Counts only inserts that returned a row id; for example, if three alerts are given and
        // one insert returns -1, the result is 2.
        Integer itemsInserted = 0;
        if(!messages.isEmpty()) {
            SQLiteDatabase db = FeedsSQLiteHelper.getInstance(context).getWritableDatabase();
            final SQLiteStatement stmt = db.compileStatement(
                    String.format("INSERT INTO %s(%s, %s, %s, %s, %s) VALUES(?, ?, ?, ?, ?)",
                            "Feeds",
                            "MessageId",
                            "OrgId",
                            "GroupId",
                            "CreatedTime",
                            "JsonMessage"));
            // Register all needed Joda converters in GSON builder
            final Gson gson = Converters.registerAll(new GsonBuilder()).create();
            db.beginTransaction();
            try {
                for (Alert msg : messages) {
                    // Execute the query.
                    stmt.clearBindings();
                    stmt.bindString(1, msg.getId());
                    stmt.bindString(2, msg.getOrgId());
                    stmt.bindString(3, msg.getAlertGroupId());
                    stmt.bindLong(4, msg.getCreationTime().getMillis());
                    stmt.bindString(5, gson.toJson(msg));
                    // executeInsert returns -1 when the row could not be inserted, so that alert
                    // is not counted and the loop goes on.
                    if (-1 != stmt.executeInsert()) {
                        itemsInserted++;
                    }
                }
                // Skipped when any bind or insert throws, so endTransaction rolls back; the
                // exception then fails the request instead of a count being returned.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Runs on both the success path and the failure path, so the transaction always
                // ends and the compiled statement is always released.
                db.endTransaction();
                stmt.close();
            }
        }
        return itemsInserted;
    }
}

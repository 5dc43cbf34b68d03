package com.zhuge.analysis.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zhuge.analysis.util.ZGJSONObject;

/**
 * The events waiting for upload, oldest first.
 */
class ZhugeDbAdapter extends SQLiteOpenHelper {

    private static final String TABLE = "events";

    ZhugeDbAdapter(Context context) {
        super(context, "zhuge_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising even after deletes. removeEvent relies on that, so "_id
        // <= lastId" matches only rows a getData call could have read.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the event and returns how many events are stored now.
     */
    int addEvent(ZGJSONObject event) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("data", event.toString());
        db.insert(TABLE, null, values);
        // Counts every stored row, not only this one, and the insert's result is not checked.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE);
    }

    /**
     * All stored events as one batch: {id of its last event, its events as a JSON array, how many},
     * or null when none is stored.
     */
    String[] getData() {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"_id", "data"},
                null, null, null, null, "_id")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            StringBuilder events = new StringBuilder("[");
            do {
                if (events.length() > 1) {
                    events.append(',');
                }
                // Each stored text is joined in as it is, with no parsing.
                events.append(cursor.getString(1));
            } while (cursor.moveToNext());
            // Rows come in _id order, so the last row holds the highest id. For example, rows 3, 4
            // and 7 give {"7", "[...]", "3"}.
            cursor.moveToLast();
            return new String[]{cursor.getString(0), events.append(']').toString(),
                    String.valueOf(cursor.getCount())};
        }
    }

    /**
     * Deletes the events up to and including lastId.
     */
    void removeEvent(String lastId) {
        // Rows added after getData get higher ids, so they stay. lastId is bound as text, and the
        // INTEGER column's affinity makes SQLite compare it as a number.
        getWritableDatabase().delete(TABLE, "_id <= ?", new String[]{lastId});
    }
}

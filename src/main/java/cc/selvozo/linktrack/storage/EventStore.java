/*
 * Persists tracked events in the table that EventDbHelper sets up. saveEvent inserts a payload
 * stamped with the current time, loadEvents reads rows back into EventRecord objects, and
 * deleteEvent removes one row by id. A single lazily created instance owns the helper, and each
 * call asks the helper for a database.
 */
package cc.selvozo.linktrack.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cc.selvozo.common.util.LMLogger;
import cc.selvozo.linktrack.model.EventRecord;

import java.util.ArrayList;
import java.util.List;

public class EventStore {

    /**
     * Created lazily in getInstance without locking.
     */
    private static EventStore instance;

    private final Context appContext;
    private EventDbHelper dbHelper;

    private EventStore(Context context) {
        appContext = context.getApplicationContext();
        dbHelper = new EventDbHelper(appContext);
    }

    public static EventStore getInstance(Context context) {
        if (instance == null) {
            instance = new EventStore(context);
        }
        return instance;
    }

    /**
     * Errors are logged, not thrown, so a failed save loses the event with only a log line; insert
     * returns -1 on failure.
     */
    public void saveEvent(EventRecord record) {
        SQLiteDatabase db;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("data", record.getData());
            values.put("create_time", System.currentTimeMillis());
            long rowId = db.insert("event", null, values);
            if (rowId > -1) {
                LMLogger.info("事件本地缓存成功");
            } else {
                LMLogger.info("事件本地缓存失败");
            }
        } catch (Throwable t) {
            LMLogger.undefinedError(t);
        }
    }

    /**
     * A limit of zero or less reads every row, while for example 30 becomes LIMIT 30. On an error,
     * the rows read so far are returned.
     */
    public List<EventRecord> loadEvents(int limit) {
        List<EventRecord> records = new ArrayList<>();
        SQLiteDatabase db;
        try {
            db = dbHelper.getReadableDatabase();
            Cursor c = db.query("event", null, null, null, null,
                    null, null, limit > 0 ? String.valueOf(limit) : null);
            while(c.moveToNext()) {
                EventRecord record = new EventRecord();
                record.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                record.setData(c.getString(c.getColumnIndexOrThrow("data")));
                record.setStatus(c.getInt(c.getColumnIndexOrThrow("create_time")));
                records.add(record);
            }
            c.close();
        } catch (Throwable t) {
            LMLogger.undefinedError(t);
        }
        return records;
    }

    /**
     * Returns the number of rows removed, which is 0 if the id is absent. Unlike the other
     * methods, exceptions reach the caller.
     */
    public int deleteEvent(Long recordId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(recordId)};
        return db.delete("event", selection, selectionArgs);
    }

}

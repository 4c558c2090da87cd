/*
 * Creates and versions the SQLite database TrackEvent.db, which holds one event table of text
 * payloads with creation times and is indexed on create_time.
 */
package cc.selvozo.linktrack.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cc.selvozo.common.util.LMLogger;

class EventDbHelper extends SQLiteOpenHelper {

    /**
     * _id autoincrements, so ids of deleted rows are not reused; data and create_time must be
     * non-null.
     */
    private static final String createTableSql =
            String.format("CREATE TABLE %s (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "%s TEXT NOT NULL, " +
                            "%s INTEGER NOT NULL" +
                            ");",
                            "event",
                            "data",
                            "create_time");
    private static final String createIndexSql = String.format("CREATE INDEX IF NOT EXISTS time_idx ON %s (%s);",
            "event", "create_time");

    EventDbHelper(Context context) {
        // Database version 1; raising this number triggers onUpgrade.
        super(context, "TrackEvent.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LMLogger.info("开始创建数据库");
        db.execSQL(createTableSql);
        db.execSQL(createIndexSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LMLogger.info("开始更新数据库");
        // Upgrade drops the table outright, so cached events that are not yet deleted are lost
        // rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS event");
        db.execSQL(createTableSql);
        db.execSQL(createIndexSql);
    }

}

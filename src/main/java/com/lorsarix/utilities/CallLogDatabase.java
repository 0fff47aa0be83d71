/*
 * Keeps a call history in one SQLite table behind a single shared helper instance. getInstance
 * must run before the static methods, because they all reach the database through that instance.
 * Each row stores the call time twice, as text in time and as a number in timeint, and recent
 * calls are ordered by timeint. Upgrading from schema version 1 adds timeint and leaves filling it
 * to CallLogTimeMigrationThread.
 */
package com.lorsarix.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * CallLog repository
 */
public final class CallLogDatabase extends SQLiteOpenHelper {

    public static String TABLE_NAME = "callLog";

    public static String DB_NAME = "callLog.db";

    private static int DB_VERSION = 2;

    /**
     * Set once by getInstance and never cleared; the static methods dereference it directly.
     */
    private static CallLogDatabase instance;

    private CallLogDatabase(Context context, String name) {

        super(context, name, null, DB_VERSION);

    }

    public static synchronized CallLogDatabase getInstance(Context context) {

        if (instance == null) {

            instance = new CallLogDatabase(context, DB_NAME);

            // Opening for writing here runs onCreate or onUpgrade inside getInstance rather than
            // on first use.
            instance.getWritableDatabase();

        }

        return instance;

    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        String CREATE_TABLE = "create table " + TABLE_NAME
                + "( _id integer primary key autoincrement, name text not null, "
                + "number text not null, type text not null, time text not null, duration text not null, direction text not null, timeint integer);";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion >= newVersion)

            return;

        String sql = null;

        // Only version 1 has a step, since it lacks timeint; any other older version leaves sql
        // null and nothing runs.
        if (oldVersion == 1)

            sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN timeint integer;";

        if (sql != null) {

            try {

                db.execSQL(sql);

                // Fill the new column from the existing time text
                Thread t = new CallLogTimeMigrationThread(this, db);

                // The column is filled on a separate thread, so onUpgrade returns before timeint
                // values exist; a failure in the ALTER or the thread start is swallowed.
                t.start();

            } catch (Throwable t) {

            }
        }

    }

    public static long insertCall(String name, String number, String type,
                                  String time, String duration, String direction, long timeInt) {

        SQLiteDatabase database = instance.getWritableDatabase();

        ContentValues contentValues = new ContentValues();

        contentValues.put("name", name);

        contentValues.put("number", number);

        contentValues.put("type", type);

        contentValues.put("time", time);

        contentValues.put("duration", duration);

        contentValues.put("direction", direction);

        contentValues.put("timeint", timeInt);

        return database.insert(TABLE_NAME, null, contentValues);

    }

    public static boolean updateCallName(String number, String newName) {

        SQLiteDatabase database = instance.getWritableDatabase();

        Cursor cursor;

        // Each row with the matching number is renamed by its _id; a thrown error returns false
        // with earlier rows already renamed, and no match at all returns true.
        cursor = database.rawQuery("SELECT _id FROM " + TABLE_NAME + " WHERE (number = ?)", new String[]{number});

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            try {

                long newKey = cursor.getLong(0);

                ContentValues contentValues = new ContentValues();

                contentValues.put("name", newName);

                database.update(TABLE_NAME, contentValues, "_id = '" + newKey + "'", null);

                cursor.moveToNext();

            } catch (Throwable t) {
                return false;
            }
        }

        return true;

    }

    public static Cursor getRecentCalls() {

        SQLiteDatabase database = instance.getReadableDatabase();

        // LIMIT rides on the orderBy argument, giving the 100 highest timeint rows; SQLite sorts
        // NULL timeint last in descending order. The caller owns the cursor.
        return database.query(TABLE_NAME, null, null, null, null, null, "timeint DESC LIMIT 100");

    }

    public static void clearCallLog() {

        SQLiteDatabase database = instance.getReadableDatabase();

        Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

        ArrayList<Long> keys = new ArrayList<Long>();

        // Column 0 is _id because all columns come back in table order; ids are collected first,
        // then each row is deleted by its own statement.
        while (cursor.moveToNext())

            keys.add(cursor.getLong(0));

        for (long key : keys) {

            instance.getWritableDatabase().delete(TABLE_NAME,
                    "_id=" + key, null);

        }
    }
}

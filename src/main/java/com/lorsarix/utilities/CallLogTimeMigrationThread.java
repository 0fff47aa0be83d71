/*
 * Fills the timeint column for rows written before it existed. It parses each row's time text with
 * the Date string constructor and stores the result as milliseconds. It runs on its own thread
 * over the database handle that onUpgrade passes in.
 */
package com.lorsarix.utilities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * Thread which persists the time into a new format for existing call logs
 * stored
 */

final class CallLogTimeMigrationThread extends Thread {

	final CallLogDatabase owner;

	final SQLiteDatabase db;

	CallLogTimeMigrationThread(CallLogDatabase outerRef, SQLiteDatabase database) {

		this.owner = outerRef;

		this.db = database;
	}

	@Override
	public final void run() {

		Cursor cursor = null;

		try {

			cursor = this.db
					.query(CallLogDatabase.TABLE_NAME, null, null, null, null, null, "timeint DESC");

			while (cursor.moveToNext()) {

				try {

					long rowId = cursor.getLong(0);

					// Index 4 is the time column in the table's create order.
					String timeStr = cursor.getString(4);

					// Text that Date cannot parse throws, and only that row is skipped, keeping
					// its timeint null.
					Date dt = new Date(timeStr);

					ContentValues values = new ContentValues();

					values.put("timeint", dt.getTime());

					db.update(CallLogDatabase.TABLE_NAME, values,
							"_id = '" + rowId + "'", null);

				}

				catch (Throwable t) {

				}
			}
		} catch (Throwable t) {

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}
	}
}

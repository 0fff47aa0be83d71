/*
 * Stores SMS messages and per-contact conversation threads in two SQLite tables, with static
 * helpers that read and write them through the database returned by Application.getDatabase().
 * Nearly every per-contact helper first passes the number through PhoneNumberUtils.formatNumber
 * and then matchStoredNumber. That maps the number onto the contact_number of an existing thread,
 * so differently written numbers for one contact share one key. insertMessage keeps both tables in
 * step: it creates or refreshes the thread row before inserting the message, so the message's
 * number then matches that thread. Read and draft flags hold 0 or 1, sent status is written as 0
 * or 1, and status 2 is what hasFailedMessages searches for; cursor-returning helpers leave
 * closing to the caller.
 */
package com.lorsarix.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;

import com.lorsarix.Application;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SmsDatabase extends SQLiteOpenHelper {
	
	public static String messageTable = "messages";
	public static String threadTable = "threads";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new values on the next
	 * open.
	 */
	private static int version = 6;
	
	public SmsDatabase(Context context) {
		super(context, "GrooveIP_SMS_Database.db", null, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// One row per message; contact_number is the matched thread number, and
		// sms_message_timestamp, though declared datetime, receives the long passed to
		// insertMessage.
		db.execSQL("create table " + messageTable + "( " +
					BaseColumns._ID + 					" integer primary key autoincrement, " +
					"user_email" + 						" text not null, "+
					"user_phone" + 						" text not null, "+
					"contact_number" + 					" text not null, " +
					"sms_message_string" + 				" text not null, " +
					"sms_message_sent_status" + 		" text not null, " +
					"sms_message_timestamp" + 			" datetime, " +
					"sms_message_direction" + 			" text not null, " +
					"sms_draft_status" + 				" integer, " +
					"sms_message_read_status" + 		" integer, "+
					"message_id" + 						" text not null, " +
					"mms_file_name" + 					" text);");

		// One row per user_email and contact number, holding the newest message text, its
		// timestamp and a read flag.
		db.execSQL("create table " + threadTable + "( " +
					BaseColumns._ID + 					" integer primary key autoincrement, " +
					"user_email" + 						" text not null, "+
					"user_phone" + 						" text not null, "+
					"sms_message_timestamp" + 			" datetime, " +
					"last_sms_message_string" + 		" text not null, " +
					"contact_number" + 					" text not null, " +
					"sms_thread_read_status" + 			" integer);");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		if( oldVersion >= newVersion )
			return;
		
		// Versions below 5 are rebuilt from scratch, which discards all stored rows; e.g.
		// upgrading 3 to 6 drops both tables, and onCreate builds the current schema,
		// mms_file_name included.
		if( oldVersion < 5 )
		{
			db.execSQL("DROP TABLE IF EXISTS " + messageTable);
			db.execSQL("DROP TABLE IF EXISTS " + threadTable);
			onCreate(db);
			return;
		}
		else if( oldVersion == 5 )
		{
			// Version 5 lacks only mms_file_name; any error from the ALTER, such as the column
			// already existing, is swallowed so the open still completes.
			try
			{
				db.execSQL( "ALTER TABLE " + messageTable + " ADD COLUMN mms_file_name text;" );
			}
			catch( Throwable t )
			{
			}
		}
	}
	
	/**
	 * Returns every non-draft message with the contact, oldest first, positioned on the first row;
	 * the caller closes it, and null comes back when the match is null or empty.
	 */
	public static Cursor getConversation(Context context, String number, String email)
	{
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return null;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] whereArgs = new String[]{ email, matchId, "1" };
		// The single element is one comma-joined string used below as the GROUP BY clause, not as
		// a column list, so rows with identical timestamp, text and direction collapse into one;
		// all columns are selected because the column argument is null.
		String[] columns = new String[]{ "sms_message_timestamp"+","+"sms_message_string"+","+"sms_message_direction"};
		// Rows whose sms_draft_status is NULL fail the != test in SQL and are left out as well;
		// the text "1" compares numerically because of the integer column affinity.
		Cursor cursor = db.query(true, messageTable, null, ("user_email = ? AND contact_number = ? AND sms_draft_status != ?"), whereArgs, columns[0]
				, null, "sms_message_timestamp ASC", null);
		cursor.moveToFirst();
			
		return cursor;
	}
	
	public static boolean hasFailedMessages(Context context, String number, String email)
	{
		boolean out = false;
		
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return false;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] columns = new String[]{ "sms_message_string" };
		String[] whereArgs = new String[]{ email, matchId, "2" };
		Cursor cursor = db.query(messageTable, columns, 
				("user_email = ? AND contact_number = ? AND sms_message_sent_status = ?"),
				whereArgs, null, null, "sms_message_timestamp ASC");
		
		if (cursor != null)
		{
			// True as soon as any message with sent status 2 exists for this account and contact;
			// false also when the number matches nothing.
			if (cursor.moveToFirst())
			{
				if (cursor.getCount() > 0)
				{
					out = true;
				}
			}
			cursor.close();
		}
		
		return out;
	}
	
	public static String getDraft(Context context, String number, String email)
	{
		String out = "";
		
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return out;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] columns = new String[]{ "sms_message_string" };
		String[] whereArgs = new String[]{ email, matchId, "1" };
		Cursor cursor = db.query(messageTable, columns, 
				("user_email = ? AND contact_number = ? AND sms_draft_status = ?"),
				whereArgs, null, null, "sms_message_timestamp ASC");
		
		if (cursor != null)
		{
			// Rows are ordered oldest first, so moveToLast picks the newest draft; with no draft
			// the empty string is returned.
			if (cursor.moveToLast())
			{
				out = cursor.getString(cursor.getColumnIndex("sms_message_string"));
			}
			cursor.close();
		}

		return out;
	}
	
	/**
	 * Same selection as getDraft, but reads the nullable mms_file_name of the newest draft.
	 */
	public static String getDraftFileName(Context context, String number, String email)
	{
		String out = "";
		
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return out;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] columns = new String[]{ "mms_file_name" };
		String[] whereArgs = new String[]{ email, matchId, "1" };
		Cursor cursor = db.query(messageTable, columns, 
				("user_email = ? AND contact_number = ? AND sms_draft_status = ?"),
				whereArgs, null, null, "sms_message_timestamp ASC");
		
		if (cursor != null)
		{
			if (cursor.moveToLast())
			{
				out = cursor.getString(cursor.getColumnIndex("mms_file_name"));
			}
			cursor.close();
		}

		return out;
	}
	
	/**
	 * Collects the _id of every draft for the contact, oldest first; the list is empty when none
	 * exist or the number matches nothing.
	 */
	public static List<Long> getDraftIds(Context context, String number, String email)
	{
		List<Long> out = new ArrayList<Long>();

		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return out;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] columns = new String[]{ "_id" };
		String[] whereArgs = new String[]{ email, matchId, "1" };
		Cursor cursor = db.query(messageTable, columns, 
				("user_email = ? AND contact_number = ? AND sms_draft_status = ?"),
				whereArgs, null, null, "sms_message_timestamp ASC");
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
			    while (!cursor.isAfterLast())
			    {
			        out.add(cursor.getLong(cursor.getColumnIndex("_id")));
			        cursor.moveToNext();
			    }
			}
			cursor.close();
		}
		
		return out;
	}
	
	/**
	 * Unsent means sent status "0", drafts excluded. The cursor starts at the first row and the caller closes it;
	 * null is returned when the number resolves empty.
	 */
	public static Cursor getUnsentMessages(Context context, String number, String email) 
	{
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return null;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] whereArgs = new String[]{ email, matchId, "0" };
		String[] columns = new String[]{ "_id" };
		// Only _id is selected, and _id is the primary key, so DISTINCT removes nothing here.
		Cursor cursor = db.query(true, messageTable, columns, 
				("user_email = ? AND contact_number = ? AND sms_message_sent_status = ? AND sms_draft_status != 1"),
				whereArgs, null, null, "sms_message_timestamp ASC", null);
		cursor.moveToFirst();
			
		return cursor;
	}
	
	/**
	 * Returns a two-element list of text then timestamp for the newest message, drafts included,
	 * or an empty list when the contact has none.
	 */
	public static ArrayList<Object> getLastMessage(Context context, String number, String email)
	{
		ArrayList<Object> out = new ArrayList<Object>();
		
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return out;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] whereArgs = new String[]{ email, matchId };
		Cursor cursor = db.query(messageTable, null, 
				("user_email = ? AND contact_number = ?"),
				whereArgs, null, null, "sms_message_timestamp ASC");

		if (cursor != null)
		{
			if (cursor.moveToLast())
			{
				out.add(cursor.getString(cursor.getColumnIndex("sms_message_string")));
				// The timestamp is read back as the long that insertMessage stored.
				out.add(cursor.getLong(cursor.getColumnIndex("sms_message_timestamp")));
			}
			cursor.close();
		}
		
		return out;
	}
	
	public static Cursor getUnreadMessages( Context context, String email )
	{
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		
		// Covers all contacts; the direction literal matches only messages stored with this exact
		// direction string, and the caller closes the cursor.
		String[] whereArgs = new String[] { email, "0", "MESSAGE_DIRECTION_RECEIVE" };
		String whereClause = "user_email = ? AND sms_message_read_status = ? AND sms_message_direction = ?";
		
		Cursor cursor = db.query(SmsDatabase.messageTable, null, whereClause, whereArgs, null, null, "sms_message_timestamp ASC");
		
		cursor.moveToFirst();
			
		return cursor;
	}
	
	public static void markThreadRead( Context context, String number, String email )
	{
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] whereArgs = new String[] { email, "0", matchId };
		String whereClause = "user_email = ? AND sms_message_read_status = ? AND contact_number = ?";
		
		// Each unread message of the contact is updated one by one through updateMessage by its
		// _id, and then the first matching thread row is flagged read.
		Cursor cursor = db.query(SmsDatabase.messageTable, null, whereClause, whereArgs, null, null, "sms_message_timestamp ASC");

		if (cursor != null && cursor.moveToFirst())
		{
	        while (!cursor.isAfterLast())
	        {
	        	ContentValues values = new ContentValues();
	        	values.put("sms_message_read_status", 1);
	            SmsDatabase.updateMessage( context, values, cursor.getLong( cursor.getColumnIndex("_id") ) );
	            cursor.moveToNext();
	        }
	        
	        cursor.close();
		}
		
		// matchId is already a stored number, yet getThreadCursor formats and matches it again.
		cursor = getThreadCursor( context, matchId, email );
        
        if (cursor != null && cursor.moveToFirst())
        {
	        long threadId = cursor.getLong(cursor.getColumnIndex("_id"));
	        cursor.close();
	        
	        ContentValues values = new ContentValues();
	        values.put("sms_thread_read_status", 1);
            SmsDatabase.updateThread(context, values, threadId);
        }
	}
	
	public static boolean hasMultipleContacts( Context context, String email )
	{
		boolean hasMultipleContacts = false;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] whereArgs = new String[] { email, "0" };
		String whereClause = "user_email = ? AND sms_message_read_status = ?";
		
		// Counts unread messages of either direction; with no unread rows the result stays false.
		Cursor cursor = db.query(SmsDatabase.messageTable, null, whereClause, whereArgs, null, null, "sms_message_timestamp ASC");

		if (cursor != null && cursor.moveToFirst())
		{
			Set<String> contacts = new HashSet<String>();
			
	        while (!cursor.isAfterLast())
	        {
                // add returns true only for a number not seen yet; e.g. unread rows from A, A, B
                // give set sizes 1, 1, 2, so the loop stops at B and returns true.
                if (contacts.add(cursor.getString(cursor.getColumnIndex("contact_number"))))
                {
                	if (contacts.size() > 1)
                	{
                		hasMultipleContacts = true;
                		break;
                	}
                }
                
                cursor.moveToNext();
	        }
	        
	        cursor.close();
		}
		
		return hasMultipleContacts;
	}
	
	/**
	 * Returns the _id of the first thread for the contact, or -1 when the number matches nothing
	 * or no thread exists.
	 */
	public static Long getThreadId(Context context, String number, String email)
	{
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return (long) -1;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
	    String[] whereArgs = new String[]{ email, matchId };
	    Cursor cursor = db.query(threadTable, null, 
	    		("user_email = ? AND contact_number = ?"),
	    		whereArgs, null, null, null);
		cursor.moveToFirst();
		
		if (cursor != null && cursor.getCount() != 0)
		{
			long out = cursor.getLong(cursor.getColumnIndex("_id"));
			cursor.close();
			return out;
		}
		
		cursor.close();
		return (long) -1;
	}
	
	/**
	 * Returns an unpositioned cursor over the thread rows; callers move and close it.
	 */
	private static Cursor getThreadCursor(Context context, String number, String email)
	{
		String matchId = matchStoredNumber(PhoneNumberUtils.formatNumber(number), context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return null;
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		String[] whereArgs = new String[] { email, matchId };
	    Cursor cursor = db.query(threadTable, null, "user_email = ? AND contact_number = ?", whereArgs, null, null, null);
	    
		return cursor;
	}
	
	/**
	 * True when no message with this message_id is stored for the account, and also when the query
	 * yields null.
	 */
	public static boolean isNewMessage(Context context, String messageId, String email)
	{				 
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
	    String[] whereArgs = new String[]{ email, messageId };
	    Cursor cursor = db.query(messageTable, null, 
	    		("user_email = ? AND message_id = ?"),
	    		whereArgs, null, null, null);
			
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.close();
			return false;
		}
		
		else if (cursor != null)
		{
			cursor.close();
		}
			
		return true;
	}
	public static Cursor getThreads(Context context, String email)
	{
		String[] whereArgs = new String[] { email };
		String[] columns = null;
		String whereClause = ("user_email = ?");
		String having = null;
		// Grouping by contact_number yields one row per contact, newest timestamp first; the
		// caller closes the cursor.
		String groupBy = "contact_number";
		String orderBy = "sms_message_timestamp" + " DESC";
		boolean distinct = true;

		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		
		return db.query(distinct, threadTable, columns, 
				whereClause, whereArgs, groupBy, having, orderBy, null);
	}
	
	/**
	 * Adds a message and keeps its thread current; returns 0 when the formatted number or the
	 * message is null, otherwise the result of SQLiteDatabase.insert, which is the new row id or
	 * -1 on failure.
	 */
	public static Long insertMessage(Context context, String address, String message, long timestamp, String direction, boolean read, boolean isSent, String messageId, boolean isDraft, String email, String phone, String fileName) {
		String number = PhoneNumberUtils.formatNumber(address);
		
		if (number == null || message == null)
			return (long) 0;
		
		Cursor cursor = getThreadCursor( context, number, email );
        
        // No thread exists yet, so one is created from the formatted number, with this message as
        // its latest.
        if (cursor == null || cursor.getCount() == 0)
        {
			if (cursor != null)
				cursor.close();
			String formattedNumber = PhoneNumberUtils.formatNumber(number);
			
			if (formattedNumber != null && message != null)
			{
				SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
				
				ContentValues values = new ContentValues();
				values.put("user_email", email);
				values.put("user_phone", phone);
				values.put("contact_number", formattedNumber);
				values.put("last_sms_message_string", message);
				values.put("sms_message_timestamp", timestamp);
				
				if (read == false)
				{
					values.put("sms_thread_read_status", 0);
				}
				else
				{
					values.put("sms_thread_read_status", 1);
				}
		
				db.insert(SmsDatabase.threadTable, null, values);
			}
        }
		
        else
        {
			cursor.moveToFirst();
			
			// Only a message at least as new as the thread's stored timestamp replaces its text,
			// timestamp and read flag; e.g. with the thread at 1000, a message stamped 900 leaves
			// the thread alone but is still inserted below.
			if (timestamp >= cursor.getLong(cursor.getColumnIndex("sms_message_timestamp")))
			{
		        long threadId = cursor.getLong(cursor.getColumnIndex("_id"));
		        cursor.close();
		        
				ContentValues values = new ContentValues();
				
				if (read == false)
				{
					values.put("sms_thread_read_status", 0);
				}
				else
				{
					values.put("sms_thread_read_status", 1);
				}
				
				values.put("last_sms_message_string", message);
				values.put("sms_message_timestamp", timestamp);
				
				updateThread(context, values, threadId);
			}
			else
				cursor.close();
        }
        
        // Matching after the thread step makes the message's contact_number equal the stored
        // thread number, including a thread created just above.
        number = matchStoredNumber( number, context );
    	
    	SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
        
        ContentValues values = new ContentValues();
		values.put("user_phone", phone);
		values.put("user_email", email);
		values.put("contact_number", number);
		values.put("sms_message_string", message);
		values.put("message_id", messageId);
		values.put("sms_message_timestamp", timestamp);
		values.put("sms_message_direction", direction);
		values.put( "mms_file_name", fileName );

		// Sent status 0 is what getUnsentMessages selects.
		if (isSent == false)
		{
			values.put("sms_message_sent_status", 0);
		}
		else
		{
			values.put("sms_message_sent_status", 1);
		}
		
		if (read == false)
		{
			values.put("sms_message_read_status", 0);
		}
		else
		{
			values.put("sms_message_read_status", 1);
		}
		
		if (isDraft == false)
		{
			values.put("sms_draft_status", 0);
		}
		else
		{
			values.put("sms_draft_status", 1);
		}
		
		return db.insert(messageTable, null, values);
	}
	
	public static int updateMessage(Context context, ContentValues values, long rowId)
	{
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		
		// rowId is a long, so the concatenated clause holds only digits; returns the number of
		// rows changed.
		return db.update(messageTable, values, "_id = " + rowId, null);
	}
	
	private static int updateThread(Context context, ContentValues values, long rowId)
	{
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		
		return db.update(SmsDatabase.threadTable, values, "_id = " + rowId, null);
	}
	
	public static int deleteMessage(Context context, int id)
	{
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		
		// Returns the number of rows deleted, 0 when no row has this id.
		return db.delete(messageTable, "_id=" + id, null);
	}
	
	public static void deleteConversation(Context context, String address, String email)
	{
		// Unlike the other per-contact helpers, the address reaches matchStoredNumber without
		// passing through formatNumber first.
		String matchId = matchStoredNumber(address, context);
		if (matchId == null || matchId.equalsIgnoreCase(""))
			return;
		
		SQLiteDatabase db = Application.getInstance().getDatabase();		
		// Removes every message and the thread row for this account and contact.
		db.delete(messageTable, "user_email = ? AND contact_number = ?", new String[]{ email, matchId });
		db.delete(threadTable, "user_email = ? AND contact_number = ?", new String[]{ email, matchId });
	}
	
	// Finds a stored thread number matching the given one (by last four digits), else returns the input
	private static String matchStoredNumber( String number, Context context )
	{
		// A null or blank number maps to "1" rather than to a stored thread.
		if( number == null || number.trim().equalsIgnoreCase( "" ) )
			return "1";
		
		SQLiteDatabase db = ((Application) context.getApplicationContext()).getDatabase();
		// e.g. "(555) 123-4567" gives "4567" and the pattern "%4567"; numbers of four characters
		// or fewer are used whole.
		String lastDigits = number.length() > 4 ? number.substring( number.length() - 4, number.length() ) : number;
		
		String[] whereArgs = new String[] { "%" + lastDigits };
		String whereClause = "contact_number LIKE ?";

		// The LIKE pattern only narrows the candidates; PhoneNumberUtils.compare decides, and the
		// first thread row it accepts is returned.
		Cursor cursor = db.query(SmsDatabase.threadTable, null, whereClause, whereArgs, null, null, null);
		if( cursor != null && cursor.moveToFirst() )
        {
	        while (!cursor.isAfterLast())
	        {
	        	String storedNumber = cursor.getString( cursor.getColumnIndex( "contact_number" ) );
	        	
	        	if( PhoneNumberUtils.compare( number, storedNumber ) )
	        	{
		            cursor.close();
		            return storedNumber;
	        	}

	            cursor.moveToNext();
	        }
	        
	        cursor.close();
        }
		else if (cursor != null)
			cursor.close();
		
		// No thread accepted the number, so it is returned unchanged and becomes the key for a new
		// thread.
		return number;

	}
}

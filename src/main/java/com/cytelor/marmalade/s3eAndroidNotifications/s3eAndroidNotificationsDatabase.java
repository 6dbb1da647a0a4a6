/*
 * Keeps scheduled notifications, ignored extra tags and one settings row in a local SQLite
 * database so that they outlive the process. Each public method opens the database, runs one query
 * or change, and closes it again, so an instance holds no open connection between calls.
 * Notification rows mirror EventInfo field by field, and readers rebuild EventInfo by column
 * position, so the column order in CREATE_NOTIFICATIONS_TABLE must stay in step with those
 * indexes. The settings table holds a single row with id 0 that carries the enabled flag and the
 * fired count.
 */
package com.cytelor.marmalade.s3eAndroidNotifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cytelor.marmalade.s3eAndroidNotifications.s3eAndroidNotifications.EventInfo;

import java.util.ArrayList;
import java.util.List;

public class s3eAndroidNotificationsDatabase extends SQLiteOpenHelper
{
	// database version
	private static final int DATABASE_VERSION = 1;
	
	// Database Name
	private static final String DATABASE_NAME = "s3eAndroidNotificationsDatabase";
	
	// column names
	private static final String KEY_ID = "id";
	/**
	 * Column positions in the notifications table are 0 id, 1 string_id, 2 title, 3 message, 4 tag
	 * and 5 date; readers use these indexes directly.
	 */
	private static final String KEY_STRING_ID = "string_id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
    private static final String KEY_EXTRA_TAG = "tag";
	private static final String KEY_FIRE_DATE = "date";
    private static final String KEY_NOTIFICATIONS_ENABLED = "enabled";
	/**
	 * Settings columns sit at positions 0 id, 1 enabled and 2 count, which getNotificationsEnabled
	 * and getFiredNotificationsCount read by index.
	 */
	private static final String KEY_FIRED_NOTIFICATIONS_COUNT = "count";
	
	// values table name
    private static final String TABLE_NOTIFICATIONS = "notifications";
    private static final String TABLE_IGNORED_NOTIFICATIONS_TAGS = "ignored_notifications_tags";
	private static final String TABLE_NOTIFICATIONS_SETTINGS = "notifications_settings";
	
	// create tables query format
    private static final String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER)";
    /**
     * Each table's id column is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves
     * it out.
     */
    private static final String CREATE_IGNORED_NOTIFICATIONS_TAGS_TABLE ="CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT)";
    private static final String CREATE_NOTIFICATIONS_SETTINGS_TABLE = "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER)";
	
	public s3eAndroidNotificationsDatabase(Context context)
	{
		// No database is opened here; onCreate or onUpgrade runs on the first getReadableDatabase
		// or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// creating required tables
			db.execSQL(String.format(CREATE_NOTIFICATIONS_TABLE, TABLE_NOTIFICATIONS, KEY_ID, KEY_STRING_ID, KEY_TITLE, KEY_MESSAGE, KEY_EXTRA_TAG, KEY_FIRE_DATE));
            db.execSQL(String.format(CREATE_IGNORED_NOTIFICATIONS_TAGS_TABLE, TABLE_IGNORED_NOTIFICATIONS_TAGS, KEY_ID, KEY_EXTRA_TAG));
			db.execSQL(String.format(CREATE_NOTIFICATIONS_SETTINGS_TABLE, TABLE_NOTIFICATIONS_SETTINGS, KEY_ID, KEY_NOTIFICATIONS_ENABLED, KEY_FIRED_NOTIFICATIONS_COUNT));
			
			// inserting first values
			ContentValues values = new ContentValues();
			// The settings row is created once, with notifications enabled and a count of 0; the
			// increase and reset methods update it by id 0.
			values.put(KEY_ID, SETTINGS_ROW_ID);
			values.put(KEY_NOTIFICATIONS_ENABLED, 1);
			values.put(KEY_FIRED_NOTIFICATIONS_COUNT, 0);
			
			// inserting Row
			long id = db.insert(TABLE_NOTIFICATIONS_SETTINGS, null, values);
			
			if(-1 == id)
			{
                Log.d(s3eAndroidNotifications.LOG_TAG, "Failed to set default settings values");
			}
		}
		catch(Exception e)
		{
            // Failures are logged and swallowed rather than rethrown to the opener.
            Log.d(s3eAndroidNotifications.LOG_TAG, "Failed to create tables: " + e.toString());
		}
	}

	/**
	 * Runs only when DATABASE_VERSION is raised; it drops all three tables, discarding stored
	 * notifications, ignored tags and settings, then rebuilds them with defaults.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IGNORED_NOTIFICATIONS_TAGS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS_SETTINGS);

		// Create tables again
		onCreate(db);
	}

    /**
     * Id of the single settings row; the UPDATE strings below use a literal 0 that must match it.
     */
    private final int SETTINGS_ROW_ID = 0;

	public int setNotificationsEnabled(boolean enabled)
	{
		SQLiteDatabase db = this.getWritableDatabase();

	    ContentValues values = new ContentValues();
	    values.put(KEY_NOTIFICATIONS_ENABLED, enabled ? 1 : 0);

	    // updating row
	    int count = db.update(TABLE_NOTIFICATIONS_SETTINGS, values, KEY_ID + " = ?", new String[] { String.valueOf(SETTINGS_ROW_ID) });
		db.close();

		// Number of rows changed, which is 0 if the settings row is missing.
		return count;
	}

	public boolean getNotificationsEnabled()
	{
		// Stays true when the settings row is absent, so notifications count as enabled by
		// default.
		boolean result = true;

		// select query
	    String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS_SETTINGS;

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);

	    // read the enabled flag from the settings row
	    if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		result = cursor.getInt(1) == 1;
	    	}

	        cursor.close();
	    }

		db.close();

		return result;
	}

	public void increaseFiredNotificationsCount()
	{
		SQLiteDatabase db = this.getWritableDatabase();

		// The increment happens inside SQL, so no separate read is needed; with no settings row
		// nothing changes.
		db.execSQL(String.format("UPDATE %s SET %s = %s + 1 WHERE %s = 0", TABLE_NOTIFICATIONS_SETTINGS, KEY_FIRED_NOTIFICATIONS_COUNT, KEY_FIRED_NOTIFICATIONS_COUNT, KEY_ID));

		db.close();
	}

	public int getFiredNotificationsCount()
	{
		// Stays 0 when the settings row is absent.
		int count = 0;
		
		// select query
	    String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS_SETTINGS;
		
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    // read the fired count from the settings row
	    if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		count = cursor.getInt(2);
	    	}

	        cursor.close();
	    }
	    
		db.close();

		return count;
	}

	public void resetFiredNotificationsCount()
	{
		SQLiteDatabase db = this.getWritableDatabase();

		db.execSQL(String.format("UPDATE %s SET %s = 0 WHERE %s = 0", TABLE_NOTIFICATIONS_SETTINGS, KEY_FIRED_NOTIFICATIONS_COUNT, KEY_ID));

		db.close();
	}
	
	/**
	 * Inserts unconditionally: string_id has no unique constraint, so adding an ID twice keeps two
	 * rows, which is why the boot receiver clears the table before creating alarms again.
	 */
	public void addNotification(EventInfo notification)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		// inserting Row
		db.insert(TABLE_NOTIFICATIONS, null, createValues(notification));
		
		// closing database connection
		db.close();
	}
	
	public EventInfo getNotification(String id)
	{
		EventInfo result = null;

	    SQLiteDatabase db = this.getReadableDatabase();

	    Cursor cursor = db.query(TABLE_NOTIFICATIONS, null, KEY_STRING_ID + "=?", new String[] { id }, null, null, null, null);
	    if (cursor != null)
	    {
	        if (cursor.moveToFirst())
	        {
	        	// The fire date comes back from a TEXT column and is parsed with Long.parseLong;
	        	// only the first row with the ID is used, and null is returned when none match.
	        	result = new EventInfo(
                        cursor.getString(1),
	        			cursor.getString(2),
	        			cursor.getString(3),
                        cursor.getString(4),
	        			Long.parseLong(cursor.getString(5)));
	        }
   	    	
	        cursor.close();
	    }
	    
	    db.close();

		return result;		
	}
	
	public List<EventInfo> getNotifications()
	{
        List<EventInfo> resultList = new ArrayList<EventInfo>();
	    
	    // select all query
	    String selectQuery = "SELECT  * FROM " + TABLE_NOTIFICATIONS;
	    
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    // looping through all rows and adding to list
	    if (cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		// An empty table yields an empty list; the query has no ORDER BY, so row order is
	    		// not guaranteed.
	    		do
	    		{
	    			// adding a value to the list
		        	EventInfo value = new EventInfo(
                            cursor.getString(1),
		        			cursor.getString(2),
		        			cursor.getString(3),
                            cursor.getString(4),
		        			Long.parseLong(cursor.getString(5)));
	    			
	    			resultList.add(value);
	            }
	    		while (cursor.moveToNext());
	        }

	        cursor.close();
	    }
	    
	    db.close();
	    
	    // return result value list
	    return resultList;
	}
	
	public int getNotificationsCount()
	{
	    // select all query
	    String selectQuery = "SELECT  COUNT(*) FROM " + TABLE_NOTIFICATIONS;
	    
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    
	    int count = 0;
	    
	    // return total notifications count
	    if(cursor != null)
	    {
	    	if (cursor.moveToFirst())
	    	{
	    		// COUNT(*) always yields one row, so column 0 holds the total.
	    		count = cursor.getInt(0);
	    	}
	    	cursor.close();	    	
	    }
	    
	    db.close();
	    
	    return count;
	}
	
	/**
	 * Matches by string ID, so every row with that ID is overwritten; the return value is how many
	 * rows changed.
	 */
	public int updateNotification(EventInfo notification)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		// updating row
		int count = db.update(TABLE_NOTIFICATIONS, createValues(notification), KEY_STRING_ID + " = ?", new String[] { notification.mID });
		
		db.close();
		
		return count;
	}
	
	public void deleteNotification(String id)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		// deleting row
		db.delete(TABLE_NOTIFICATIONS, KEY_STRING_ID + " = ?", new String[] { id });
		db.close();
	}

	public void deleteAllNotifications()
	{
		SQLiteDatabase db = this.getWritableDatabase();

		// deleting all rows
		db.delete(TABLE_NOTIFICATIONS, null, null);
		db.close();
	}
	
	/**
	 * The id column is left out so SQLite assigns it, and the fire date is stored as a long.
	 */
	private ContentValues createValues(EventInfo item)
	{
        ContentValues values = new ContentValues();
        values.put(KEY_STRING_ID, item.mID);
        values.put(KEY_TITLE, item.mContentTitle);
        values.put(KEY_MESSAGE, item.mContentText);
        values.put(KEY_EXTRA_TAG, item.mExtraTag);
        values.put(KEY_FIRE_DATE, item.mFireDate);

		return values;
	}

    public void addIgnoredNotificationTag(String tag)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // create notification values
        ContentValues values = new ContentValues();
        values.put(KEY_EXTRA_TAG, tag);

        // inserting Row
        db.insert(TABLE_IGNORED_NOTIFICATIONS_TAGS, null, values);

        // closing database connection
        db.close();
    }


    public List<String> getIgnoredNotificationsTags()
    {
        List<String> resultList = new ArrayList<String>();

        // select all query
        String selectQuery = "SELECT  * FROM " + TABLE_IGNORED_NOTIFICATIONS_TAGS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // adding a value to the list
                    String tagValue = cursor.getString(1);
                    resultList.add(tagValue);
                }
                while (cursor.moveToNext());
            }

            cursor.close();
        }

        db.close();

        // return result value list
        return resultList;
    }

    public boolean isNotificationTagIgnored(String tag)
    {
        boolean ignored = false;

        SQLiteDatabase db = this.getReadableDatabase();

        // An exact match under SQLite's default case-sensitive comparison; any single matching row
        // makes the tag ignored.
        Cursor cursor = db.query(TABLE_IGNORED_NOTIFICATIONS_TAGS, new String[] { KEY_EXTRA_TAG }, KEY_EXTRA_TAG + "=?", new String[] { tag }, null, null, null, null);
        if (cursor != null)
        {
            ignored =  cursor.moveToFirst();
            cursor.close();
        }

        db.close();

        return ignored;
    }

    /**
     * Removes all duplicate rows of the tag at once, and an unknown tag changes nothing.
     */
    public void deleteIgnoredNotificationTag(String tag)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        // deleting row
        db.delete(TABLE_IGNORED_NOTIFICATIONS_TAGS, KEY_EXTRA_TAG + " = ?", new String[] { tag });
        db.close();
    }
}

/*
 * Keeps message, title and unread-count records in an SQLite file, WhatsDelete.db at schema
 * version 4, spread over six tables whose rows are matched by a Title text column. Each method
 * gets the helper's database and runs one insert, update, delete or query. Query methods turn
 * cursor rows into strings, counts, booleans, ChatMessage or TitleDateRecord objects. Insert
 * methods write the current time, or a caller-given date, as text. No table enforces one row per
 * title, so the has... methods are how a caller can check for an existing row before inserting
 * one.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
    Context context;
    
    public DatabaseHelper(Context context) {
        // A missing file makes SQLiteOpenHelper call onCreate, and a file stored at an older
        // version makes it call onUpgrade.
        super(context, "WhatsDelete.db", null, 4);
        // Opening the writable database here runs onCreate or onUpgrade during construction rather
        // than on the first read or write, and it happens before the context field is set.
        getWritableDatabase();
        this.context = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table gets an AUTOINCREMENT ID that grows with every insert, though no query in
        // this class sorts by it.
        db.execSQL(
            "CREATE TABLE AllChat_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT,Title TEXT,Text TEXT,Date TEXT,SenRec TEXT) ");
        db.execSQL(
            "CREATE TABLE DeleteMessage_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
        db.execSQL(
            "CREATE TABLE ChatTitle_Pro (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL(
            "CREATE TABLE Other_Apps_Title (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Date TEXT) ");
        db.execSQL(
            "CREATE TABLE Other_Apps_Messages (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Text TEXT,Date TEXT) ");
        // Unread_Msg_Table has no unique Title, so getUnreadCount reads only the first matching
        // row while updateUnreadCount changes every matching one.
        db.execSQL(
            "CREATE TABLE Unread_Msg_Table (ID INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT,Unread INTEGER) ");
            
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all six tables and recreates them empty, so every stored row is
        // lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS AllChat_Pro");
        db.execSQL("DROP TABLE IF EXISTS DeleteMessage_Pro");
        db.execSQL("DROP TABLE IF EXISTS ChatTitle_Pro");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Title");
        db.execSQL("DROP TABLE IF EXISTS Other_Apps_Messages");
        db.execSQL("DROP TABLE IF EXISTS Unread_Msg_Table");
        onCreate(db);
    }
    
    /**
     * Empties ChatTitle_Pro but keeps the table; each clear... method empties its one table the
     * same way.
     */
    public void clearChatTitles() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM ChatTitle_Pro");
        db.close();
    }
    
    public void clearAllChats() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM AllChat_Pro");
        db.close();
    }
    
    public void clearDeletedMessages() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM DeleteMessage_Pro");
        db.close();
    }
    
    public void clearOtherAppsTitles() {
        getWritableDatabase().execSQL("DELETE FROM Other_Apps_Title");
    }
    
    public void deleteUnreadMessages(String Title) {
        SQLiteDatabase db = getWritableDatabase();
        final String sql = "DELETE FROM Unread_Msg_Table WHERE Title= ?";
        db.rawQuery(sql, new String[]{Title}).close();
        db.execSQL(sql, new Object[]{Title});
        db.close();
    }
    
    public void clearOtherAppsMessages() {
        getWritableDatabase().execSQL("DELETE FROM Other_Apps_Messages");
    }
    
    public void deleteChat(String Title) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only AllChat_Pro rows for the title; its ChatTitle_Pro and Unread_Msg_Table rows
        // stay until deleteChatTitle or deleteUnreadMessages is called.
        db.delete("AllChat_Pro", "Title =?", new String[]{Title});
        db.close();
    }
    
    /**
     * Returns the number of AllChat_Pro rows whose Title matches exactly, taken from the cursor
     * size; no match gives 0.
     */
    public int getChatCount(String Title) {
        Cursor chatCursor = 
			getReadableDatabase().rawQuery("SELECT  Text FROM AllChat_Pro WHERE Title= ?", new String[]{Title});
        int count = chatCursor.getCount();
        chatCursor.close();
        return count;
    }
    
    public void deleteOtherAppsMessages(String Title) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Other_Apps_Messages", "Title =?", new String[]{Title});
        db.close();
    }
    
    /**
     * Counts rows for the title in Other_Apps_Messages the same way; 0 when there are none.
     */
    public int getOtherAppsMessageCount(String Title) {
        Cursor chatCursor = 
			getReadableDatabase().rawQuery("SELECT  Text FROM Other_Apps_Messages WHERE Title= ?", new String[]{Title});
        int count = chatCursor.getCount();
        chatCursor.close();
        return count;
    }
    
    /**
     * Matches on Text alone, so an equal message under any other title is deleted too.
     */
    public void deleteChatByText(String Text) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("AllChat_Pro", "Text =?", new String[]{Text});
        db.close();
    }
    
    /**
     * Returns the Unread value of the first matching row, or 0 when the title has no row.
     */
    public int getUnreadCount(String Title) {
        int unread = 0;
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Unread FROM Unread_Msg_Table WHERE Title= ?", new String[]{Title});
        if (cursor.moveToFirst()) {
            unread = cursor.getInt(cursor.getColumnIndexOrThrow("Unread"));
        }
        cursor.close();
        return unread;
    }
    
    public void deleteOtherAppsMessageByText(String Text) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Other_Apps_Messages", "Text =?", new String[]{Text});
        db.close();
    }
    
    /**
     * Takes the last row the query returns; the query has no ORDER BY, and an unknown title yields
     * an empty string rather than null.
     */
    public String getLastChatText(String Title) {
        String text = "";
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Text FROM AllChat_Pro WHERE Title= ?", new String[]{Title});
        if (cursor.moveToLast()) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("Text"));
        }
        cursor.close();
        return text;
    }
    
    public void insertChat(String Title, String Text, String senRec) {
        SQLiteDatabase db = getWritableDatabase();
        // Day-first date with a 12-hour clock and AM/PM marker, formatted with the default locale
        // and time zone, so month names and markers follow the device settings.
        String currentTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aaa").format(Calendar.getInstance().getTime());
        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Text", Text);
        values.put("Date", currentTime);
        values.put("SenRec", senRec);
        db.insert("AllChat_Pro", null, values);
    }
    
    public void insertOtherAppsMessage(String Title, String Text) {
        SQLiteDatabase db = getWritableDatabase();
        String currentTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aaa").format(Calendar.getInstance().getTime());
        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Text", Text);
        values.put("Date", currentTime);
        db.insert("Other_Apps_Messages", null, values);
    }
    
    /**
     * Reads the Date kept in ChatTitle_Pro, which insertChatTitle and updateChatTitleDate set, not
     * a message timestamp from AllChat_Pro; empty string when absent.
     */
    public String getLastChatDate(String Title) {
        String date = "";
        Cursor cursor =
			getWritableDatabase().rawQuery("SELECT Date FROM ChatTitle_Pro WHERE Title= ?", new String[]{Title});
        if (cursor.moveToLast()) {
            date = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
        }
        cursor.close();
        return date;
    }
    
    /**
     * Runs the same query and selection as getLastChatText, so both return the same text for a
     * title.
     */
    public String getLastChatMessage(String Title) {
        String text = "";
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Text FROM AllChat_Pro WHERE Title= ?", new String[]{Title});
        if (cursor.moveToLast()) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("Text"));
        }
        cursor.close();
        return text;
    }
    
    /**
     * Inserts unconditionally; a second call for the same title adds a second row, which
     * getChatTitles would then list twice.
     */
    public void insertChatTitle(String Title, String date) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Date", date);
        db.insert("ChatTitle_Pro", null, values);
    }
    
    public void insertOtherAppsTitle(String Title, String date) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Date", date);
        db.insert("Other_Apps_Title", null, values);
    }
    
    /**
     * Adds a new row even if the title already has one; updateUnreadCount changes an existing
     * count instead.
     */
    public void insertUnreadCount(String Title, int unread) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Title", Title);
        values.put("Unread", unread);
        db.insert("Unread_Msg_Table", null, values);
    }
    
    /**
     * Takes the new date first and the title second; every ChatTitle_Pro row with that title gets
     * the date, and an unknown title changes nothing.
     */
    public void updateChatTitleDate(String Date, String Title) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Date", Date);
        db.update("ChatTitle_Pro", values, "Title =?", new String[]{Title});
        db.close();
    }
    
    public void updateOtherAppsTitleDate(String Date, String Title) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(" UPDATE Other_Apps_Title SET Date=? WHERE Title = ?", new Object[]{Date, Title});
        db.close();
    }
    
    /**
     * Overwrites the count with the given value rather than adding to it; no row for the title
     * means nothing is written.
     */
    public void updateUnreadCount(String Title, int unread) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Unread", unread);
        db.update("Unread_Msg_Table", values, "Title =?", new String[]{Title});
        db.close();
    }
    
    /**
     * Returns a raw List of ChatMessage built from Text, Date and SenRec in the order the query
     * yields them, or an empty list when the title has none.
     */
    public List getChats(String Title) {
        SQLiteDatabase db = getReadableDatabase();
        List<ChatMessage> chats = new ArrayList<ChatMessage>();
        String[] projection = {"Text", "Date", "SenRec",};
        Cursor cursor = db.query("AllChat_Pro", projection, "Title =?", new String[]{Title}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage chat = new ChatMessage(cursor.getString(cursor.getColumnIndexOrThrow("Text")),
						cursor.getString(cursor.getColumnIndexOrThrow("Date")),
						cursor.getString(cursor.getColumnIndexOrThrow("SenRec")));
                    chats.add(chat);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return chats;
    }
    
    /**
     * Other_Apps_Messages has no SenRec column, so its rows become ChatMessage objects through the
     * two-argument constructor.
     */
    public List getOtherAppsMessages(String Title) {
        SQLiteDatabase db = getReadableDatabase();
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        Cursor cursor =
			db.rawQuery("SELECT * FROM Other_Apps_Messages WHERE Title= ?", new String[]{Title});
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = new ChatMessage(cursor.getString(cursor.getColumnIndexOrThrow("Text")),
						cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return messages;
    }
    
    public List getChatTitles() {
        SQLiteDatabase db = getReadableDatabase();
        List<TitleDateRecord> titles = new ArrayList<TitleDateRecord>();
        String[] projection = {"Title", "Date",};
        Cursor cursor =
			db.query("ChatTitle_Pro", projection, null, null, null, null, "Date DESC");
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.moveToFirst()) {
                do {
                    TitleDateRecord record = new TitleDateRecord(cursor.getString(cursor.getColumnIndexOrThrow("Title")),
						cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    titles.add(record);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return titles;
    }
    
    public List getOtherAppsTitles() {
        SQLiteDatabase db = getReadableDatabase();
        List<TitleDateRecord> titles = new ArrayList<TitleDateRecord>();
        String[] projection = {"Title", "Date",};
        Cursor cursor = 
			db.query("Other_Apps_Title", projection, null, null, null, null, "Date DESC");
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.moveToFirst()) {
                do {
                    TitleDateRecord record = new TitleDateRecord(cursor.getString(cursor.getColumnIndexOrThrow("Title")),
						cursor.getString(cursor.getColumnIndexOrThrow("Date")));
                    titles.add(record);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return titles;
    }
    
    /**
     * True when at least one ChatTitle_Pro row has exactly this title; the has... methods differ
     * only in the table they query.
     */
    public Boolean hasChatTitle(String Title) {
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Title FROM ChatTitle_Pro WHERE Title= ?", new String[]{Title});
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
    
    public Boolean hasOtherAppsTitle(String Title) {
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Title FROM Other_Apps_Title WHERE Title= ?", new String[]{Title});
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
    
    public Boolean hasUnreadMessages(String Title) {
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Title FROM Unread_Msg_Table WHERE Title= ?", new String[]{Title});
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }
    
    /**
     * Same last-row rule as getLastChatText, applied to Other_Apps_Messages.
     */
    public String getLastOtherAppsMessage(String Title) {
        String text = "";
        Cursor cursor =
			getReadableDatabase().rawQuery("SELECT Text FROM Other_Apps_Messages WHERE Title= ?", new String[]{Title});
        if (cursor.moveToLast()) {
            text = cursor.getString(cursor.getColumnIndexOrThrow("Text"));
        }
        cursor.close();
        return text;
    }
    
    /**
     * Removes the title row only; its AllChat_Pro messages stay until deleteChat runs.
     */
    public void deleteChatTitle(String Title) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("ChatTitle_Pro", "Title =?", new String[]{Title});
        db.close();
    }
    
    public void deleteOtherAppsTitle(String Title) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("Other_Apps_Title", "Title =?", new String[]{Title});
        db.close();
    }
}

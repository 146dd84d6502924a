/*
 * Creates and reads the app's SQLite settings store. onCreate builds the sms flags table, an empty
 * securecontacts table and one (id, value) table per SETTINGS entry, each seeded with its default.
 * Readers open the database on demand, run a raw query and map each cursor row into the small
 * classes types. value picks the last row of a single-value table, so the typed getters give null
 * once a table has been emptied. updateBatlevelstatus is the only writer here.
 */
package com.brivivio.call.and.sms.announcer.classes.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivivio.call.and.sms.announcer.classes.Bat;
import com.brivivio.call.and.sms.announcer.classes.CallCount;
import com.brivivio.call.and.sms.announcer.classes.MyContacts;
import com.brivivio.call.and.sms.announcer.classes.Readstatus;
import com.brivivio.call.and.sms.announcer.classes.Sms;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings database. Each single-value setting is a table of (id, value) holding one row;
 * onCreate stores the defaults, so every feature works on a fresh install.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Pairs of table name and default value; onCreate turns each into a table whose row 1 holds
     * the default. A new pair only reaches databases created after it, since onUpgrade does
     * nothing and the version stays 1.
     */
    private static final String[][] SETTINGS = {
            {"ttsspeed", "1.0"}, {"ttspitch", "1.0"}, {"callcount", "1"}, {"smsreadstatus", "1"},
            {"messegeaftercall", "is calling"}, {"speakonsms", "0"}, {"batlevelstatus", "1"}};

    public DatabaseHandler(Context context) {
        // The database file is announcer.db at schema version 1; SQLiteOpenHelper calls onCreate
        // the first time the file is opened.
        super(context, "announcer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (id INTEGER PRIMARY KEY, smsstatus TEXT, callstatus TEXT,"
                + " batterystatus TEXT, laststatus TEXT)");
        // Seeds the single flags row with every type switched on ("1").
        db.execSQL("INSERT INTO sms VALUES (1, ?, ?, ?, ?)", new Object[]{"1", "1", "1", "1"});
        // Starts with no rows; the two flags are stored as integers and read back as true only
        // when exactly 1.
        db.execSQL("CREATE TABLE securecontacts (number TEXT, announcecall INTEGER, announcesms INTEGER)");
        for (String[] setting : SETTINGS) {
            // SQL cannot bind a table name, so it is concatenated from the SETTINGS entry, while
            // the default value is bound as an argument.
            db.execSQL("CREATE TABLE " + setting[0] + " (id INTEGER PRIMARY KEY, value TEXT)");
            db.execSQL("INSERT INTO " + setting[0] + " VALUES (1, ?)", new Object[]{setting[1]});
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads every value of a single-value table in id order and closes the cursor before
     * returning. The table name is concatenated, so it must be one onCreate made, or rawQuery
     * throws.
     */
    private List<Readstatus> values(String table) {
        List<Readstatus> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM " + table + " ORDER BY id", null);
        while (cursor.moveToNext()) {
            list.add(new Readstatus(cursor.getString(0)));
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the value of the highest-id row, or null for an empty table; for example, rows (1,
     * "0") and (2, "1") give "1".
     */
    private String value(String table) {
        List<Readstatus> list = values(table);
        return list.isEmpty() ? null : list.get(list.size() - 1).getValue();
    }

    public ArrayList<MyContacts> getAllSecureContacts() {
        ArrayList<MyContacts> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT number, announcecall, announcesms FROM securecontacts", null);
        while (cursor.moveToNext()) {
            // A flag becomes true only for a stored 1, so 0, 2 or a null column (read by getInt as
            // 0) all give false.
            list.add(new MyContacts(cursor.getString(0), cursor.getInt(1) == 1, cursor.getInt(2) == 1));
        }
        cursor.close();
        return list;
    }

    public List<Sms> getAllSms() {
        List<Sms> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT smsstatus, callstatus, batterystatus, laststatus FROM sms ORDER BY id", null);
        while (cursor.moveToNext()) {
            list.add(new Sms(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return list;
    }

    public List<Readstatus> getAllmessegeaftercall() {
        return values("messegeaftercall");
    }

    public List<Readstatus> getAllsmsreadstatus() {
        return values("smsreadstatus");
    }

    public List<Readstatus> getAllTTSspeed() {
        return values("ttsspeed");
    }

    public List<Readstatus> getAllTTSpitch() {
        return values("ttspitch");
    }

    /**
     * Rewraps each Readstatus as a CallCount and keeps the id order from values.
     */
    public List<CallCount> getAllCallcount() {
        List<CallCount> list = new ArrayList<>();
        for (Readstatus readstatus : values("callcount")) {
            list.add(new CallCount(readstatus.getValue()));
        }
        return list;
    }

    public boolean getSpeakOnSMS() {
        // "1" is the receiver of equals, so a missing row (null) reads as false instead of
        // throwing.
        return "1".equals(value("speakonsms"));
    }

    public String getBatlevelstatus() {
        // Gives null when the table has no row.
        return value("batlevelstatus");
    }

    public void updateBatlevelstatus(Bat bat) {
        // Changes only the row whose id matches bat's id; if there is no such row, nothing changes
        // and no row is inserted.
        getWritableDatabase().execSQL("UPDATE batlevelstatus SET value = ? WHERE id = ?",
                new Object[]{bat.getStatus(), bat.getId()});
    }
}

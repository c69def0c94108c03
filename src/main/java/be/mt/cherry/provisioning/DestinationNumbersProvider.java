/*
 * Keeps two local SQLite lists of destination numbers, a blacklist and a whitelist, fills them
 * from the server, and reads them back as strings. fetchAllowedDestinations gets both arrays in
 * one call and replaces each table in turn through addToTable, which swaps the whole table in a
 * single transaction. getWhiteList and getBlackList read a whole table and return its values. Each
 * of these methods opens the database through the shared helper and closes it before returning.
 */
package be.mt.cherry.provisioning;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.Destination;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

public class DestinationNumbersProvider {

    private final DatabaseHelper dbHelper;
    @SuppressWarnings("unused")
    private final Context context;

    public DestinationNumbersProvider(Context ctx) {
        dbHelper = new DatabaseHelper(ctx);
        this.context = ctx;
    }

    public void fetchAllowedDestinations() {
        try {
            // One server call returns both lists; if it throws IOException, the exception is
            // logged and neither table is touched.
            Destination d = BaseApplication.App.SpecialNumberManager.getAllowedDestinations();
            // The blacklist is replaced before the whitelist, and each replacement runs in its own
            // transaction.
            addToBlacklist(d.blacklisted_destinations);
            addToWhitelist(d.destinations);
        } catch (IOException e) {
            DebugLog.e("error fetching destination whitelist/blacklist", e);
        }
    }

    /**
     * Replace the blacklist with a list of numbers
     *
     * @param numbers
     */
    private void addToBlacklist(int[] numbers) {
        addToTable(numbers, "numbers_blacklist");
    }

    /**
     * Replace the whitelist with a list of numbers
     *
     * @param numbers
     */
    private void addToWhitelist(int[] numbers) {
        addToTable(numbers, "numbers_whitelist");
    }

    /**
     * Replace the contents of a database table with the given numbers
     *
     * @param numbers
     * @param tablename
     */
    private void addToTable(int[] numbers, String tablename) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The delete and the inserts commit together, and endTransaction rolls all of them back
        // unless setTransactionSuccessful has run first.
        db.beginTransaction();
        db.execSQL("delete from " + tablename);
        ContentValues values = new ContentValues();
        // Each int is stored as its decimal string, so {112, 911} gives rows "112" and "911". The
        // single ContentValues can be reused because put overwrites the number key. An empty array
        // leaves the table empty, and the array must not be null, since a for-each loop over null
        // throws NullPointerException.
        for (int x : numbers) {
            values.put(FIELD_NUMBER, String.valueOf(x));
            db.insert(tablename, null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public ArrayList<String> getWhiteList() {
        ArrayList<String> result = new ArrayList<String>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(WHITELIST_TABLE_NAME, null, null, null, null, null, null);
        // The column index is looked up by name once and then used for every row.
        int numberId = c.getColumnIndex(FIELD_NUMBER);
        // On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
        // returned. No ORDER BY is given, so rows come back in SQLite's own order.
        if (c.moveToFirst()) {
            do {
                result.add(c.getString(numberId));
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        return result;
    }

    public ArrayList<String> getBlackList() {
        ArrayList<String> result = new ArrayList<String>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(BLACKLIST_TABLE_NAME, null, null, null, null, null, null);
        int numberId = c.getColumnIndex(FIELD_NUMBER);
        if (c.moveToFirst()) {
            do {
                result.add(c.getString(numberId));
            } while (c.moveToNext());
        }
        c.close();
        db.close();

        return result;
    }

    private static final String FIELD_NUMBER = "number";

    /**
     * These names match the literals passed by addToBlacklist and addToWhitelist, so the readers
     * query the same tables the writers fill.
     */
    private static final String BLACKLIST_TABLE_NAME = "numbers_blacklist";
    private static final String WHITELIST_TABLE_NAME = "numbers_whitelist";

    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The database file is separate from the cherry.provisioning file used by
         * HandoverNumberProvider.
         */
        private static final String DATABASE_NAME = "cherry.blacklists";
        private static final int DATABASE_VERSION = 10;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each table has a single TEXT column and no key, so a duplicate number is kept as a
            // separate row.
            db.execSQL("CREATE TABLE " + BLACKLIST_TABLE_NAME + " (" + FIELD_NUMBER + " TEXT" + ");");
            db.execSQL("CREATE TABLE " + WHITELIST_TABLE_NAME + " (" + FIELD_NUMBER + " TEXT" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.w("Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Moving to a higher version empties both lists; they are refilled the next time
            // fetchAllowedDestinations runs.
            db.execSQL("DROP TABLE IF EXISTS " + BLACKLIST_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + WHITELIST_TABLE_NAME);
            onCreate(db);
        }
    }
}

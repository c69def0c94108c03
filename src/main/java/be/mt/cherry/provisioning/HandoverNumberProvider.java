/*
 * Serves a local SQLite table of handover numbers (mcc, number, weight) through a ContentProvider,
 * and refreshes that table and a matching phone contact from the server. onCreate builds the
 * static URI matcher, the projection map and the database helper, which query, insert, update and
 * delete all depend on. Requests are routed by URI shape: the whole table, one row by _id, or all
 * rows for one mcc. fetchHandoverNumbersFromServer gets the server list, removes the old handover
 * contact, adds a new one with addNewHOContact, replaces the table rows through the content
 * resolver, and records the fetch time in preferences.
 */
package be.mt.cherry.provisioning;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import be.mt.cherry.Global;
import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.model.ServiceHandoverNumber;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HandoverNumberProvider extends ContentProvider {

    private static final String HANDOVERNUMBERS_TABLE_NAME = "handovernumbers";

    /**
     * Maps the column names callers may project to the real columns. onCreate fills it with _id,
     * mcc and number, so a null projection in query returns those three columns.
     */
    private static HashMap<String, String> sHandoverNumbersProjectionMap;

    /**
     * These are the codes sUriMatcher.match returns, and each CRUD method switches on them.
     * NO_MATCH reaches the default branch, which throws IllegalArgumentException.
     */
    private static final int HANDOVERNUMBERS = 1;
    private static final int HANDOVERNUMBER_ID = 2;
    private static final int HANDOVERNUMBER_MCC = 3;

    /**
     * The matcher is static but rebuilt in every onCreate, using the authority that
     * HandoverNumbers gives for this provider's context.
     */
    private static UriMatcher sUriMatcher;

    private DatabaseHelper mOpenHelper;

    /**
     * database
     *
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "cherry.provisioning";
        private static final int DATABASE_VERSION = 10;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // set up the initial tables
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Because _id is an INTEGER PRIMARY KEY, SQLite uses it as the row id, which is the
            // value insert returns and the /# URI addresses.
            db.execSQL("CREATE TABLE " + HANDOVERNUMBERS_TABLE_NAME + " (" + "_id"
                    + " INTEGER PRIMARY KEY," + "mcc" + " INTEGER,"
                    + "number" + " TEXT, " + "weight" + " INTEGER );");

        }

        // on version upgrade, wipe the database
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.w("Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");

            // Drops the table so that onCreate can recreate it empty; the rows come back only when
            // the table is filled again, for example by fetchHandoverNumbersFromServer.
            db.execSQL("DROP TABLE IF EXISTS " + HANDOVERNUMBERS_TABLE_NAME);
            onCreate(db);
        }

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case HANDOVERNUMBERS:
                count = db.delete(HANDOVERNUMBERS_TABLE_NAME, where, whereArgs);
                break;
            case HANDOVERNUMBER_ID:
                // For .../handovernumbers/7 the path segments are [handovernumbers, 7], so index 1
                // is the id. A where clause from the caller is added in parentheses, giving _id=7
                // AND (weight>1).
                String id = uri.getPathSegments().get(1);
                count = db.delete(HANDOVERNUMBERS_TABLE_NAME,
                        "_id" + "=" + id
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            case HANDOVERNUMBER_MCC:
                // For .../handovernumbers/mcc/206 the segments are [handovernumbers, mcc, 206], so
                // index 2 is the mcc; the # in the pattern means only digits can match here.
                String mcc = uri.getPathSegments().get(2);
                count = db.delete(HANDOVERNUMBERS_TABLE_NAME,
                        "mcc" + "=" + mcc
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers of this URI are told to reload, including cursors from query that registered
        // it as their notification URI. The notice is sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;

    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case HANDOVERNUMBERS:
                // The collection and per-mcc URIs can match many rows and so return the dir type;
                // only the _id URI names a single item.
                return "vnd.android.cursor.dir/vnd.be.mt.cherry.handovernumber";
            case HANDOVERNUMBER_ID:
                return "vnd.android.cursor.item/vnd.be.mt.cherry.handovernumber";
            case HANDOVERNUMBER_MCC:
                return "vnd.android.cursor.dir/vnd.be.mt.cherry.handovernumber";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        Uri handovernumberUri;
        switch (sUriMatcher.match(uri)) {
            // Inserts are accepted only on the collection URI; id and mcc URIs fall to the default
            // branch and throw.
            case HANDOVERNUMBERS:
                // The caller's values are copied, so the checks and the insert work on a separate
                // set. A null argument becomes an empty set, which then fails the mcc check.
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }

                // All three data columns are required and are checked in the order mcc, weight,
                // number, so the first missing one determines the message.
                if (!values.containsKey("mcc")) {
                    throw new SQLException("Handovernumber not valid: MCC field missing");
                }

                if (!values.containsKey("weight")) {
                    throw new SQLException("Handovernumber not valid: WEIGHT field missing");
                }

                if (!values.containsKey("number")) {
                    throw new SQLException("Handovernumber not valid: NUMBER field missing");
                }

                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, so a positive row id means success.
                // The new row's URI is the HandoverNumbers content URI with that id appended, and
                // observers are notified on that URI.
                long rowId = db.insert(HANDOVERNUMBERS_TABLE_NAME, "number", values);
                if (rowId > 0) {
                    handovernumberUri = ContentUris.withAppendedId(HandoverNumbers.getContentUri(getContext()), rowId);
                    getContext().getContentResolver().notifyChange(handovernumberUri, null);
                    return handovernumberUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {

        // Runs before any other method of the provider, so the matcher, the map and the helper are
        // ready when requests arrive.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(HandoverNumbers.getAuthority(getContext()), HANDOVERNUMBERS_TABLE_NAME, HANDOVERNUMBERS);
        sUriMatcher.addURI(HandoverNumbers.getAuthority(getContext()), HANDOVERNUMBERS_TABLE_NAME + "/#",
                HANDOVERNUMBER_ID);
        sUriMatcher.addURI(HandoverNumbers.getAuthority(getContext()), HANDOVERNUMBERS_TABLE_NAME + "/mcc/#",
                HANDOVERNUMBER_MCC);

        sHandoverNumbersProjectionMap = new HashMap<String, String>();
        sHandoverNumbersProjectionMap.put("_id", "_id");
        sHandoverNumbersProjectionMap.put("mcc", "mcc");
        sHandoverNumbersProjectionMap.put("number", "number");

        // The helper only stores the context at this point; the database file is opened or created
        // on the first call to getReadableDatabase or getWritableDatabase.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(HANDOVERNUMBERS_TABLE_NAME);

        switch (sUriMatcher.match(uri)) {
            case HANDOVERNUMBERS:
                qb.setProjectionMap(sHandoverNumbersProjectionMap);
                break;
            case HANDOVERNUMBER_ID:
                qb.setProjectionMap(sHandoverNumbersProjectionMap);
                // appendWhere puts the id filter in front of the caller's selection, and the
                // builder joins the two with AND.
                qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
                break;
            case HANDOVERNUMBER_MCC:
                qb.setProjectionMap(sHandoverNumbersProjectionMap);
                qb.appendWhere("mcc" + '=' + uri.getPathSegments().get(2));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Rows are sorted by mcc ascending unless the caller gives an order.
            orderBy = "mcc ASC";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // There is no grouping or having clause, and the requested columns are resolved through
        // the projection map.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case HANDOVERNUMBERS:
                // The update routes mirror delete, and the keys in values are not checked, so any
                // column may be changed.
                count = db.update(HANDOVERNUMBERS_TABLE_NAME, values, where, whereArgs);
                break;

            case HANDOVERNUMBER_ID:
                String id = uri.getPathSegments().get(1);
                count = db.update(HANDOVERNUMBERS_TABLE_NAME, values,
                        "_id" + "=" + id
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            case HANDOVERNUMBER_MCC:
                String mcc = uri.getPathSegments().get(2);
                count = db.update(HANDOVERNUMBERS_TABLE_NAME, values,
                        "mcc" + "=" + mcc
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in delete, observers are notified on the request URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * These mark the raw contact created by addNewHOContact, so the next refresh can find and
     * delete it by account name.
     */
    private static final String HO_ACCOUNT_NAME = "mmccontact";
    private static final String HO_ACCOUNT_TYPE = "mmc";

    /**
     * Replaces both the handover contact and the local table with the server's list. IOException,
     * RemoteException and OperationApplicationException are logged, not thrown.
     */
    public static void fetchHandoverNumbersFromServer(Context context) {
        // Stays an empty array when the server returns null, so the bulk insert below adds no
        // rows.
        ContentValues[] values = new ContentValues[0];

        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The list is fetched before anything is deleted, so an IOException here leaves both
            // the contact and the table unchanged.
            List<ServiceHandoverNumber> hoNumbers = BaseApplication.App.SpecialNumberManager.getHandoverNumbers();

            // Delete the handover contact from the phone
            ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
                    .withSelection(RawContacts.ACCOUNT_NAME + "=?", new String[] {
                        HO_ACCOUNT_NAME
                    })
                    .build());
            // Also removes data rows whose DATA3 equals the handover contact name; DATA3 is where
            // the phone inserts below store that name as the label.
            ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(Data.DATA3 + "=?", new String[] {
                        context.getString(R.string.ho_contact_name)
                    })
                    .build());

            // Both deletes run as one batch, and the list is then cleared so it can be reused for
            // the phone inserts.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ops.clear();

            // Now add the contact
            long id = addNewHOContact(context);

            if (hoNumbers != null) {
                // One ContentValues is built for each server entry, at the same index as in
                // hoNumbers, so two entries give values[0] and values[1] and two phone inserts.
                values = new ContentValues[hoNumbers.size()];
                for (int i = 0; i < hoNumbers.size(); i++) {
                    ServiceHandoverNumber hon = hoNumbers.get(i);
                    values[i] = new ContentValues();
                    values[i].put("mcc", hon.mcc);
                    values[i].put("weight", hon.weight);
                    values[i].put("number", hon.number);

                    // Each number becomes a phone row on the new raw contact, typed main in DATA2
                    // and labelled with the handover contact name in DATA3.
                    ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValue(Data.RAW_CONTACT_ID, id)
                            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.NUMBER, hon.number)
                            .withValue(Data.DATA2, Phone.TYPE_MAIN)
                            .withValue(Data.DATA3, context.getString(R.string.ho_contact_name))
                            .build());

                }
            }

            // The new rows replace the earlier ones, as the contact was replaced above.
            context.getContentResolver().delete(HandoverNumbers.getContentUri(context), null, null);
            // bulkInsert is not overridden here, so ContentProvider's default calls insert once
            // for each element, and each element passes through the field checks and its own
            // change notification.
            context.getContentResolver().bulkInsert(HandoverNumbers.getContentUri(context), values);
            // The phone rows are written to the contact only after the table has been refilled.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            // The timestamp is written only when every step above has finished without one of the
            // caught exceptions.
            long time = System.currentTimeMillis();
            Global.getPrefs(context).edit()
                    .putLong("handovernumbers.lastfetch", time)
                    .commit();
        } catch (IOException e) {
            DebugLog.e("IOException while fetching handovernumbers", e);
        } catch (RemoteException e) {
            DebugLog.e("RemoteException while fetching handovernumbers", e);
        } catch (OperationApplicationException e) {
            DebugLog.e("OperationApplicationException while fetching handovernumbers", e);
        }
    }

    /**
     * Add a raw contact carrying the handover contact name.
     *
     * @param context Application context.
     * @return Id of added contact.
     */
    public static long addNewHOContact(Context context) {

        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, HO_ACCOUNT_NAME);
        values.put(RawContacts.ACCOUNT_TYPE, HO_ACCOUNT_TYPE);

        Uri result = context.getContentResolver().insert(RawContacts.CONTENT_URI, values);

        // parseId reads the id at the end of the returned row URI, so .../raw_contacts/42 gives
        // 42.
        long id = ContentUris.parseId(result);

        // The ContentValues is emptied before reuse so that the account keys are not carried into
        // the Data insert.
        values.clear();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // The display name comes from the same string resource used as the phone label and in the
        // DATA3 delete.
        values.put(StructuredName.DISPLAY_NAME, context.getString(R.string.ho_contact_name));
        context.getContentResolver().insert(Data.CONTENT_URI, values);

        return id;
    }
}

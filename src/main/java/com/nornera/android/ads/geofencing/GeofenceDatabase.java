/*
 * Stores geofences, the retail ids each geofence monitors, and the latest visit per geofence in
 * three SQLite tables, using DatabaseHelper's open, close and error-reporting calls. Writes turn a
 * SimpleGeofence or GeofenceVisit into ContentValues and run inside one transaction per call.
 * Reads run a query and rebuild each geofence row through SimpleGeofence.Builder, then pull its
 * retail ids from the second table by geofence id. The tables are linked only by the geofence_id
 * text column, so deletes and visit writes clear each table by id on their own. Each method that
 * opens the database catches any Throwable and passes it to reportError, so no exception reaches
 * the caller.
 */
package com.nornera.android.ads.geofencing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.nornera.android.exception.GeofenceException;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.DatabaseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofenceDatabase extends DatabaseHelper {

    static final String DATABASE_NAME = "nornera_bxxuif";
    /**
     * A stored version above or below this one is handled by onUpgrade or onDowngrade, which both
     * drop and recreate every table, so stored geofences and visits do not survive a version
     * change.
     */
    static final int DATABASE_VERSION = 6;

    static final String TABLE_GEOFENCES = "geofences";
    static final String TABLE_VISITING_GEOFENCES = "visiting_geofences";
    static final String TABLE_MONITORED_RETAILS = "monitored_retails";

    /**
     * Autoincrement primary key of all three tables; rows are matched across tables by
     * GEOFENCE_ID, and ID is only checked for null when retail ids are read.
     */
    static final String ID = "_id";

    static final String GEOFENCE_ID = "geofence_id";
    static final String CATEGORY = "category";
    static final String TYPE = "type";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String RADIUS = "radius";
    static final String EXPIRATION_DATE = "expiration_date";
    static final String IN_POLL_RATE = "in_poll_rate";
    static final String OUT_POLL_RATE = "out_poll_rate";
    static final String TRANSITION_TYPES = "transition_types"; // Triggering transition types
    static final String INITIAL_TRIGGER = "initial_trigger";
    static final String MONITORED_TRANSITION = "monitored_transition";
    static final String TRACK_TRANSITION = "track_transition";
    static final String REGISTER_TRANSITION_URL = "register_transition_url";
    static final String LOITERING_DELAY = "loitering_delay";
    static final String RESPONSIVENESS_DELAY = "resp_delay";

    /**
     * Columns of the visiting_geofences table, written by toVisitValues and read back in
     * loadVisits.
     */
    static final String LAST_POLLING_TIMESTAMP = "last_polling_timestamp";
    static final String TRIGGERED_DWELL = "triggered_dwell";
    static final String VISIT_TIMESTAMP = "visit_timestamp";

    /**
     * Column of monitored_retails, which holds one row per retail id of a geofence, so a geofence
     * with three ids has three rows.
     */
    static final String RETAIL_ID = "retail_id";

    GeofenceDatabase(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, exceptionHandler);
    }

    /**
     * Maps every geofence column except the retail ids, which live in monitored_retails and are
     * written separately by insertGeofences. The boolean trackTransition is stored as 1 or 0, and
     * readGeofences treats any non-zero value as true.
     */
    static ContentValues toValues(SimpleGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put(TYPE, geofence.type);
        values.put(CATEGORY, geofence.category);
        values.put(GEOFENCE_ID, geofence.geofenceId);
        values.put(LATITUDE, geofence.latitude);
        values.put(LONGITUDE, geofence.longitude);
        values.put(RADIUS, geofence.radius);
        values.put(EXPIRATION_DATE, geofence.expirationDate);
        values.put(IN_POLL_RATE, geofence.inPollRate);
        values.put(OUT_POLL_RATE, geofence.outPollRate);
        values.put(TRANSITION_TYPES, geofence.transitionTypes);
        values.put(INITIAL_TRIGGER, geofence.initialTrigger);
        values.put(MONITORED_TRANSITION, geofence.monitoredTransition);
        values.put(TRACK_TRANSITION, geofence.trackTransition ? 1 : 0);
        values.put(REGISTER_TRANSITION_URL, geofence.registerTransitionUrl);
        values.put(LOITERING_DELAY, geofence.loiteringDelay);
        values.put(RESPONSIVENESS_DELAY, geofence.responsivenessDelay);
        return values;
    }

    /**
     * Builds one visiting_geofences row keyed by the geofence's id; the three GeofenceVisit fields
     * go in as they are.
     */
    static ContentValues toVisitValues(SimpleGeofence geofence, GeofenceVisit visit) {
        ContentValues values = new ContentValues();
        values.put(GEOFENCE_ID, geofence.geofenceId);
        values.put(VISIT_TIMESTAMP, visit.visitTimestamp);
        values.put(LAST_POLLING_TIMESTAMP, visit.lastPollingDate);
        values.put(TRIGGERED_DWELL, visit.triggeredDwell);
        return values;
    }

    // Quotes and escapes each value so it can be used inside an SQL IN list
    private static String toSqlList(Iterable<?> values) {
        // Each value first goes through String.valueOf, so a null element becomes the quoted text
        // null. For example, the values a and b'c produce 'a', 'b''c'.
        List<String> escaped = new ArrayList<>();
        for (Object value : values) {
            escaped.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return TextUtils.join(", ", escaped);
    }

    /**
     * Turns every row of the cursor into a SimpleGeofence, starting from the first row whatever
     * the cursor's current position, and looks up the column indexes only once. Each row costs one
     * extra query on monitored_retails through readRetailIds, so the open database must be passed
     * in alongside the cursor. An empty cursor yields an empty list, and the cursor is left open
     * for the caller to close.
     */
    private static Collection<SimpleGeofence> readGeofences(SQLiteDatabase database,
            Cursor cursor)
    {
        Collection<SimpleGeofence> geofences = new ArrayList<>();
        if (cursor.moveToFirst()) {
            int idxType = cursor.getColumnIndex(TYPE);
            int idxCategory = cursor.getColumnIndex(CATEGORY);
            int idxGeofenceId = cursor.getColumnIndex(GEOFENCE_ID);
            int idxLatitude = cursor.getColumnIndex(LATITUDE);
            int idxLongitude = cursor.getColumnIndex(LONGITUDE);
            int idxRadius = cursor.getColumnIndex(RADIUS);
            int idxExpirationDate = cursor.getColumnIndex(EXPIRATION_DATE);
            int idxInPollRate = cursor.getColumnIndex(IN_POLL_RATE);
            int idxOutPollRate = cursor.getColumnIndex(OUT_POLL_RATE);
            int idxTransitionTypes = cursor.getColumnIndex(TRANSITION_TYPES);
            int idxInitialTrigger = cursor.getColumnIndex(INITIAL_TRIGGER);
            int idxMonitoredTransition = cursor.getColumnIndex(MONITORED_TRANSITION);
            int idxTrackTransition = cursor.getColumnIndex(TRACK_TRANSITION);
            int idxRegisterTransitionUrl = cursor.getColumnIndex(REGISTER_TRANSITION_URL);
            int idxLoiteringDelay = cursor.getColumnIndex(LOITERING_DELAY);
            int idxResponsivenessDelay = cursor.getColumnIndex(RESPONSIVENESS_DELAY);
            do {
                SimpleGeofence.Builder geofenceBuilder = new SimpleGeofence.Builder();
                geofenceBuilder.setType(cursor.getInt(idxType));
                geofenceBuilder.setCategory(cursor.getString(idxCategory));
                geofenceBuilder.setGeofenceId(cursor.getString(idxGeofenceId));
                geofenceBuilder.setLatitude(cursor.getDouble(idxLatitude));
                geofenceBuilder.setLongitude(cursor.getDouble(idxLongitude));
                geofenceBuilder.setRadius(cursor.getDouble(idxRadius));
                geofenceBuilder.setExpirationDate(cursor.getLong(idxExpirationDate));
                geofenceBuilder.setInPollRate(cursor.getLong(idxInPollRate));
                geofenceBuilder.setOutPollRate(cursor.getLong(idxOutPollRate));
                geofenceBuilder.setTransitionTypes(cursor.getInt(idxTransitionTypes));
                geofenceBuilder.setInitialTrigger(cursor.getInt(idxInitialTrigger));
                geofenceBuilder
                        .setMonitoredTransition(cursor.getInt(idxMonitoredTransition));
                geofenceBuilder.setTrackTransition(cursor.getInt(idxTrackTransition) != 0);
                geofenceBuilder
                        .setRegisterTransitionUrl(cursor.getString(idxRegisterTransitionUrl));
                geofenceBuilder.setLoiteringDelay(cursor.getInt(idxLoiteringDelay));
                geofenceBuilder.setResponsivenessDelay(cursor.getInt(idxResponsivenessDelay));
                //noinspection ConstantConditions
                geofenceBuilder.setRetailIds(
                        readRetailIds(database, cursor.getString(idxGeofenceId)));

                geofences.add(geofenceBuilder.build());
            } while (cursor.moveToNext());
        }

        return geofences;
    }

    /**
     * Collects the retail ids stored for one geofence id, skipping rows whose id or retail id is
     * null. The id is a bound argument, so it needs no escaping. An id with no rows gives an empty
     * list, which build keeps as it is.
     */
    private static List<String> readRetailIds(SQLiteDatabase database, String geofenceId) {
        Cursor cursor = database.query(
                TABLE_MONITORED_RETAILS, null, GEOFENCE_ID + "=?", new
                        String[]{geofenceId}, null, null, null);
        List<String> results = new ArrayList<>();
        int idxId = cursor.getColumnIndex(ID);
        int idxRetailId = cursor.getColumnIndex(RETAIL_ID);

        // A fresh cursor sits before the first row, so moveToNext alone visits every row,
        // including the first.
        while (cursor.moveToNext()) {
            if (cursor.isNull(idxId) || cursor.isNull(idxRetailId)) {
                continue;
            }
            results.add(cursor.getString(idxRetailId));
        }

        cursor.close();

        return results;
    }

    /**
     * Each read and write method opens the database here and passes it through
     * CommonUtils.checkNotNull before use; the caller closes it with closeDatabase once its work
     * is done.
     */
    private SQLiteDatabase getCheckedDatabase() {
        SQLiteDatabase database = openDatabase();
        CommonUtils.checkNotNull(database, "Geofence Database");
        return database;
    }

    /**
     * Empties all three tables with separate deletes and no transaction, so a failure after the
     * first delete leaves the later tables as they were.
     */
    protected void clearAll() {
        try {
            SQLiteDatabase database = getCheckedDatabase();

            database.delete(TABLE_GEOFENCES, null, null);
            database.delete(TABLE_MONITORED_RETAILS, null, null);
            database.delete(TABLE_VISITING_GEOFENCES, null, null);
            closeDatabase();
        } catch (Throwable e) {
            reportError(e);
        }
    }

    /**
     * Every visited geofence must already be stored; if the count returned by id differs from the
     * visit count, nothing is written and the error is only reported. A visit replaces the stored
     * visit of its geofence.
     */
    protected void recordVisits(GeofenceVisits visitedGeofences) {
        try {
            // An empty GeofenceVisits skips both the check and the database.
            if (visitedGeofences.visitCount() > 0) {
                Collection<SimpleGeofence> savedGeofences = getGeofencesByIds(
                        GeofenceUtils.getGeofenceIds(visitedGeofences));

                // Example: three visits with only two of their geofences stored gives a size of 2
                // against 3, so the exception below is thrown and lands in the outer catch.
                if ((savedGeofences == null) ||
                        (savedGeofences.size() != visitedGeofences.visitCount())) {
                    throw new GeofenceException(
                            "Trying to register a geofence visit but the geofence was not " +
                                    "saved on the database");
                }

                SQLiteDatabase database = getCheckedDatabase();

                // All the deletes and inserts of this loop commit together at
                // setTransactionSuccessful and endTransaction.
                database.beginTransaction();

                for (Map.Entry<SimpleGeofence, GeofenceVisit> geofenceEntry : visitedGeofences.getEntries()) {
                    database.delete(TABLE_VISITING_GEOFENCES, GEOFENCE_ID + "=?",
                            new String[]{geofenceEntry.getKey().geofenceId});
                    database.insert(
                            TABLE_VISITING_GEOFENCES, null,
                            toVisitValues(geofenceEntry.getKey(), geofenceEntry.getValue()));
                }

                database.setTransactionSuccessful();
                database.endTransaction();

                closeDatabase();
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    /**
     * Removes the rows of the given table whose geofence_id matches any of the geofences, using
     * one DELETE with an escaped IN list. tableName is placed in the SQL text as given, so it must
     * be one of the table constants. An empty collection does nothing and does not open the
     * database.
     */
    protected void deleteRows(String tableName, Collection<SimpleGeofence> geofences) {
        try {
            if (geofences.size() > 0) {
                SQLiteDatabase database = getCheckedDatabase();

                database.beginTransaction();

                database.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);",
                        tableName,
                        GEOFENCE_ID,
                        toSqlList(GeofenceUtils.getIds(geofences))));

                database.setTransactionSuccessful();
                database.endTransaction();

                closeDatabase();
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    /**
     * Writes each geofence row first, then one monitored_retails row per retail id, all in one
     * transaction. No column is declared unique, so inserting a geofence that is already stored
     * adds a second copy, which later reads return twice.
     */
    protected void insertGeofences(Collection<SimpleGeofence> geofences) {
        try {
            if (geofences.size() > 0) {
                SQLiteDatabase database = getCheckedDatabase();

                database.beginTransaction();

                for (SimpleGeofence geofence : geofences) {
                    database.insert(TABLE_GEOFENCES, null, toValues(geofence));
                }

                for (SimpleGeofence geofence : geofences) {
                    for (String retailId : geofence.monitoredRetailIds) {
                        ContentValues values = new ContentValues();
                        values.put(GEOFENCE_ID, geofence.geofenceId);
                        values.put(RETAIL_ID, retailId);
                        database.insert(TABLE_MONITORED_RETAILS, null, values);
                    }
                }

                database.setTransactionSuccessful();
                database.endTransaction();

                closeDatabase();
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    /**
     * Reads every stored geofence with its retail ids. If the read fails before results is
     * assigned, results stays null and an empty list is returned in its place.
     */
    @NonNull
    protected Collection<SimpleGeofence> getAllGeofences() {
        Collection<SimpleGeofence> results = null;
        try {
            SQLiteDatabase database = getCheckedDatabase();
            Cursor cursor = database.query(TABLE_GEOFENCES, null, null, null, null, null, null);
            results = readGeofences(database, cursor);
            cursor.close();
            closeDatabase();
        } catch (Throwable e) {
            reportError(e);
        }

        if (results == null) {
            results = new ArrayList<>();
        }

        return results;
    }

    /**
     * Returns the geofences whose column named by field equals any of fieldValues; field goes into
     * the SQL as given, while the values are quoted by toSqlList. Example: field category with the
     * values food and fuel runs SELECT * FROM geofences WHERE category IN ('food', 'fuel');. No
     * match, or any error, yields an empty list.
     */
    protected Collection<SimpleGeofence> queryGeofencesBy(String field, Collection<?> fieldValues) {
        Collection<SimpleGeofence> geofences = null;
        try {
            SQLiteDatabase database = getCheckedDatabase();

            Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s IN (%s);",
                    TABLE_GEOFENCES,
                    field,
                    toSqlList(fieldValues)), null);

            // moveToFirst only tests whether any row exists; readGeofences moves back to the first
            // row itself.
            if (cursor.moveToFirst()) {
                geofences = readGeofences(database, cursor);
            }

            cursor.close();
            closeDatabase();
        } catch (Throwable e) {
            reportError(e);
        }

        if (geofences == null) {
            geofences = new ArrayList<>();
        }

        return geofences;
    }

    /**
     * Visits go first, then the monitored retail rows and the geofence rows.
     */
    protected void deleteGeofences(Collection<SimpleGeofence> geofencesToDelete) {
        // Each deleteRows call runs its own transaction, so a failure on a later table leaves the
        // earlier deletes committed.
        deleteRows(TABLE_VISITING_GEOFENCES, geofencesToDelete);
        deleteRows(TABLE_MONITORED_RETAILS, geofencesToDelete);
        deleteRows(TABLE_GEOFENCES, geofencesToDelete);
    }

    /**
     * Selects the geofences whose type column equals 1, the value that SimpleGeofence.toString
     * labels Micro. It returns an empty list when nothing matches or the query fails.
     */
    @NonNull
    protected Collection<SimpleGeofence> getMicroGeofences() {
        Collection<SimpleGeofence> geofences = null;
        try {
            SQLiteDatabase database = getCheckedDatabase();

            Cursor cursor = database.query(TABLE_GEOFENCES,
                    null,
                    TYPE + "=?",
                    new String[]{String.valueOf(1)},
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                geofences = readGeofences(database, cursor);
            }

            cursor.close();
            closeDatabase();
        } catch (Throwable e) {
            reportError(e);
        }

        if (geofences == null) {
            geofences = new ArrayList<>();
        }

        return geofences;
    }

    /**
     * Clears only visit rows; the geofences and their retail ids stay stored.
     */
    protected void deleteVisits(Collection<SimpleGeofence> expiredGeofences) {
        deleteRows(TABLE_VISITING_GEOFENCES, expiredGeofences);
    }

    /**
     * Reads every visit row into a map from geofence id to GeofenceVisit and closes the database,
     * then loads the matching geofences by id and pairs each one with its visit. getGeofencesByIds
     * opens and closes the database on its own. A visit whose geofence is no longer stored is
     * dropped, and if two rows share an id, the later row in the cursor wins.
     */
    protected GeofenceVisits loadVisits() {
        GeofenceVisits results = new GeofenceVisits();

        try {
            SQLiteDatabase database = getCheckedDatabase();

            Cursor cursor = database.query(
                    TABLE_VISITING_GEOFENCES, null, null, null, null, null, null);
            HashMap<String, GeofenceVisit> visitsMap = new HashMap<>();

            if (cursor.moveToFirst()) {
                int idxGeofenceId = cursor.getColumnIndex(GEOFENCE_ID);
                int idxVisitTimestamp = cursor.getColumnIndex(VISIT_TIMESTAMP);
                int idxLastPollingTimestamp = cursor.getColumnIndex(LAST_POLLING_TIMESTAMP);
                int idxTriggeredDwell = cursor.getColumnIndex(TRIGGERED_DWELL);
                do {
                    visitsMap.put(cursor.getString(idxGeofenceId),
                            new GeofenceVisit(
                                    cursor.getLong(idxVisitTimestamp),
                                    cursor.getLong(idxLastPollingTimestamp),
                                    cursor.getInt(idxTriggeredDwell) != 0));
                } while (cursor.moveToNext());
            }

            cursor.close();
            closeDatabase();

            Collection<SimpleGeofence> geofences = getGeofencesByIds(visitsMap.keySet());
            if (geofences != null) {
                for (SimpleGeofence geofence : geofences) {
                    // The lookup uses the returned geofence's own id, so each geofence gets the
                    // visit that was read for that id.
                    results.addVisit(geofence, visitsMap.get(geofence.geofenceId));
                }
            }
        } catch (Throwable e) {
            reportError(e);
        }

        return results;
    }

    protected Collection<SimpleGeofence> getGeofencesByIds(Collection<String> geofenceIds) {
        return queryGeofencesBy(GEOFENCE_ID, geofenceIds);
    }

    protected Collection<SimpleGeofence> getGeofencesByCategories(Collection<String> categories) {
        return queryGeofencesBy(CATEGORY, categories);
    }

    /**
     * Creates the three tables. Any error is reported and not rethrown, so a failed create leaves
     * the database without them.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE " +
                    TABLE_GEOFENCES +
                    "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    CATEGORY + " TEXT, " +
                    TYPE + " INTEGER, " +
                    GEOFENCE_ID + " TEXT, " +
                    LATITUDE + " REAL, " +
                    LONGITUDE + " REAL, " +
                    RADIUS + " REAL, " +
                    EXPIRATION_DATE + " INTEGER, " +
                    IN_POLL_RATE + " INTEGER, " +
                    OUT_POLL_RATE + " INTEGER, " +
                    TRANSITION_TYPES + " INTEGER, " +
                    INITIAL_TRIGGER + " INTEGER, " +
                    MONITORED_TRANSITION + " INTEGER, " +
                    TRACK_TRANSITION + " INTEGER, " +
                    REGISTER_TRANSITION_URL + " TEXT, " +
                    LOITERING_DELAY + " INTEGER, " +
                    RESPONSIVENESS_DELAY + " INTEGER" +
                    ");");

            database.execSQL("CREATE TABLE " +
                    TABLE_MONITORED_RETAILS +
                    "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    GEOFENCE_ID + " TEXT, " +
                    RETAIL_ID + " TEXT" +
                    ");");

            database.execSQL("CREATE TABLE " +
                    TABLE_VISITING_GEOFENCES +
                    "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    GEOFENCE_ID + " TEXT," +
                    LAST_POLLING_TIMESTAMP + " TEXT, " +
                    VISIT_TIMESTAMP + " TEXT, " +
                    TRIGGERED_DWELL + " TEXT" +
                    ");");
        } catch (Throwable e) {
            reportError(e);
        }
    }

    /**
     * Like onUpgrade, drops every table and creates them anew.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MONITORED_RETAILS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_VISITING_GEOFENCES);
            onCreate(database);
        } catch (Throwable e) {
            reportError(e);
        }
    }

    /**
     * Any version step, for example from 5 to 6, discards every stored geofence, retail id and
     * visit; no data is carried over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MONITORED_RETAILS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_VISITING_GEOFENCES);
            onCreate(database);
        } catch (Throwable e) {
            reportError(e);
        }
    }
}

/*
 * Persists ad analytics in a SQLite table named placement, one row per placement with an id, a
 * creation time in milliseconds and a JSON text column. createEntry opens an empty row, and
 * putValues and putColumnValues read, merge and write back its JSON. readEntries hands out the
 * oldest rows as JSON lines tagged with app and SDK fields, and deleteEntries removes rows by id.
 * trimEntries caps the table's size. Each public method is synchronized and opens and closes the
 * database around its work.
 */
package com.nornera.android.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.DatabaseHelper;
import com.nornera.android.private_.IdValueList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite-backed store of ad analytics, one row per placement id. Each row holds the placement's
 * values as a JSON object, with each column family ("impression", "click", ...) as a nested
 * object; LogUploader reads the rows as JSON lines.
 */
final class AdsAnalyticsStore extends DatabaseHelper implements LogStore {

    /**
     * Formats row dates as ISO-8601 in UTC, so a date of 0 gives 1970-01-01T00:00:00.000Z.
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        timestampFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    AdsAnalyticsStore(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
        // Gives the database name and schema version 1 to DatabaseHelper, together with the
        // handler for errors.
        super(context, "nornera_ads_analytics", null, 1, exceptionHandler);
    }

    /**
     * Creates an empty placement row and returns its id, or -1 when the database cannot be opened.
     */
    synchronized long createEntry(Context context) {
        long id = -1;
        SQLiteDatabase db = openDatabase();
        if (db != null) {
            ContentValues row = new ContentValues();
            row.put("date", System.currentTimeMillis());
            row.put("data", "{}");
            // db.insert returns the new row id, or -1 when SQLite rejects the insert.
            id = db.insert("placement", null, row);
            closeDatabase();
        }
        return id;
    }

    synchronized void putValues(long placementId, ContentValues values) throws JSONException {
        // A null family merges the values at the top level of the row's JSON.
        putColumnValues(placementId, null, values);
    }

    /**
     * Merges the values into the placement's JSON, into the family's object when a family is
     * given. The row is created when the id is new.
     */
    synchronized void putColumnValues(long placementId, String family, ContentValues values) throws JSONException {
        SQLiteDatabase db = openDatabase();
        CommonUtils.checkNotNull(db, "Analytics Database");
        try {
            String[] id = {String.valueOf(placementId)};
            JSONObject data = new JSONObject();
            Cursor cursor = db.query("placement", new String[] {"data"}, "_id = ?", id, null, null, null);
            // A missing row leaves data as an empty object, and the row is then inserted under
            // this id below.
            boolean exists = cursor.moveToFirst();
            if (exists) {
                data = new JSONObject(cursor.getString(0));
            }
            cursor.close();

            JSONObject target = data;
            if (family != null) {
                // Example: family "click" with values {count=1}, on data
                // {"impression":{"count":2}}, gives
                // {"impression":{"count":2},"click":{"count":1}}. A key that already exists in the
                // family is overwritten.
                target = data.optJSONObject(family);
                if (target == null) {
                    target = new JSONObject();
                    data.put(family, target);
                }
            }
            for (String key : values.keySet()) {
                target.put(key, values.get(key));
            }

            ContentValues row = new ContentValues();
            row.put("data", data.toString());
            if (exists) {
                db.update("placement", row, "_id = ?", id);
            } else {
                row.put("_id", placementId);
                row.put("date", System.currentTimeMillis());
                db.insert("placement", null, row);
            }
        } finally {
            // Runs even when the JSON parse or a put throws, so the database is closed before the
            // JSONException reaches the caller.
            closeDatabase();
        }
    }

    @Override
    public synchronized IdValueList<String> readEntries(Context context, int limit) {
        IdValueList<String> idValueList = null;
        try {
            SQLiteDatabase db = openDatabase();
            CommonUtils.checkNotNull(db, "Analytics Database");
            // Returns the oldest rows first; a limit of zero or less reads every row.
            Cursor cursor = db.query("placement", null, null, null, null, null, "date ASC", limit > 0 ? String.valueOf(limit) : null);
            idValueList = new IdValueList<>();
            while (cursor.moveToNext()) {
                JSONObject line = new JSONObject(cursor.getString(cursor.getColumnIndex("data")));
                line.put("type", "sdk_ads_analytics");
                // Each line also gets a fixed sdk_version_code, the app's id and package name, and
                // sdt, which is the row's date formatted in UTC.
                line.put("sdk_version_code", 20104);
                line.put("app_id", ConfigProvider.getAppId(context));
                line.put("app_package_name", context.getPackageName());
                line.put("sdt", timestampFormat.format(cursor.getLong(cursor.getColumnIndex("date"))));
                idValueList.add(cursor.getLong(cursor.getColumnIndex("_id")), line.toString());
            }
            cursor.close();
            closeDatabase();
        } catch (Throwable e) {
            reportError(e);
            // Any failure is reported and yields null, unlike an empty list, which means there are
            // no rows.
            idValueList = null;
        }
        return idValueList;
    }

    /**
     * Keeps only the newest 1000 placements.
     */
    @Override
    public synchronized void trimEntries() {
        try {
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                // With rows ordered newest first, the first 1000 are skipped and every older row
                // is deleted; with 1000 rows or fewer, nothing is deleted.
                db.execSQL("DELETE FROM placement WHERE _id IN (SELECT _id FROM placement ORDER BY date DESC LIMIT -1 OFFSET 1000);");
                closeDatabase();
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    @Override
    public synchronized void deleteEntries(List<Long> ids) {
        try {
            SQLiteDatabase db = openDatabase();
            if (db != null) {
                for (Long id : ids) {
                    // Runs one delete per id; an id with no row is simply ignored.
                    db.delete("placement", "_id = ?", new String[] {String.valueOf(id)});
                }
                closeDatabase();
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE placement(_id INTEGER PRIMARY KEY, date INTEGER, data TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops the table, and every stored row with it.
        db.execSQL("DROP TABLE IF EXISTS placement");
        onCreate(db);
    }
}

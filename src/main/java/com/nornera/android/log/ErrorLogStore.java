/*
 * Keeps SDK error reports in a local SQLite table named error and turns stored rows into JSON
 * lines for upload. insertError adds one row per report. LogUploader, through the LogStore
 * methods, reads a batch with readEntries, deletes the sent ids and then trims the table to its
 * newest 1000 rows. The data methods are synchronized, are skipped when enabled is false, open the
 * database through DatabaseHelper and call closeDatabase afterwards. Failures go to reportError
 * instead of being thrown.
 */
package com.nornera.android.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.IdValueList;
import com.nornera.android.private_.DatabaseHelper;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.profile.DeepLinkResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

final class ErrorLogStore extends DatabaseHelper implements LogStore {

    /**
     * Formats stored millisecond dates as ISO-8601 text in UTC, using the zone set in the static
     * block below; for example, 0 becomes "1970-01-01T00:00:00.000Z".
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private boolean enabled = true;

    static {
        timestampFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    private static final int LOG_CENTRAL_VERSION = 7;

    protected ErrorLogStore(Context context, Thread.UncaughtExceptionHandler exceptionHandler) {
        super(context, "nornera_othudatoneuhdantehu", null, LOG_CENTRAL_VERSION, exceptionHandler);
    }

    /**
     * Replaces spaces and tabs with underscores, so "NorneRa:My Tag" becomes "NorneRa:My_Tag".
     */
    protected static String sanitizeTag(String tag) {
        return tag.replace(' ', '_').replace('\t', '_');
    }

    /**
     * Returns the new row id, or -1 when disabled, when openDatabase gives null, or when any step
     * throws.
     */
    synchronized long insertError(Context context, String tag, DevModeChecker.ErrorCategory category, String error, String stacktrace) {
        long result = -1;
        if (enabled) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("date", System.currentTimeMillis());
                contentValues.put("tag", tag);
                contentValues.put("module", String.valueOf(category));
                contentValues.put("error", error);
                contentValues.put("stacktrace", stacktrace);
                // dev is set only in the development environment; otherwise the column stays NULL
                // and composeLogLine leaves "dev" out.
                if (NorneRaOptions.getInstance(context).isDevelopmentEnvironment()) {
                    contentValues.put("dev", 1);
                }

                SQLiteDatabase db = openDatabase();
                if (db != null) {
                    result = db.insert("error", null, contentValues);
                    closeDatabase();
                }
                return result;

            } catch (Throwable e) {
                reportError(e);
            }
        }
        return result;
    }

    @Nullable
    @Override
    public synchronized IdValueList<String> readEntries(Context context, int limit) {
        IdValueList<String> idValueList = null;
        if (enabled) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = openDatabase();
                CommonUtils.checkNotNull(db, "Analytics Database");
                // A limit of zero or less reads the whole table; no ordering is requested.
                cursor = db.query("error", null, null, null, null, null, null, limit > 0 ? String.valueOf(limit) : null);
                idValueList = new IdValueList<>();
                int index = cursor.getColumnIndex("_id");
                while (cursor.moveToNext()) {
                    // Each row becomes one JSON string keyed by its _id, so the uploader can
                    // delete exactly what it sent.
                    idValueList.add(cursor.getLong(index), composeLogLine(context, cursor));
                }
            } catch (Throwable e) {
                reportError(e);
                // On failure null is returned instead of a partial list, and LogUploader turns
                // that into a listener error.
                idValueList = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }

        return idValueList;
    }

    protected String composeLogLine(Context context, Cursor cursor) {
        try {
            JSONObject logMessage = new JSONObject();

            logMessage.put("type", "sdk_error_log");
            logMessage.put("sdk_version_code", 20104);
            logMessage.put("sdk_code_version", 20104);
            logMessage.put("sender_name", "Android-API");
            logMessage.put("os", "android");
            logMessage.put("os_version", DeepLinkResolver.osVersion);
            logMessage.put("device_model", DeepLinkResolver.deviceModel);
            logMessage.put("device_manufacturer", DeepLinkResolver.deviceManufacturer);
            logMessage.put("@version", LOG_CENTRAL_VERSION);

            logMessage.put("app_id", ConfigProvider.getAppId(context));
            logMessage.put("mad_id", DeepLinkResolver.getMadId(context));
            logMessage.put("app_package_name", context.getPackageName());
            logMessage.put("module", cursor.getString(cursor.getColumnIndex("module")));

            long date = cursor.getLong(cursor.getColumnIndex("date"));
            // Stored epoch milliseconds are written in UTC under "sdt".
            logMessage.put("sdt", timestampFormat.format(date));

            int devColumnIndex = cursor.getColumnIndex("dev");
            if (!cursor.isNull(devColumnIndex)) {
                logMessage.put("dev", cursor.getInt(devColumnIndex) == 1);
            }

            logMessage.put("tag", sanitizeTag(cursor.getString(cursor.getColumnIndex("tag"))));
            logMessage.put("error_msg", cursor.getString(cursor.getColumnIndex("error")));
            logMessage.put("stacktrace", cursor.getString(cursor.getColumnIndex("stacktrace")));
            return logMessage.toString();
        } catch (JSONException e) {
            // JSON failures escape as an unchecked exception, which readEntries catches and
            // reports.
            throw new RuntimeException("LogCentralLogLineComposer failed: ", e);
        }
    }

    @Override
    public synchronized void trimEntries() {
        if (enabled) {
            try {
                SQLiteDatabase db = openDatabase();
                if (db != null) {
                    // With 1250 rows, the subquery selects the 250 lowest _id values and deletes
                    // them; under AUTOINCREMENT those are the earliest inserts.
                    long count = DatabaseUtils.queryNumEntries(db, "error");
                    // Keeps only the newest 1000 entries
                    if (count > 1000) {
                        db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);",
                                "error",
                                "_id",
                                "SELECT _id FROM error ORDER BY _id ASC LIMIT " + (count - 1000L)
                        ));
                    }
                    closeDatabase();
                }
            } catch (Throwable e) {
                reportError(e);
            }
        }
    }

    @Override
    public synchronized void deleteEntries(List<Long> ids) {
        if (enabled) {
            try {
                SQLiteDatabase db = openDatabase();
                if (db != null) {
                    // Ids are joined into the IN list as plain numbers, so [3, 7] gives "DELETE
                    // FROM error WHERE _id IN (3, 7);".
                    db.execSQL(String.format("DELETE FROM %s WHERE %s IN (%s);",
                            "error",
                            "_id",
                            TextUtils.join(", ", ids)
                    ));
                    closeDatabase();
                }
            } catch (Throwable e) {
                reportError(e);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (enabled) {
            try {
                // dev is nullable so that rows written outside development can leave it empty.
                db.execSQL("CREATE TABLE error(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, tag TEXT, module TEXT, error TEXT, stacktrace TEXT, dev INTEGER);");
            } catch (Throwable e) {
                reportError(e);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (enabled) {
            try {
                // Stored errors are discarded and the table is recreated with the current schema.
                db.execSQL("DROP TABLE IF EXISTS error");
                onCreate(db);
            } catch (Throwable e) {
                reportError(e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (enabled) {
            try {
                db.execSQL("DROP TABLE IF EXISTS error");
                onCreate(db);
            } catch (Throwable e) {
                reportError(e);
            }
        }
    }
}

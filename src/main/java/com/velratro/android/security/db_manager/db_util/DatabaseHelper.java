/*
 * Creates the telemetry tables from the entity classes by reflection, writes entities into them
 * through Gson, and reads unsent rows back as JSON for sending. Inserts return the row id. The id
 * from insertIntoEventMaster must be passed as eventPID to the detail and URL inserts, which is
 * how getUnsentEvents later attaches those rows to their event. After a send, the same JSONArray
 * goes to markEventsSent or markErrorsSent, which flag the rows by their id column.
 */
package com.velratro.android.security.db_manager.db_util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.velratro.android.security.db_manager.entities.EventDetails;
import com.velratro.android.security.db_manager.entities.EventMaster;
import com.velratro.android.security.db_manager.entities.EventURLDetails;
import com.velratro.android.security.db_manager.entities.TeleFieldsList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Telemetry store: events (event_master) with their details and blocked URLs, and error messages.
 * The entity tables have one column per entity field, so what is stored and sent follows the
 * entities. Events and errors carry a "sent" flag that the telemetry service sets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "telemetry.db";
    private static final int DB_VERSION = 1;
    private static final String T_MASTER = "event_master";
    private static final String T_DETAILS = "event_details";
    private static final String T_URL = "event_url_details";
    private static final String T_ERROR = "error_log";
    /**
     * This is the leading column of every table; the fragments from columns() start with a comma
     * so they follow it directly.
     */
    private static final String ID = "id INTEGER PRIMARY KEY AUTOINCREMENT";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // IF NOT EXISTS: a URL block's worker thread and the telemetry service it starts may both
    // create a new database at once.
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only event_master and error_log get a sent column, defaulting to 0 so each new row
        // starts unsent; detail and URL rows go out with their event. Column lists come from the
        // entities when the tables are created, so an existing database keeps its old columns
        // until DB_VERSION is raised.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_MASTER + " (" + ID + ", sent INTEGER DEFAULT 0" + columns(EventMaster.class) + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_DETAILS + " (" + ID + columns(EventDetails.class) + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_URL + " (" + ID + columns(EventURLDetails.class) + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + T_ERROR + " (" + ID + ", sent INTEGER DEFAULT 0, message TEXT, module TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table with its data and rebuilds the tables from the current entities, so
        // unsent telemetry is lost on an upgrade.
        for (String table : new String[]{T_MASTER, T_DETAILS, T_URL, T_ERROR}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Returns the new event's row id, the eventPID of its detail rows. */
    public long insertIntoEventMaster(EventMaster event) {
        // SQLiteDatabase.insert returns -1 when the insert fails, and no event row has that id.
        return getWritableDatabase().insert(T_MASTER, null, values(event));
    }

    public long insertEventDetails(EventDetails details) {
        return getWritableDatabase().insert(T_DETAILS, null, values(details));
    }

    public long insertEventsBlockedURL(EventURLDetails details) {
        return getWritableDatabase().insert(T_URL, null, values(details));
    }

    /**
     * eventPID here is the event_master row id; the method returns the number of rows changed,
     * which is 0 when no event has that id.
     */
    public int updateEventStatusHelp(int status, int eventPID, String startTime, String endTime) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("startTime", startTime);
        cv.put("endTime", endTime);
        return getWritableDatabase().update(T_MASTER, cv, "id=?", new String[]{String.valueOf(eventPID)});
    }

    public long insertErrorMessage(String message, String module, String date) {
        ContentValues cv = new ContentValues();
        cv.put("message", message);
        cv.put("module", module);
        cv.put("date", date);
        return getWritableDatabase().insert(T_ERROR, null, cv);
    }

    /** The fields telemetry stores and sends: the columns of its tables, each name once. */
    public List<TeleFieldsList> getTeleFieldList() {
        // Insertion order keeps tables and columns in schema order, and the set drops repeats:
        // eventType is a column of three tables and is listed once.
        Set<String> names = new LinkedHashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        for (String table : new String[]{T_MASTER, T_DETAILS, T_URL, T_ERROR}) {
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            cursor.close();
        }
        names.remove("id");
        names.remove("sent");
        names.remove("eventPID");
        List<TeleFieldsList> fields = new ArrayList<>();
        for (String name : names) {
            fields.add(new TeleFieldsList(name));
        }
        return fields;
    }

    /** Unsent events with the given status, each with its "details" and "urls" rows. */
    public JSONArray getUnsentEvents(int status) throws JSONException {
        SQLiteDatabase db = getReadableDatabase();
        // status is bound as text, and the INTEGER affinity of the status column lets it match the
        // stored number.
        JSONArray events = rows(db, "SELECT * FROM " + T_MASTER + " WHERE sent=0 AND status=?", String.valueOf(status));
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // id is stored as INTEGER and read back by rows() as a long; getString gives its
            // decimal text for the eventPID lookups, so 7 becomes "7".
            String id = event.getString("id");
            // Each event gets a details array and a urls array, which are empty when no rows point
            // at it.
            event.put("details", rows(db, "SELECT * FROM " + T_DETAILS + " WHERE eventPID=?", id));
            event.put("urls", rows(db, "SELECT * FROM " + T_URL + " WHERE eventPID=?", id));
        }
        return events;
    }

    public JSONArray getUnsentErrors() throws JSONException {
        return rows(getReadableDatabase(), "SELECT * FROM " + T_ERROR + " WHERE sent=0");
    }

    /** Marks the given rows (from getUnsentEvents / getUnsentErrors) as sent. */
    public void markEventsSent(JSONArray events) throws JSONException {
        markSent(T_MASTER, events);
    }

    public void markErrorsSent(JSONArray errors) throws JSONException {
        markSent(T_ERROR, errors);
    }

    private void markSent(String table, JSONArray rows) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("sent", 1);
        for (int i = 0; i < rows.length(); i++) {
            // Each row gets its own update, looked up by its id. An object without an id throws
            // JSONException, and the rows before it stay marked.
            getWritableDatabase().update(table, cv, "id=?", new String[]{rows.getJSONObject(i).getString("id")});
        }
    }

    // ", name TYPE" for each instance field of the entity.
    private static String columns(Class<?> entity) {
        StringBuilder sb = new StringBuilder();
        for (Field field : entity.getDeclaredFields()) {
            // Static fields, such as a serialVersionUID, and synthetic fields hold no entity data
            // and get no column.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            Class<?> type = field.getType();
            // int, long, boolean and Boolean become INTEGER and everything else becomes TEXT. In
            // EventDetails, size gives ", size INTEGER" and fileName gives ", fileName TEXT".
            boolean integer = type == int.class || type == long.class || type == boolean.class || type == Boolean.class;
            sb.append(", ").append(field.getName()).append(integer ? " INTEGER" : " TEXT");
        }
        return sb.toString();
    }

    // The entity's non-null fields by name (booleans as 1/0).
    private static ContentValues values(Object entity) {
        ContentValues cv = new ContentValues();
        // Gson leaves out null fields, so a null accessibilityServiceOn has no key here and its
        // column stays NULL. The keys are the field names, which match the columns that columns()
        // made.
        for (Map.Entry<String, JsonElement> entry : new Gson().toJsonTree(entity).getAsJsonObject().entrySet()) {
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            if (value.isBoolean()) {
                cv.put(entry.getKey(), value.getAsBoolean());
            } else if (value.isNumber()) {
                // These numbers come from int and long fields, so they fit in a long.
                cv.put(entry.getKey(), value.getAsLong());
            } else {
                cv.put(entry.getKey(), value.getAsString());
            }
        }
        return cv;
    }

    private static JSONArray rows(SQLiteDatabase db, String sql, String... args) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor cursor = db.rawQuery(sql, args);
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // INTEGER columns become longs, NULL becomes JSONObject.NULL, and any other type
                // is taken as a string.
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(cursor.getColumnName(i), cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        row.put(cursor.getColumnName(i), JSONObject.NULL);
                        break;
                    default:
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            rows.put(row);
        }
        cursor.close();
        return rows;
    }
}

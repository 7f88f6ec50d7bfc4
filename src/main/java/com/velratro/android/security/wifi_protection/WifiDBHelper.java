/*
 * Keeps a list of Wi-Fi networks in one SQLite table, wifi_white_list, whose columns are an
 * auto-assigned id, the BSSID and the SSID. WifiConfig skips its alert for any BSSID for which
 * isWifiExistsInTrustedList returns true. The public add, list, last-record, lookup and delete
 * methods wrap private helpers that take the table name. Each helper opens the database itself and
 * closes it before returning, so no connection is held between calls.
 */
package com.velratro.android.security.wifi_protection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velratro.android.security.util.BFUtilCommon;

import java.util.ArrayList;
import java.util.List;

public class WifiDBHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "WifiDBHelper";
    private static final String DB_NAME = "wifi_db";
    private static final String TABLE_WIFI_WL = "wifi_white_list";
    private static final String KEY_ID = "id";
    private static final String KEY_BSSID = "bss_id";
    private static final String KEY_SSID = "ss_id";

    public static final int DB_VERSION = 1;

    public WifiDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: readers use index 1 for bss_id and index 2 for ss_id. INTEGER
        // PRIMARY KEY makes id the rowid, so SQLite assigns it on insert.
        String CREATE_WIFI_WL_TABLE = "CREATE TABLE " + TABLE_WIFI_WL + "("
                + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_BSSID + " TEXT, " + KEY_SSID + " TEXT )";
        db.execSQL(CREATE_WIFI_WL_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, losing every stored entry.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIFI_WL);
        onCreate(db);
    }

    /**
     * No existence check is made, so adding the same BSSID twice stores two rows, and deleteFromDB
     * later removes both.
     */
    private void addToDB(String dbtable, String bssid, String ssid) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        BFUtilCommon.k7Log("Verbose", LOG_TAG, ssid + " *** INSERT **** " + bssid,true);
        values.put(KEY_BSSID, bssid);
        values.put(KEY_SSID, ssid);

        if (db != null) {
            db.insert(dbtable, null, values);
            db.close();
        } else {
            BFUtilCommon.k7Log("Verbose", LOG_TAG, "*** INSERT **** DB OBJ NULL",true);
        }
    }

    public void addWifiWL(String bssid, String ssid) {
        // Double quotes are stripped from the SSID, so "\"Home\"" is stored as Home.
        addToDB(TABLE_WIFI_WL, bssid, ssid.replaceAll("\"", ""));
    }

    /**
     * The BSSID is bound as a query argument; any row count above zero means present, and an
     * unavailable database yields false.
     */
    private boolean isWifiExists(String bssid, String dbtable) {
        boolean res = false;

        String countQuery = "SELECT * FROM " + dbtable + " where " + KEY_BSSID + "=?";
        SQLiteDatabase db = getReadableDatabase();

        if (db != null) {
            Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(bssid)});

            if (cursor != null) {
                if (cursor.getCount() > 0)
                    res = true;
                cursor.close();
            }

            db.close();
        }

        return res;
    }

    /**
     * Each row becomes SSID, newline, BSSID; ss_id Home with bss_id aa:bb gives "Home\naa:bb". On
     * an empty table isAfterLast is true at once, so the list comes back empty; an exception stops
     * reading but keeps the rows already added.
     */
    private List<String> getAll(String dbtable) {
        String selectQuery = "SELECT * FROM " + dbtable;
        SQLiteDatabase db = getReadableDatabase();
        List<String> res = new ArrayList<>();

        if (db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        BFUtilCommon.k7Log("Verbose", LOG_TAG, "*** getAll ****" + cursor.getString(1) + "\n" + cursor.getString(2),true);
                        res.add(cursor.getString(2) + "\n" + cursor.getString(1));
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cursor.close();
            }

            db.close();
        }
        return res;
    }

    private String getLastRecord(String dbtable) {
        // Ordering by column 1, the id, descending with limit 1 picks the row with the highest id,
        // in the same format as getAll, or the empty string for an empty table.
        String selectQuery = "SELECT * FROM " + dbtable + " order by 1 desc limit 1";
        SQLiteDatabase db = getReadableDatabase();
        String res = "";

        if (db != null) {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        res = cursor.getString(2) + "\n" + cursor.getString(1);
                        cursor.moveToNext();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cursor.close();
            }

            db.close();
        }

        return res;
    }

    public List<String> getAllWifiWL() {
        return getAll(TABLE_WIFI_WL);
    }

    public String getLastWifiWL() {
        return getLastRecord(TABLE_WIFI_WL);
    }

    public boolean isWifiExistsInTrustedList(String bssid) {
        return isWifiExists(bssid, TABLE_WIFI_WL);
    }

    public void deleteWifiWLEntry(String bssid){
        deleteFromDB(TABLE_WIFI_WL,bssid);
    }

    /**
     * Removes every row whose bss_id equals the argument; an absent BSSID deletes nothing.
     */
    private void deleteFromDB(String dbtable, String bssid) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null) {
            db.delete(dbtable, KEY_BSSID + " = ?", new String[]{String.valueOf(bssid)});
            db.close();
        }
    }
}

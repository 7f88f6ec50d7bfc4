package com.velratro.android.security.network_monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Per-app traffic logged by NetworkUpdateRequestReceiver, read by AppProfileActivity below M.
 * network_log holds what each uid moved between two samples and on which network; network_last
 * holds each uid's counters at its previous sample.
 */
public class NetworkLogDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "network_log_db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_LOG = "network_log";
    private static final String TABLE_LAST = "network_last";
    // Rows older than this can no longer fall into the 31-day period.
    private static final long KEEP_MS = 32L * 24 * 60 * 60 * 1000;

    public static final int TYPE_MOBILE = 0;
    public static final int TYPE_ROAMING = 1;
    public static final int TYPE_WIFI = 2;

    public NetworkLogDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY, uid INTEGER, time INTEGER, "
                + "type INTEGER, rx INTEGER, tx INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_LAST + " (uid INTEGER PRIMARY KEY, boot INTEGER, rx INTEGER, tx INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST);
        onCreate(db);
    }

    /**
     * Takes each uid's TrafficStats totals {rx, tx} read now and logs what it moved since its
     * previous sample under the given network type. After a reboot the counters start again from
     * zero, so the whole value counts; a uid's first sample only sets its starting point.
     */
    public void addSamples(Map<Integer, long[]> totals, int type) {
        long now = System.currentTimeMillis();
        // Boot time to the minute, to tell a counter reset from a running counter.
        long boot = (now - SystemClock.elapsedRealtime()) / 60000;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, long[]> entry : totals.entrySet()) {
                String uid = String.valueOf(entry.getKey());
                long rx = entry.getValue()[0];
                long tx = entry.getValue()[1];
                long dRx = 0, dTx = 0;
                Cursor cursor = db.rawQuery("SELECT boot, rx, tx FROM " + TABLE_LAST + " WHERE uid=?", new String[]{uid});
                if (cursor.moveToFirst()) {
                    boolean sameBoot = Math.abs(cursor.getLong(0) - boot) <= 1;
                    dRx = sameBoot ? rx - cursor.getLong(1) : rx;
                    dTx = sameBoot ? tx - cursor.getLong(2) : tx;
                }
                cursor.close();
                if (dRx > 0 || dTx > 0) {
                    ContentValues log = new ContentValues();
                    log.put("uid", entry.getKey());
                    log.put("time", now);
                    log.put("type", type);
                    log.put("rx", Math.max(dRx, 0));
                    log.put("tx", Math.max(dTx, 0));
                    db.insert(TABLE_LOG, null, log);
                }
                ContentValues last = new ContentValues();
                last.put("uid", entry.getKey());
                last.put("boot", boot);
                last.put("rx", rx);
                last.put("tx", tx);
                db.insertWithOnConflict(TABLE_LAST, null, last, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.delete(TABLE_LOG, "time<?", new String[]{String.valueOf(now - KEEP_MS)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The uid's logged traffic for today, the last 7 days and the last 31 days, each starting at a
     * local midnight (the periods AppProfileActivity uses from M on).
     */
    public NetworkStats getNetworkStats(int uid) {
        NetworkStats stats = new NetworkStats();
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        SQLiteDatabase db = getReadableDatabase();
        fillStat(db, stats.getDayStat(), uid, calendar.getTimeInMillis());
        calendar.add(Calendar.DATE, -6);
        fillStat(db, stats.getWeekStat(), uid, calendar.getTimeInMillis());
        calendar.add(Calendar.DATE, -24);
        fillStat(db, stats.getMonthStat(), uid, calendar.getTimeInMillis());
        db.close();
        return stats;
    }

    private void fillStat(SQLiteDatabase db, NetworkStat stat, int uid, long from) {
        Cursor cursor = db.rawQuery("SELECT type, SUM(rx), SUM(tx) FROM " + TABLE_LOG
                + " WHERE uid=? AND time>=? GROUP BY type", new String[]{String.valueOf(uid), String.valueOf(from)});
        while (cursor.moveToNext()) {
            switch (cursor.getInt(0)) {
                case TYPE_MOBILE:
                    stat.setMobileRxBytes(cursor.getLong(1));
                    stat.setMobileTxBytes(cursor.getLong(2));
                    break;
                case TYPE_ROAMING:
                    stat.setRoamingRxBytes(cursor.getLong(1));
                    stat.setRoamingTxBytes(cursor.getLong(2));
                    break;
                case TYPE_WIFI:
                    stat.setWifiRxBytes(cursor.getLong(1));
                    stat.setWifiTxBytes(cursor.getLong(2));
                    break;
            }
        }
        cursor.close();
    }
}

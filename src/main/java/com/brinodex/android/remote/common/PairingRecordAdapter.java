/*
 * Keeps device pairing records in a SQLite table keyed by IP address, using the DBManager.DBHelper
 * passed to the constructor. The helper creates the table from getCreateSQL. Each read or write
 * then asks the helper for a writable database. Records are inserted whole, and afterwards only
 * their pairing key can be updated. Reads return every row as a HashSet of PairingData marked as
 * saved, and doesIPHaveKey checks a single IP for a non-empty key.
 */
package com.brinodex.android.remote.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;

public class PairingRecordAdapter implements DBManager.DBAdapter {
    private static final String KEY_IP = "ip";
    private static final String KEY_CID = "cid";
    public static final String KEY_PAIRING_KEY = "key";
    public static final String DB_TBL = "pairings";
    /**
     * The ip column is the primary key, so each IP has at most one row and a second insert for the
     * same IP fails; the key column may be null.
     */
    public static final String TBL_CREATE =
        "create table " + DB_TBL + "(" +
            KEY_IP + " varchar(15) not null primary key," +
            KEY_CID + " varchar(128) not null," +
            KEY_PAIRING_KEY + " varchar(256) default null " + 
        ");";

    public static final String TBL_DELETE =
        "drop table if exists " + DB_TBL + ";";

    /**
     * Equality and hash use only ip and cid joined as "ip:cid", so two records that differ only in
     * key or saved count as the same element in a HashSet.
     */
    public static class PairingData {
        public String ip = null;
        public String cid = null;
        public String key = null;
        /**
         * Set to true only for records built from table rows in getPairingRecords.
         */
        public boolean saved = false;

        public String toString() {
            return cid;
        }

        public boolean equals(Object o) {
            String o_content = ((PairingData)o).ip + ":" +
                               ((PairingData)o).cid;
            String this_content = ip + ":" + cid;
            return this_content.equals(o_content);
        }

        public int hashCode() {
            String content = ip + ":" + cid;
            return content.hashCode();
        }
    };

    private DBManager.DBHelper helper = null;

    public PairingRecordAdapter(Context ctx, DBManager.DBHelper h) {
        helper = h;
    }

    public String getCreateSQL() {
        return TBL_CREATE;
    }

    /**
     * Returns null for every version pair.
     */
    public String getUpgradeSQL(int oldVersion, int newVersion) {
        return null;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure, such as an IP that already
     * has a row.
     */
    public long insertClient(PairingData pd) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_IP, pd.ip);
        initialValues.put(KEY_CID, pd.cid);
        initialValues.put(KEY_PAIRING_KEY, pd.key);
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.insert(DB_TBL, null, initialValues);
    }

    /**
     * Only the key column changes; the result is the number of rows changed, which is 0 when the
     * IP has no row and at most 1 because ip is unique.
     */
    public int updateClient(String ip, String key) {
        Util.L.d("IP TO UPDATE: " + ip);
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_PAIRING_KEY, key);
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.update(DB_TBL, updateValues, "ip = ?", new String[] { ip });
    }

    /**
     * True when a row for the IP was removed, false when none existed.
     */
    public boolean deleteClient(String ip) {
        SQLiteDatabase db = helper.getWritableDatabase();
        return db.delete(DB_TBL, "ip = ?", new String[] { ip }) > 0;
    }

    public HashSet<PairingData> getPairingRecords() throws SQLException {
        SQLiteDatabase db = helper.getWritableDatabase();
        String query = "select * from " + DB_TBL;
        HashSet<PairingData> vals = new HashSet<PairingData>();
        Cursor cur = db.rawQuery(query, new String[] { });
        try {
            // An empty table skips the loop and returns an empty set.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    PairingData val = new PairingData();
                    val.ip = cur.getString(cur.getColumnIndex(KEY_IP));
                    val.cid = cur.getString(cur.getColumnIndex(KEY_CID));
                    val.key = cur.getString(cur.getColumnIndex(KEY_PAIRING_KEY));
                    val.saved = true;
                    vals.add(val);
                    cur.moveToNext();
                }
            }
        }
        finally {
            // The cursor is closed even when reading a column throws.
            cur.close();
        }
        return vals;
    }

    /**
     * False when the IP has no row, or when its key is null or the empty string; for example, a
     * row stored with key "" gives false.
     */
    public boolean doesIPHaveKey(String ip) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String query = "select " + KEY_PAIRING_KEY + " from " + DB_TBL + " where ip = ?";
        Cursor cur = db.rawQuery(query, new String[] {ip });
        try {
            if (cur.getCount() == 0) {
                return false;
            }
            cur.moveToFirst();
            String res = cur.getString(cur.getColumnIndex(KEY_PAIRING_KEY));
            if (res != null && res.length() > 0) {
                return true;
            }
        }
        finally {
            cur.close();
        }
        return false;
    }
}

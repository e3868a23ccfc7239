/*
 * Maps a torrent hash and file name to the local file name its download is written to, stored as
 * rows of the filemap table. Each method opens the writable database through the shared helper and
 * binds values as ? arguments. getPartialDownloads turns rows whose local name ends in the part
 * extension back into TorrentFile objects known to the current client state.
 */
package com.brinodex.android.remote.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brinodex.android.remote.model.Torrent;
import com.brinodex.android.remote.model.TorrentFile;

import java.util.ArrayList;

public class DownloadRecordAdapter implements DBManager.DBAdapter
{
	private static final String KEY_ID = "_id";
	private static final String KEY_HASH = "hash";
	private static final String KEY_FILE_NAME = "filename";
	public static final String KEY_LOCAL_NAME = "localname";

	public static final String DB_TBL = "filemap";
	/**
	 * Nothing in the table stops two rows from having the same hash and filename; lookups then use
	 * whichever row the cursor returns first.
	 */
	public static final String TBL_CREATE =
			"create table " + DB_TBL
			+ "(" + KEY_ID + " integer primary key autoincrement, "
			+ KEY_HASH + " varchar(40) not null,"
			+ KEY_FILE_NAME + " varchar(40) not null,"
			+ KEY_LOCAL_NAME + " varchar(256) not null" + ");";

	private DBManager.DBHelper helper;

	public DownloadRecordAdapter(Context ctx, DBManager.DBHelper helper)
	{
		this.helper = helper;
	}

	public String getCreateSQL()
	{
		return TBL_CREATE;
	}

	/**
	 * This table has no upgrade statements at any version.
	 */
	public String getUpgradeSQL(int oldVersion, int newVersion)
	{
		return null;
	}

	/**
	 * SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
	 */
	public long insertDownload(TorrentFile tf, String localname)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_HASH, tf.tor.hash);
		initialValues.put(KEY_FILE_NAME, tf.filename);
		initialValues.put(KEY_LOCAL_NAME, localname);

		return this.helper.getWritableDatabase().insert(DB_TBL, null, initialValues);
	}

	/**
	 * Finds the row by hash and old local name. If no row matches (id -1), it returns 0 without
	 * writing; otherwise it returns the rows updated by _id, at most one.
	 */
	public int updateDownload(TorrentFile tf, String oldLocalname, String newLocalname)
	{
		int id = getHashRecordID(tf.tor.hash, oldLocalname);

		Util.L.d("ID TO UPDATE: " + id);

		if(id >= 0)
		{
			ContentValues updateValues = new ContentValues();
			updateValues.put(KEY_LOCAL_NAME, newLocalname);

			SQLiteDatabase db = this.helper.getWritableDatabase();
			return db.update(DB_TBL, updateValues, KEY_ID + " = ?",
					new String[] { "" + id });
		}

		return 0;
	}

	/**
	 * Removes every row with this local name, whatever its hash, and reports whether at least one
	 * was deleted.
	 */
	public boolean deleteDownload(String localname)
	{
		SQLiteDatabase db = this.helper.getWritableDatabase();
		return db.delete(DB_TBL, KEY_LOCAL_NAME + " = ?", new String[] { localname }) > 0;
	}

	public String getLocalFilename(String hash, String filename)
			throws SQLException
	{
		SQLiteDatabase db = this.helper.getWritableDatabase();

		String query = "select " + KEY_LOCAL_NAME + " from " + DB_TBL + " where " +
				KEY_FILE_NAME + " = ? and " + KEY_HASH + " = ?";

		Cursor cur = db.rawQuery(query, new String[] { filename, hash });

		try
		{
			// Returns null when no row matches, so callers must handle a missing mapping.
			if(cur.getCount() == 0)
			{
				return null;
			}

			cur.moveToFirst();

			return cur.getString(cur.getColumnIndex(KEY_LOCAL_NAME));
		}
		finally
		{
			cur.close();
		}
	}

	/**
	 * The filename argument is compared with the localname column, not the filename column.
	 */
	public int getHashRecordID(String hash, String filename)
			throws SQLException
	{
		SQLiteDatabase db = this.helper.getWritableDatabase();

		String query = "select " + KEY_ID + " from " + DB_TBL + " where " +
				KEY_LOCAL_NAME + " = ? and " + KEY_HASH + " = ?";

		Cursor cur = db.rawQuery(query, new String[] { filename, hash });

		try
		{
			if(cur.getCount() == 0)
			{
				return -1;
			}

			cur.moveToFirst();

			return cur.getInt(cur.getColumnIndex(KEY_ID));
		}
		finally
		{
			cur.close();
		}
	}

	public ArrayList<TorrentFile> getPartialDownloads()
			throws SQLException
	{
		SQLiteDatabase db = this.helper.getWritableDatabase();

		ArrayList<TorrentFile> tfs = new ArrayList<TorrentFile>();

		String query = "select " + KEY_HASH + ", " + KEY_FILE_NAME + " from " +
				DB_TBL + " where " + KEY_LOCAL_NAME + " like ?";

		// The pattern "%" plus PART_EXT matches any local name that ends with that extension.
		Cursor cur = db.rawQuery(query, new String[] { "%" + FileStoreManager.PART_EXT });

		try
		{
			if(cur.getCount() == 0)
			{
				return tfs;
			}

			cur.moveToFirst();

			String hash, fn;
			ClientStateManager clientMgr = ClientStateManager.getInstance();

			Torrent tor;
			TorrentFile tf;

			// moveToFirst has already been called, so the do-while handles the first row before
			// moveToNext advances.
			do
			{
				hash = cur.getString(cur.getColumnIndex(KEY_HASH));
				fn = cur.getString(cur.getColumnIndex(KEY_FILE_NAME));

				tor = clientMgr.getData().getTorrent(hash);

				// Rows whose torrent or file the client state no longer knows are skipped, not
				// removed.
				if(tor != null)
				{
					tf = tor.getTorrentFile(fn);

					if(tf != null)
					{
						tfs.add(tf);
					}
				}
			} while(cur.moveToNext());
		}
		finally
		{
			cur.close();
		}

		return tfs;
	}

	/**
	 * Runs the same match as getLocalFilename but only reports whether a row exists.
	 */
	public boolean hashRecordExists(String hash, String filename)
			throws SQLException
	{
		SQLiteDatabase db = this.helper.getWritableDatabase();

		String query = "select " + KEY_ID + " from " + DB_TBL + " where " +
				KEY_FILE_NAME + " = ? and " + KEY_HASH + " = ?";

		Cursor cur = db.rawQuery(query, new String[] { filename, hash });

		try
		{
			return (cur.getCount() > 0);
		}
		finally
		{
			cur.close();
		}
	}
}

/*
 * Owns the SQLiteOpenHelper for the "downloads" database and the two table adapters that share it.
 * It gives the helper its creation and upgrade SQL by asking each adapter. createInstance(Context)
 * must run before the database is first opened, because the helper's onCreate and onUpgrade reach
 * back through getInstance.
 */
package com.brinodex.android.remote.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBManager
{
	private static DBManager _instance = null;

	public static final String DB_NAME = "downloads";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers the
	 * next time the database is opened.
	 */
	public static final int DB_VER = 3;

	private Context ctx = null;
	private DBHelper helper = null;

	private DownloadRecordAdapter dlAdapter = null;
	private PairingRecordAdapter pairAdapter = null;

	public enum ADAPTERS
	{
		DL,
		PR
	}

	/**
	 * onCreate runs only when the database file does not exist yet. onUpgrade runs when the stored
	 * version is lower than DB_VER.
	 */
	public static class DBHelper extends SQLiteOpenHelper
	{

		DBHelper(Context ctx)
		{
			super(ctx, DB_NAME, null, DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			ArrayList<String> stmts = DBManager.getInstance().getCreateSQL();

			for(String sql : stmts)
			{
				Util.L.d("CREATE: " + sql);
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			ArrayList<String> stmts = DBManager.getInstance().getUpgradeSQL(oldVersion, newVersion);

			for(String sql : stmts)
			{
				Util.L.d("UPGRADE: " + sql);
				db.execSQL(sql);
			}
		}
	}

	public static DBManager createInstance(Context ctx)
	{
		if(_instance == null)
		{
			_instance = new DBManager(ctx);
		}

		return _instance;
	}

	public static DBManager getInstance()
	{
		return _instance;
	}

	/**
	 * Leaves every field null; only the Context constructor produces a usable instance.
	 */
	private DBManager() {}

	private DBManager(Context ctx)
	{
		this.ctx = ctx;
		this.helper = new DBHelper(this.ctx);

		this.dlAdapter = new DownloadRecordAdapter(this.ctx, this.helper);
		this.pairAdapter = new PairingRecordAdapter(this.ctx, this.helper);
	}

	/**
	 * Closes the connection shared by both adapters; a later getWritableDatabase call from either
	 * adapter reopens it.
	 */
	public void terminate()
	{
		this.helper.getWritableDatabase().close();
	}

	/**
	 * Collects the statements in adapter order, download table first, and skips an adapter whose
	 * statement is null.
	 */
	public ArrayList<String> getCreateSQL()
	{
		ArrayList<String> stmts = new ArrayList<String>();
		String sql = null;

		sql = this.dlAdapter.getCreateSQL();
		if(sql != null)
		{
			stmts.add(sql);
		}

		sql = this.pairAdapter.getCreateSQL();
		if(sql != null)
		{
			stmts.add(sql);
		}

		return stmts;
	}

	public ArrayList<String> getUpgradeSQL(int oldVersion, int newVersion)
	{
		ArrayList<String> stmts = new ArrayList<String>();
		String sql = null;

		// If newVersion is not greater than oldVersion, the list stays empty and no SQL is run.
		if(newVersion > oldVersion)
		{
			sql = this.dlAdapter.getUpgradeSQL(oldVersion, newVersion);
			if(sql != null)
			{
				stmts.add(sql);
			}
			sql = this.pairAdapter.getUpgradeSQL(oldVersion, newVersion);
			if(sql != null)
			{
				stmts.add(sql);
			}
		}

		return stmts;
	}

	public DBAdapter getAdapter(ADAPTERS name)
	{
		switch(name)
		{
			case DL:
				return this.dlAdapter;
			case PR:
				return this.pairAdapter;
		}

		return null;
	}

	/**
	 * Each method returns one SQL statement, or null when the table needs none.
	 */
	public interface DBAdapter
	{
		String getCreateSQL();
		String getUpgradeSQL(int oldVersion, int newVersion);
	}
}

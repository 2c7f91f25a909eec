/*
 * Builds the path to a city's .rgd SQLite file from the data folder, opens it read-only and
 * returns raw cursors from fixed SQL queries. open must come before any query, and close after the
 * cursors are used. The caller owns each returned cursor and must close it.
 */
package info.britenix.cqmetro.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens a city's SQLite data file <data>/<cityId>/<cityId>.rgd read-only, with one query per
 * caller.
 */
public class DBAdapter {

	private final Context mContext;
	private SQLiteDatabase mDb;

	public DBAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Returns this so the calls can chain, as in new DBAdapter(ctx).open("5").queryStation(). City
	 * "5" opens <data>/5/5.rgd, and SQLiteDatabase.openDatabase throws SQLiteException if that
	 * file cannot be opened.
	 */
	public DBAdapter open(String cityID) {
		String path = Constants.getDataPath(mContext) + "/" + cityID + "/" + cityID + ".rgd";
		mDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		return this;
	}

	public void close() {
		mDb.close();
	}

	public Cursor queryLineInfo() {
		return mDb.rawQuery("SELECT * FROM LineInfo ORDER BY OrderID", null);
	}

	public Cursor queryLineSet() {
		return mDb.rawQuery("SELECT * FROM LineSet", null);
	}

	public Cursor queryLineStation() {
		return mDb.rawQuery("SELECT * FROM LineStation ORDER BY LineID, Direction, OrderID", null);
	}

	public Cursor queryStation() {
		return mDb.rawQuery("SELECT * FROM StationInfo", null);
	}

	public Cursor queryMapPng() {
		return mDb.rawQuery("SELECT MapPic FROM MapInfo ORDER BY ID", null);
	}

	public Cursor queryRouteInfo(String ori, String des) {
		// The station IDs are bound as parameters, so they are passed as values with no quoting.
		return mDb.rawQuery("SELECT * FROM RouteInfo WHERE OriSta = ? AND DesSta = ?", new String[] { ori, des });
	}
}

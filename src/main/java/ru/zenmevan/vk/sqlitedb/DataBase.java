/*
 * Holds one read-write SQLite connection to Database.db under MainUti.DataFilesRoot, which the
 * constructor opens. Exec runs statements, RawQuery returns cursors, and GetIntQueryCursor and
 * GetQueryResult read a single integer. Failures are logged through __Error and come back as
 * false, null or 0 rather than as exceptions. If opening fails, DB stays null, and IsValid reports
 * that.
 */
package ru.zenmevan.vk.sqlitedb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PBoolOption;

public class DataBase {
	public SQLiteDatabase DB;
	public DBErrorHandler ErrorHandler;
	/**
	 * When true, __Error logs with MainUti.Debug cleared.
	 */
	public boolean IgnoreErrors;

	public static PBoolOption TraceSQLRequests = PBoolOption._PBoolOptionFalse("TraceSQLRequests");

	public DataBase() {
		Open();
	}

	/**
	 * Switches the global MainUti.Debug off only around the LogError call, then restores the
	 * earlier value so it is not left cleared.
	 */
	public final void __Error(Exception e, String text, Object... Args) {
		boolean wasDebug = MainUti.Debug;

		if (IgnoreErrors) MainUti.Debug = false;

		MainUti.LogError(e, text, Args);

		MainUti.Debug = wasDebug;
	}

	public boolean Exec(String text, Object... Args) {
		String s = MainUti.fsstr(text, Args);

		// Lines like this never reach SQLite and still count as success.
		if ((s.length() >= 2) && (s.substring(0, 2).equals("--"))) return true;// SQL comment line, e.g. "-- comment ..."

		if (TraceSQLRequests.get()) {
			MainUti.LogD("Q: \"%s\"\n", s);
		}

		try {
			DB.execSQL(s);
		} catch (SQLiteException e) {
			__Error(e, "Failed to execute sql query \"%s\"", s);
			return false;
		}

		return true;
	}

	public final Cursor GetIntQueryCursor(String Query, Object... Args) {
		Query = MainUti.fsstr(Query, Args);

		Cursor c = RawQuery(Query);
		if (c == null) return null;

		// The cursor must hold exactly one row and one column, or it is closed and null is
		// returned. A cursor that is returned is already on its row, and the caller must close it.
		c.moveToFirst();

		if ((c.getCount() != 1) || (c.getColumnCount() != 1)) {
			MainUti.LogError(null, "Count || ColumnCount != 1 for query \"%s\"", Query);
			c.close();
			return null;
		}

		int t = c.getType(0);
		if ((t == Cursor.FIELD_TYPE_INTEGER) || (t == Cursor.FIELD_TYPE_NULL)) {
			return c;
		}

		MainUti.LogError(null, "Return type != int for query \"%s\"", Query);
		c.close();
		return null;
	}

	public int GetQueryResult(String Query, Object... Args) {
		Cursor c = GetIntQueryCursor(Query, Args);
		int r = 0;
		if (c != null) {
			// Stays 0 when the query fails, does not yield exactly one value, or yields a value
			// that is neither integer nor NULL.
			r = c.getInt(0);
			c.close();
		}

		return r;
	}

	public boolean IsValid() {
		return DB != null;
	}

	public void Open() {
		String DBPath = MainUti.DataFilesRoot + "/Database.db";
		String Operation = "";

		try {
			MainUti.LogD("Opening database: %s...\n", DBPath);
			ErrorHandler = new DBErrorHandler();
			// Opens an existing file first; only if that throws does the second attempt add
			// CREATE_IF_NECESSARY. Operation records which attempt succeeded, for the log line.
			DB = SQLiteDatabase.openDatabase(DBPath, null, SQLiteDatabase.OPEN_READWRITE, ErrorHandler);
			Operation = "Opened";
		} catch (SQLiteException e) {
			try {
				DB = SQLiteDatabase.openDatabase(DBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY, ErrorHandler);
				Operation = "Created";
			} catch (SQLiteException ex) {
				MainUti.LogError(ex, "Failed to open/create SQLite database");
				return;
			}
		}

		MainUti.LogD("%s database \"%s\", Version: %d\n", Operation, DB.getPath(), DB.getVersion());
	}

	public Cursor RawQuery(String Query, Object... Args) {
		Query = MainUti.fsstr(Query, Args);
		Cursor c = null;
		try {
			c = DB.rawQuery(Query, null);
		} catch (SQLException e) {
			__Error(e, "Failed to execute query \"%s\"", Query);
		}
		return c;
	}
}

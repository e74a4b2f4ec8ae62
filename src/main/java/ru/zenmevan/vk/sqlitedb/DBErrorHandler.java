/*
 * Passed to SQLiteDatabase.openDatabase by DataBase; when SQLite reports corruption it only logs
 * an error and takes no other step.
 */
package ru.zenmevan.vk.sqlitedb;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import ru.zenmevan.vk.mainuti.MainUti;

public class DBErrorHandler implements DatabaseErrorHandler {
	@Override
	public void onCorruption(SQLiteDatabase DB) {
		MainUti.LogError(null, "Database is corrupt");
	}
}

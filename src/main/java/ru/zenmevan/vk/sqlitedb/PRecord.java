/*
 * Represents one table row of a PRecordSet, either loaded from the set's cursor or built new for
 * insertion. Values holds fields set in code or copied from the cursor. Each FieldGet method looks
 * there first for a field of its own type, and otherwise reads the set's window at Row. Bind turns
 * all of Values into one ContentValues and inserts it when Row is -2; otherwise it updates the
 * rows that a caller-supplied where clause matches.
 */
package ru.zenmevan.vk.sqlitedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PTime;

public class PRecord {
	public PRecordSet Set;
	public PDBField.PFieldsContainer Values;
	/**
	 * Row index in the set's cursor and window, or -2 for a record not yet in the table.
	 */
	public int Row;

	public PRecord(PRecordSet RS, boolean CreateCreationDate) {
		Set = RS;
		Row = -2;// new record, inserted on Bind()

		if (CreateCreationDate) {
			FieldSetLong("CreationDate", MainUti.GetRoundedTimeInMillis());
		}
	}

	public PRecord(PRecordSet RS, int RowNum) {
		Set = RS;
		Row = RowNum;

		// On a bad row nothing is copied, so reads fall back to the window, and IsColumnIdxValid
		// decides what they return.
		if (RowNum >= RS.Curs.getCount()) {
			MainUti.LogError(null, "PRecord.PRecord(): Invalid row number");
			return;
		}

		Set.Curs.moveToPosition(RowNum);

		for (int i = 0; i < Set.Curs.getColumnCount(); i++) {
			String name = Set.Curs.getColumnName(i);
			// Each non-NULL column is copied into Values, so a later Bind writes back every column
			// that was read, not only changed ones. Integer columns become int fields only when
			// the set declares type 3, and long fields otherwise; float columns likewise become
			// float fields only for type 6.
			switch (Set.Curs.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					// NULL columns get no field, so reads for them go to the window.
					break;

				case Cursor.FIELD_TYPE_INTEGER:
					if (Set.GetFieldType(name) == 3) {
						FieldSetInt(name, Set.Curs.getInt(i));
					} else {
						FieldSetLong(name, Set.Curs.getLong(i));
					}
					break;

				case Cursor.FIELD_TYPE_FLOAT:
					if (Set.GetFieldType(name) == 6) {
						CreateValues();
						Values.FindField(name, (byte) 6, true).SetFloat(Set.Curs.getFloat(i));
					} else {
						FieldSetDouble(name, Set.Curs.getDouble(i));
					}
					break;

				case Cursor.FIELD_TYPE_STRING:
					FieldSetString(name, Set.Curs.getString(i));
					break;

				case Cursor.FIELD_TYPE_BLOB:
					byte[] RawData = Set.Curs.getBlob(i);
					FieldSetRawData(name, RawData, RawData.length);

					break;

				default:
					MainUti.LogError(null, "PRecord.PRecord(): Unknown column type %d", Set.Curs.getType(i));
					// Stops copying, so columns after one of unknown type are left out of Values.
					return;
			}

		}
	}

	public final void CreateValues() {
		if (Values == null) Values = new PDBField.PFieldsContainer();
	}

	public boolean FieldExists(String Name) {
		boolean ret = false;

		if (Values != null) {
			PDBField field = Values.FindField(Name, (byte) -1, false);
			ret = (field != null);
		}

		// A field of any type in Values counts, and so does any column of the set's cursor, even
		// when Row is -2.
		return ret || ((Set.Curs != null) && (Set.Curs.getColumnIndex(Name) != -1));
	}

	public final int GetFieldIndex(String Name) {
		int i = -1;

		if (Set.Curs != null) {
			i = Set.Curs.getColumnIndex(Name);
		}

		if (i == -1) MainUti.LogError(null, "PRecord.GetFieldIndex(): Invalid column name %s", Name);

		if (Set.Curs != null && Row >= Set.Curs.getCount()) {
			MainUti.LogError(null, "PRecord.GetFieldIndex(): Invalid row number");
			i = -1;
		}

		return i;
	}

	public final boolean IsColumnIdxValid(int idx) {
		// Checks Row against the window's row count, which is a separate bound from the cursor
		// count that GetFieldIndex checks; any negative Row, including -2, fails.
		return ((idx != -1) && (Row >= 0) && (Row < Set.Win.getNumRows()));
	}

	public PRecord FieldSetString(String Name, String Value) {
		CreateValues();
		Values.FindField(Name, (byte) 10, true).SetString(Value);
		return this;
	}

	public PRecord FieldSetInt(String Name, int Value) {
		CreateValues();
		Values.FindField(Name, (byte) 3, true).SetInt(Value);
		return this;
	}

	public PRecord FieldSetLong(String Name, long Value) {
		CreateValues();
		Values.FindField(Name, (byte) 4, true).SetLong(Value);
		return this;
	}

	public PRecord FieldSetDouble(String Name, double Value) {
		CreateValues();
		Values.FindField(Name, (byte) 7, true).SetDouble(Value);
		return this;
	}

	public PRecord FieldSetRawData(String Name, byte[] Value, int size) {
		CreateValues();

		// Example: for a 10-byte array, size 4 stores a new 4-byte array holding its first bytes,
		// size 10 stores the array itself, and size 11 logs an error and leaves any existing field
		// untouched.
		if (size > Value.length) MainUti.LogError(null, "PRecord.FieldSetRawData(): size > value.length");
		else if (size == Value.length) {
			Values.FindField(Name, (byte) 11, true).SetRawData(Value);
		} else {
			byte[] TmpValue = new byte[size];
			System.arraycopy(Value, 0, TmpValue, 0, size);
			Values.FindField(Name, (byte) 11, true).SetRawData(TmpValue);
		}
		return this;
	}

	public String FieldGetString(String Name) {
		String r = null;

		PDBField f;
		if (Values != null && (f = Values.FindField(Name, (byte) 10, false)) != null) {
			// Returns the field's Data even when it is null; only the window path turns a missing
			// value into an empty string.
			return f.GetString();
		}

		int idx = GetFieldIndex(Name);
		if (IsColumnIdxValid(idx)) {
			r = Set.Win.getString(Row, idx);
		}
		if (r == null) r = "";

		return r;
	}

	public int FieldGetInt(String Name) {
		int r = 0;

		PDBField f;
		// Only an int field satisfies this check. A value set with FieldSetLong under the same
		// name is not seen here, so the window is read instead.
		if (Values != null && (f = Values.FindField(Name, (byte) 3, false)) != null) {
			r = f.GetInt();
		} else {
			int idx = GetFieldIndex(Name);
			if (IsColumnIdxValid(idx)) {
				r = Set.Win.getInt(Row, idx);
			}
		}

		return r;
	}

	public long FieldGetLong(String Name) {
		long i64 = 0;

		PDBField f;
		if (Values != null && (f = Values.FindField(Name, (byte) 4, false)) != null) {
			i64 = f.GetLong();
		} else {
			int idx = GetFieldIndex(Name);
			if (IsColumnIdxValid(idx)) {
				i64 = Set.Win.getLong(Row, idx);
			}
		}
		return i64;
	}

	public double FieldGetDouble(String Name) {
		double dbl = 0;

		PDBField f;
		if (Values != null && (f = Values.FindField(Name, (byte) 7, false)) != null) {
			dbl = f.GetDouble();
		} else {
			int idx = GetFieldIndex(Name);
			if (IsColumnIdxValid(idx)) {
				dbl = Set.Win.getDouble(Row, idx);
			}
		}

		return dbl;
	}

	public float FieldGetFloat(String Name) {
		float flt = 0;

		PDBField f;
		if (Values != null && (f = Values.FindField(Name, (byte) 6, false)) != null) {
			flt = f.GetFloat();
		} else {
			int idx = GetFieldIndex(Name);
			if (IsColumnIdxValid(idx)) {
				flt = Set.Win.getFloat(Row, idx);
			}
		}

		return flt;
	}

	// Returns the new row id on insert, 0 when exactly one row was updated, -1 otherwise
	public long Bind(boolean BindCreationDate, String WhereFmt, Object... Obj) {
		if ((Values == null) || (Values.isEmpty())) return -1;

		// LastModified is the current UTC time with its milliseconds set to zero; for example,
		// 5,678 ms becomes 5,000.
		if (BindCreationDate) {
			PTime T = new PTime();

			Calendar cal = Calendar.getInstance(MainUti.UTCTimeZone);
			cal.setTimeInMillis(T.Millis);
			cal.set(Calendar.MILLISECOND, 0);
			FieldSetLong("LastModified", cal.getTimeInMillis());
		}

		ContentValues CV = new ContentValues();
		for (PDBField f : Values) {
			f.put(CV);
		}

		long r = -1;
		if (Row != -2) {
			if (WhereFmt == null) {
				MainUti.ErrorToast(true, "'where' clause is null in Bind()");
				return -1;
			}

			// The where text is formatted in full here and passed with no bind arguments.
			String Where = MainUti.fsstr(WhereFmt, Obj);
			int Updated = 0;

			if (DataBase.TraceSQLRequests.get()) MainUti.XLog("Updating %s: %s\n", Set.TableName, CV.toString());
			try {
				Updated = Set.DB.DB.updateWithOnConflict(Set.TableName, CV, Where, null, SQLiteDatabase.CONFLICT_ABORT);
			} catch (SQLException e) {
				Set.DB.__Error(e, "Failed to update database");
			}
			if (Updated == 1) r = 0;
		} else {
			try {
				if (DataBase.TraceSQLRequests.get()) MainUti.XLog("Inserting into %s: %s\n", Set.TableName, CV.toString());
				// Row stays -2 after a successful insert, so binding this record again inserts
				// another row.
				r = Set.DB.DB.insertOrThrow(Set.TableName, null, CV);
			} catch (SQLException e) {
				Set.DB.__Error(e, "Database insert failed");
			}
		}

		return r;
	}

	@Override
	public String toString() {
		StringBuilder sb = MainUti.StringBuilderStore.GetObject();

		// Reads the cursor at its current position rather than at Row, so it shows this record
		// only while the cursor still sits on Row.
		int columns = Set.Curs.getColumnCount();

		for (int i = 0; i < columns; i++) {
			if (i != 0) {
				sb.append(", ");
			}

			sb.append(Set.Curs.getColumnName(i));
			sb.append("=");

			switch (Set.Curs.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					sb.append("null");
					break;

				case Cursor.FIELD_TYPE_INTEGER:
					sb.append(Set.Curs.getLong(i));
					break;

				case Cursor.FIELD_TYPE_FLOAT:
					sb.append(Set.Curs.getDouble(i));
					break;

				case Cursor.FIELD_TYPE_STRING:
					sb.append("\"").append(Set.Curs.getString(i)).append("\"");
					break;

				case Cursor.FIELD_TYPE_BLOB:
					byte[] RawData = Set.Curs.getBlob(i);
					sb.append(MainUti.fsstr("blob(%d)", RawData.length));
					break;

				default:
					sb.append("?");
					break;
			}
		}

		return sb.toString();
	}
}

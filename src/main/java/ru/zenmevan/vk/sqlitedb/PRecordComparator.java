package ru.zenmevan.vk.sqlitedb;

import android.database.Cursor;

import java.util.Comparator;

import ru.zenmevan.vk.mainuti.MainUti;

public class PRecordComparator implements Comparator<Object> {
	public final String FieldName;

	public PRecordComparator(String fieldName) {
		FieldName = fieldName;
	}

	@Override
	public int compare(Object object1, Object object2) {
		PRecord r1 = (PRecord) object1;
		PRecord r2 = (PRecord) object2;

		String fieldName = FieldName;

		int columns1 = r1.Set.Curs.getColumnCount();
		int columns2 = r2.Set.Curs.getColumnCount();

		if (columns1 != columns2) return 1;

		for (int i = 0; i < r1.Set.Curs.getColumnCount(); i++) {
			if (!r1.Set.Curs.getColumnName(i).equals(fieldName)) continue;

			// Each record is read at its own row of its set's window, not at the cursor's position.
			// A NULL in the first record takes the second's type, so a NULL sorts the same way
			// whichever side it is on.
			int type = r1.Set.Win.getType(r1.Row, i);
			if (type == Cursor.FIELD_TYPE_NULL) type = r2.Set.Win.getType(r2.Row, i);
			switch (type) {
				case Cursor.FIELD_TYPE_NULL:
				case Cursor.FIELD_TYPE_INTEGER:
					long d1 = r1.Set.Win.getLong(r1.Row, i);
					long d2 = r2.Set.Win.getLong(r2.Row, i);
					return Long.compare(d1, d2);

				case Cursor.FIELD_TYPE_FLOAT:
					double f1 = r1.Set.Win.getDouble(r1.Row, i);
					double f2 = r2.Set.Win.getDouble(r2.Row, i);
					return Double.compare(f1, f2);

				case Cursor.FIELD_TYPE_STRING:
					String s1 = r1.Set.Win.getString(r1.Row, i);
					String s2 = r2.Set.Win.getString(r2.Row, i);
					// NULL sorts before any text.
					if (s1 == null || s2 == null) return Boolean.compare(s1 != null, s2 != null);
					return s1.compareTo(s2);

				default:
					MainUti.LogError(null, "PRecord.CompareFields(): Unknown column type %d", type);
					return 1;
			}

		}

		MainUti.LogError(null, "PRecord.CompareFields(): Unknown column name \"%s\"", fieldName);

		return 1;
	}
}

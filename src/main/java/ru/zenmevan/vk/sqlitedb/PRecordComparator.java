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

			switch (r1.Set.Curs.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
				case Cursor.FIELD_TYPE_INTEGER:
					long d1 = r1.Set.Curs.getLong(i);
					long d2 = r2.Set.Curs.getLong(i);
					return Long.compare(d1, d2);

				case Cursor.FIELD_TYPE_FLOAT:
					double f1 = r1.Set.Curs.getDouble(i);
					double f2 = r2.Set.Curs.getDouble(i);
					return Double.compare(f1, f2);

				case Cursor.FIELD_TYPE_STRING:
					String s1 = r1.Set.Curs.getString(i);
					String s2 = r2.Set.Curs.getString(i);
					return s1.compareTo(s2);

				default:
					MainUti.LogError(null, "PRecord.CompareFields(): Unknown column type %d", r1.Set.Curs.getType(i));
					return 1;
			}

		}

		MainUti.LogError(null, "PRecord.CompareFields(): Unknown column name \"%s\"", fieldName);

		return 1;
	}
}

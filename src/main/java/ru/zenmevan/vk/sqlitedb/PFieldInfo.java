/*
 * Maps a column's declared SQL type name to the byte type codes that PDBField uses. The name
 * constructor scans ColumnTypes case-insensitively, so "varchar" gives 10. A name that is not
 * listed is logged and leaves Type at 0, which matches no field code.
 */
package ru.zenmevan.vk.sqlitedb;

import ru.zenmevan.vk.mainuti.MainUti;

public class PFieldInfo {
	public byte Type;
	public String Name;
	public PFieldInfo(String name, byte type)
	{
		Name=name;
		Type=type;
	}
	public PFieldInfo(String name, String TypeName)
	{
		Name=name;
		for (PFieldInfo FI:ColumnTypes)
		if (TypeName.compareToIgnoreCase(FI.Name)==0)
		{
			Type=FI.Type;
			return;
		}

		MainUti.LogError(null, "Unknown field type in database table: %s", TypeName);
	}
	public static PFieldInfo[] ColumnTypes={
		new PFieldInfo("INT",(byte)3),
		new PFieldInfo("INTEGER",(byte)3),
		new PFieldInfo("INT64",(byte)4),
		new PFieldInfo("LONGINT",(byte)4),
		new PFieldInfo("FLOAT",(byte)6),
		new PFieldInfo("DOUBLE",(byte)7),
		new PFieldInfo("LONGTEXT",(byte)10),
		new PFieldInfo("TEXT",(byte)10),
		new PFieldInfo("VARCHAR",(byte)10),
		new PFieldInfo("BLOB",(byte)11)
	};
}

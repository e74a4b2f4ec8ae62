package ru.zenmevan.vk.sqlitedb;

import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;

/*******************************************************
 * RecordSet - класс результатов команды SQL SELECT.
 * Данные содержатся в стандартном Cursor-е и получаются из него
 * по мере необходимости: PRecord хранит ссылку на PRecordSet и номер
 * строки. Метод GetRecords() возвращает PSContainer<PRecord> сразу
 * со всеми записями PRecordSet.
 */
public class PRecordSet implements AutoCloseable
{
	/**
	 * Each instance holds the table's column list (FieldInfos) and, when a query was run, a cursor
	 * filled into its own window, from which rows are read by index.
	 */
	public DataBase DB;
	public String TableName;
	public final PSContainer<PFieldInfo> FieldInfos = new PSContainer<>();
	public SQLiteCursor Curs;
	public CursorWindow Win;

	/***************************************************
	 * Конструктор: считывает список полей таблицы
	 * @param pdb база данных
	 * @param table имя таблицы
	 */
	public PRecordSet(DataBase pdb, String table)
	{
		DB = pdb;
		TableName = table;

		String fmt = "PRAGMA table_info(%s)";

		try(SQLiteCursor curs = (SQLiteCursor) DB.RawQuery(MainUti.fsstr(fmt, table)))
		{
			CursorWindow win = new CursorWindow("table_info");
			curs.setWindow(win);
			// Окно заполняется до вызова getCount()
			curs.fillWindow(0, win);
			int row_count = curs.getCount();
			int fc_pos = curs.getColumnIndex("name");
			int ft_pos = curs.getColumnIndex("type");

			for(int i = 0; i < row_count; ++i)
			{
				curs.moveToPosition(i);
				FieldInfos.add(new PFieldInfo(curs.getString(fc_pos), curs.getString(ft_pos)));
			}
		}
		catch(SQLiteException e)
		{
			// On failure FieldInfos stays empty, so GetFieldType() returns -1 for every name.
			MainUti.LogError(e, "PRecordSet: Failed to get table \"%s\" info", TableName);
		}
	}

	public PRecord AddNewRecord()
	{
		return new PRecord(this, true);
	}

	/***************************************************
	 * Функция возвращает количество записей в кэше
	 * @return количество записей в кэше
	 */
	public int GetCount()
	{
		// Curs is null when no query was run (cond == null) or RawQuery failed; such a set counts
		// as empty.
		return Curs != null ? Curs.getCount() : 0;
	}

	/***************************************************
	 * Функция возвращает тип поля с именем fieldname,
	 * если такое поле в таблице существует
	 * @param fieldname имя поля
	 * @return тип поля, либо -1, если такое поле не существует
	 */
	public byte GetFieldType(String fieldname)
	{
		// Names match case-insensitively and the first match wins.
		for(PFieldInfo fi : FieldInfos)
		{
			if (fi.Name.compareToIgnoreCase(fieldname) == 0)
				return fi.Type;
		}

		return -1;
	}

	/***************************************************
	 * Функция возвращает запись с номером rownum, если
	 * таковая существует. Иначе возвращает null
	 * @param rownum номер записи - начинается с 0
	 * @return PRecord, либо null
	 */
	public PRecord GetRecord(int rownum)
	{
		// A row at or past GetCount() logs an error and yields null; a PRecord keeps this set and
		// the row number rather than the row data.
		if (rownum >= GetCount())
		{
			MainUti.LogError(null, "PRecordSet.GetRecord(): Invalid row number %d", rownum);
			return null;
		}

		return new PRecord(this, rownum);
	}

	public boolean IsEmpty()
	{
		return Curs == null || Curs.getCount() == 0;
	}

	@Override
	public void close()
	{
	}

	/***************************************************
	 * Функция возвращает массив всех записей PRecordSet-а
	 *
	 * @param pdb      база данных
	 * @param tabname  имя таблицы
	 * @param query    текст SQL-запроса
	 * @param setargs  аргументы запроса
	 * @return массив записей (PRecord), либо null при ошибке
	 */
	public synchronized static PSContainer<PRecord> GetRecords(DataBase pdb, String tabname, String query, Object... setargs)
	{
		// An empty result gives an empty container; any exception gives null instead.
		try(PRecordSet rs = new PRecordSet(pdb, tabname, query, setargs))
		{
			PSContainer<PRecord> result = new PSContainer<PRecord>(rs.GetCount());

			for(int i = 0; i < rs.GetCount(); ++i)
			{
				result.add(rs.GetRecord(i));
			}

			return result;
		}
		catch(Exception e)
		{
			MainUti.LogError(e, "Failed to get records from PRecordSet");
			return null;
		}
	}

	/***************************************************
	 * Конструктор с выполнением запроса
	 * @param pdb база данных
	 * @param tabname имя таблицы
	 * @param cond текст SQL-запроса (если null, запрос не выполняется)
	 * @param setargs аргументы запроса
	 */
	public PRecordSet(DataBase pdb, String tabname, String cond, Object... setargs)
	{
		// The table's field info is read first, even when cond is null.
		this(pdb, tabname);
		if (cond == null) return;

		synchronized(this)
		{
			try
			{
				// The traced text has the arguments substituted, so it is what was asked for, not
				// the bound statement.
				if (DataBase.TraceSQLRequests.get())
				{
					MainUti.XLog("Q: %s\n", MainUti.fsstr(cond, setargs));
				}

				// If RawQuery throws, Curs stays null and the set behaves as empty. The window is
				// filled from row 0 so every row can be read from Win by index.
				Curs = (SQLiteCursor) DB.RawQuery(cond, setargs);
				Win = new CursorWindow("Curs");
				Curs.setWindow(Win);
				Curs.fillWindow(0, Win);
			}
			catch(SQLiteException e)
			{
				MainUti.LogError(e, "PRecordSet.Fill(): Database access failed");
			}
		}
	}
}
// PRecordSet

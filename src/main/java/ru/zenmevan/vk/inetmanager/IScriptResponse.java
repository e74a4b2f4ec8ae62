/*
 * Turns the tab-separated text in manager.LastResponseString into typed rows: the first line lists
 * column names, the second gives one type code per column, and each later line becomes an IRecord
 * in Records. The constructor checks the header and parses every row at once. The getters find a
 * column by name and return its value only when the requested type code matches the column's.
 * Dates are parsed in UTC and stored as epoch milliseconds.
 */
package ru.zenmevan.vk.inetmanager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;

public class IScriptResponse {
	public class IRecord {
		public final Object[] Data;

		public IRecord(int n_fields, int n_line, String str) throws Exception {
			// The -1 limit keeps trailing empty values, so "a\t" splits into two strings instead
			// of one.
			String [] values = str.split("\t", -1);
			if (values.length != n_fields && values.length != n_fields - 1) {
				MainUti.__throw("Number of fields in line %d (%d) != number of columns (%d)", n_line, values.length, n_fields);
			}

			Data = new Object[n_fields];
			// Marker text built from hex bytes with the platform charset; a value that contains it
			// also raises a custom event.
			String InternalIdMark = new String(MainUti.HexStringToBytes("496E7465726e616c49643D"));

			for (int i = 0 ; i < n_fields ; ++i) {
				try {
					String value;

					if (values.length == n_fields - 1 && i == values.length)
						value = "";
					else
						value = values[i];

					int pos = value.indexOf(InternalIdMark);
					// The text after the marker is trimmed and cut at the first character that is
					// not a digit, x, X, + or -, so " 42;" yields "42", which GetValEx turns into
					// the event argument; any failure here is swallowed so the field is still
					// parsed normally.
					if (pos >= 0) {
						try {
							int tpos = pos+InternalIdMark.length();
							String tmIdStr = tpos != 0 ? value.substring(tpos) : value;
							tmIdStr = tmIdStr.trim();
							int len = tmIdStr.length();
							for (tpos=0;tpos<len;++tpos) {
								char c = tmIdStr.charAt(tpos);
								if (!(c == 'x' || c == 'X' || c == '-' || c == '+' || Character.isDigit(c)))
									break;
							}

							if (tpos < len) {
								tmIdStr = tmIdStr.substring(0, tpos);
							}

							EvHandler.Send_OnCustomEvent(9, (int) MainUti.GetValEx(tmIdStr), 0, true, false);
						}
						catch (Exception e) {
						}
					}

					boolean empty = value.isEmpty();
					// FieldTypes is read from the enclosing response, so records can only be built
					// after the type line is parsed.
					switch (FieldTypes[i]) {
						case 'S': Data[i] = value.replace((char) 127, '\n'); break;
						// The int 0 is promoted to long, so an empty value still boxes to Long,
						// which FieldGetInt casts to.
						case 'I': Data[i] = !empty ? Long.parseLong(value) : 0; break;
						case 'N': Data[i] = !empty ? Long.parseLong(value) : 0; break;
						case 'F': Data[i] = !empty ? Double.parseDouble(value) : 0.0; break;
						case 'L': Data[i] = !empty ? Double.parseDouble(value) : 0.0; break;
						// An empty or malformed date throws and is reported through the catch
						// below as an error for this line.
						case 'D': { Date d = DFormat.parse(value); if (d != null) Data[i] = d.getTime(); } break;
						case 'T': { Date d = DTFormat.parse(value); if (d != null) Data[i] = d.getTime(); } break;
					}
				}
				catch (Exception e) {
					MainUti.__throw("Error parsing line %d: %s", n_line, e.getMessage());
				}
			}
		}

	}

	public PSContainer<IRecord> Records;
	public String [] FieldNames;
	public byte [] FieldTypes;

	/**
	 * Any parse error nulls FieldTypes, so IsValid() returns false, and the error goes to
	 * manager.Error rather than to the caller.
	 */
	public IScriptResponse(INetManager manager) {
		try {
			int i, line_beg, pos, from;

			line_beg = 0;
			// The name line must end with a newline, while the type line may end the response.
			pos = manager.LastResponseString.indexOf('\n', line_beg);
			if (pos == -1)
				MainUti.__throw("No '\\n' in line 1");
			FieldNames = manager.LastResponseString.substring(line_beg, pos).split("\t");
			line_beg = pos+1;
			pos = manager.LastResponseString.indexOf('\n', line_beg);
			if (pos == -1)
				pos = manager.LastResponseString.length();
			String [] types = manager.LastResponseString.substring(line_beg, pos).split("\t");
			line_beg = pos+1;

			if (FieldNames.length != types.length)
				MainUti.__throw("FieldNames.length != types.length");

			FieldTypes = new byte[types.length];
			for (i=0;i<types.length;++i) {
				String s = types[i];
				byte b = (byte) s.charAt(0);
				switch (b) {
					case 'F':
					case 'I':
					case 'L':
					case 'N':
					case 'S': if (s.length() != 1) MainUti.__throw("Invalid type: \"%s\"", s); break;
					// "DT" is stored as 'T' and "D" as 'D'; any other spelling that starts with D
					// is rejected.
					case 'D': if (s.equals("DT")) b = 'T'; if (s.length() != (b == 'T' ? 2 : 1)) MainUti.__throw("Invalid type: \"%s\"", s); break;
					default:
						MainUti.__throw("Invalid type '%s' in type info line", s);
				}

				FieldTypes[i] = b;
			}

			Records = new PSContainer<>();

			// Each record's end is found by skipping one tab for every column but the last, then
			// the next newline; with 3 columns, "a\tb\tc\n" ends at the newline after c.
			for (int n_line = 2 ;line_beg < manager.LastResponseString.length() ; ++n_line) {
				from = line_beg;
				for (i=0 ; i < FieldNames.length ; ++i) {
					pos = manager.LastResponseString.indexOf(i != FieldNames.length-1 ? '\t' : '\n', from);
					// Without a further separator the record runs to the end of the text, and
					// line_beg then passes the end, which stops the loop.
					if (pos == -1) {
						pos = manager.LastResponseString.length();
						break;
					}

					from = pos + 1;
				}

				Records.add(new IRecord(FieldTypes.length, n_line, manager.LastResponseString.substring(line_beg, pos)));
				line_beg = pos + 1;
			}
		}
		catch (Exception e) {
			/* Ошибка при обработке ответа. */
			FieldTypes = null;
			manager.Error(e, "Error parsing script response");
		}
	}

 @SuppressWarnings("SameParameterValue")
 public final Object GetField(int row, String name, char type) throws Exception {
		if (!Records.IsValidIndex(row))
			MainUti.__throw("Invalid row %d, max = %d", row, GetCount());

		int col = MainUti.FindString(FieldNames, name);

		if (col == -1)
			MainUti.__throw("Field \"%s\" not found", name);

		byte field_type = FieldTypes[col];

		if (field_type != (byte) type)
			MainUti.__throw("Type mismatch for field \"%s\": Field has type '%c', tried to get as '%c'", name, field_type, type);

		return Records.get(row).Data[col];
	}

	public int GetCount() { return Records.size(); }

 public boolean FieldExists(String name) {
		return MainUti.FindString(FieldNames, name) != -1;
	}

 public int FieldGetInt(int row, String name) throws Exception {
		return ((Long) GetField(row, name, 'I')).intValue();
	}

 public double FieldGetFloat(int row, String name) throws Exception {
		return (Double) GetField(row, name, 'F');
	}

 public String FieldGetString(int row, String name) throws Exception {
		return (String) GetField(row, name, 'S');
	}

 public long FieldGetDate(int row, String name) throws Exception {
		int col = MainUti.FindString(FieldNames, name);
		// Asks for T only when the named column is a date-time and otherwise for D, so an unknown
		// name still fails inside GetField.
		char type = col != -1 && FieldTypes[col] == 'T' ? 'T' : 'D';
		return (Long) GetField(row, name, type);
	}

	public static final DateFormat DFormat;
	public static final DateFormat DTFormat;

	static {
		DFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		DTFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		DFormat.setTimeZone(MainUti.UTCTimeZone);
		DTFormat.setTimeZone(MainUti.UTCTimeZone);
	}

 public boolean IsValid() {
		return FieldTypes != null;
	}
}

/*
 * Holds typed column values for a record, one object per column, and copies them into
 * ContentValues for an insert or update. The base class answers every getter with 0 or null and
 * ignores every setter and put, so each subclass overrides only the pair for its own type. Type
 * codes are 3 int, 4 long, 6 float, 7 double, 10 text and 11 blob, the same codes PFieldInfo maps
 * from SQL type names. PFieldsContainer looks fields up by name and type and creates them on
 * demand.
 */
package ru.zenmevan.vk.sqlitedb;

import android.content.ContentValues;

import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;

public class PDBField {
    public String Name;
    public byte Type;

    public PDBField(String name, byte type) {
        Name = name;
        Type = type;
    }


    @Override
    public String toString() {
        return Name;
    }

    /**
     * Example: SetInt(5) on a PLongField changes nothing, and GetLong still returns the old value.
     */
    public byte[] GetRawData() {
        return null;
    }

    public void SetRawData(byte[] rd) {
    }

    public int GetInt() {
        return 0;
    }

    public void SetInt(int i) {
    }

    public long GetLong() {
        return 0;
    }

    public void SetLong(long l) {
    }

    public float GetFloat() {
        return 0;
    }

    public void SetFloat(float f) {
    }

    public double GetDouble() {
        return 0;
    }

    public void SetDouble(double d) {
    }

    public String GetString() {
        return null;
    }

    public void SetString(String s) {
    }

    @SuppressWarnings("unused")
    public void put(ContentValues CV) {
    }

    public static class PFieldsContainer extends PSContainer<PDBField> {
        // type == -1 matches any field type
        public PDBField FindField(String fn, byte type, boolean CreateIfNotExists) {
            // A field matches only when both its type and its name agree, so one name can exist
            // here under two types. Example: setting "x" as an int and then as a long leaves two
            // fields; when both are put into one ContentValues, the later put overwrites the
            // earlier one.
            for (PDBField field : this) {
                if ((field.Type == type) || (type == (byte) -1)) {
                    if (field.Name.equals(fn)) return field;
                }
            }

            if (!CreateIfNotExists) return null;

            PDBField newField = null;

            // With type -1 or any other unlisted code, no field is created: a toast is shown and
            // null is returned. Callers that chain a setter onto the result must therefore pass a
            // listed code.
            switch (type) {
                case 10: // TEXT
                    newField = new PStringField(fn);
                    break;
                case 3: // INTEGER
                    newField = new PIntField(fn);
                    break;
                case 4: // LONG
                    newField = new PLongField(fn);
                    break;
                case 6: // FLOAT
                    newField = new PFloatField(fn);
                    break;
                case 7: // DOUBLE
                    newField = new PDoubleField(fn);
                    break;
                case 11: // BLOB
                    newField = new PRawDataField(fn);
                    break;
                default:
                    MainUti.ErrorToast(true, "Unknown SQLite field type: %d for name \"%s\"", type, fn);
                    break;
            }

            if (newField != null) add(newField);

            return newField;
        }
    }

    public static class PIntField extends PDBField {
        public Integer Data;

        public PIntField(String name) {
            super(name, (byte) 3);
            // Numeric fields start at zero, so an unset one binds as 0 rather than NULL.
            Data = 0;
        }

        @Override
        public int GetInt() {
            return Data;
        }

        @Override
        public void SetInt(int i) {
            Data = i;
        }

        @Override
        public void put(ContentValues CV) {
            CV.put(Name, Data);
        }
    }

    public static class PLongField extends PDBField {
        public Long Data;

        public PLongField(String name) {
            super(name, (byte) 4);
            Data = (long) 0;
        }

        @Override
        public long GetLong() {
            return Data;
        }

        @Override
        public void SetLong(long l) {
            Data = l;
        }

        @Override
        public void put(ContentValues CV) {
            CV.put(Name, Data);
        }
    }

    public static class PFloatField extends PDBField {
        public Float Data;

        public PFloatField(String name) {
            super(name, (byte) 6);
            Data = (float) 0;
        }

        @Override
        public float GetFloat() {
            return Data;
        }

        @Override
        public void SetFloat(float l) {
            Data = l;
        }

        @Override
        public void put(ContentValues CV) {
            CV.put(Name, Data);
        }
    }

    public static class PDoubleField extends PDBField {
        public Double Data;

        public PDoubleField(String name) {
            super(name, (byte) 7);
            Data = 0.0;
        }

        @Override
        public double GetDouble() {
            return Data;
        }

        @Override
        public void SetDouble(double l) {
            Data = l;
        }

        @Override
        public void put(ContentValues CV) {
            CV.put(Name, Data);
        }
    }

    public static class PStringField extends PDBField {
        public String Data;

        public PStringField(String name) {
            // Data stays null until SetString is called, and put passes that null on as a NULL
            // column value; the blob field behaves the same.
            super(name, (byte) 10);
        }

        @Override
        public String GetString() {
            return Data;
        }

        @Override
        public void SetString(String s) {
            Data = s;
        }

        @Override
        public void put(ContentValues CV) {
            CV.put(Name, Data);
        }
    }

    public static class PRawDataField extends PDBField {
        public byte[] Data;

        public PRawDataField(String name) {
            super(name, (byte) 11);
        }

        @Override
        public byte[] GetRawData() {
            return Data;
        }

        @Override
        public void SetRawData(byte[] RD) {
            // Keeps the caller's array itself, not a copy, so later writes to that array change
            // what put sends.
            Data = RD;
        }

        @Override
        public void put(ContentValues CV) {
            CV.put(Name, Data);
        }
    }
}

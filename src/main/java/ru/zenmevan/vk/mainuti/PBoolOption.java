/*
 * Boolean setting held in an AtomicBoolean, read from and written to an INI stream or
 * SharedPreferences under Name, falling back to the default given at construction.
 */
package ru.zenmevan.vk.mainuti;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * класс для хранения/записи в файл настроечной опции (логический)
 */
public class PBoolOption extends POption {
    public AtomicBoolean Value = new AtomicBoolean(false);
    public Boolean DefaultValue;

    /**
     * @param name название опции
     * @param value значение по-умолчанию
     */
    public PBoolOption(String name, boolean value) {
        // Value and DefaultValue are set before Read runs, so the Read overrides have the default
        // to fall back on.
        super(name);
        Value.set(value);
        DefaultValue = value;
        Read();
    }

    public static PBoolOption _PBoolOptionFalse(String name) {
        return new PBoolOption(name, false);
    }

    public static PBoolOption _PBoolOptionTrue(String name) {
        return new PBoolOption(name, true);
    }

    @Override
    public String GetValueString() {
        return get() ? "true" : "false";
    }

    @Override
    public void Read(INIStream stream) {
        // With a null Name nothing is read or written, and Value keeps its current value.
        if (Name != null) set(stream.In(Name, DefaultValue));
    }

    @Override
    public void Read(SharedPreferences prefs) {
        if (Name != null) set(prefs.getBoolean(Name, DefaultValue));
    }

    @Override
    public void Write(INIStream stream) {
        // The INI form is 1 or 0, while GetValueString gives "true" or "false".
        if (Name != null) stream.Out(Name, get() ? 1 : 0);
    }

    @Override
    public void Write(SharedPreferences.Editor edit) {
        if (Name != null) edit.putBoolean(Name, get());
    }

    public boolean get() {
        return Value.get();
    }

    public void set(boolean newValue) {
        if (Value.get() != newValue) {
            Value.set(newValue);
        }
    }
}

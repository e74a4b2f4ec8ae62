/*
 * Double-valued setting built on the string option with an AtomicDouble; the superclass gets the
 * default already formatted through Template, and CreateIE supplies a DIDoubleValue editor.
 */
package ru.zenmevan.vk.mainuti;

import android.content.SharedPreferences;

/**
 * класс для хранения/записи в файл настроечной опции (вещественный)
 */
public class PDoubleOption extends PStringOption {
    public AtomicDouble Value;
    public String Template;
    public double DefaultValue;

    /**
     * @param name         название опции
     * @param strResId     идентификатор ресурса для локализации текста
     * @param defaultValue значение по-умолчанию
     * @param descrResId   идентификатор строкового ресурса с описанием опции
     */
    public PDoubleOption(String name, int strResId, double defaultValue, int descrResId, int InputFlags, String template) {
        super(name, strResId, MainUti.PrintDouble(template, defaultValue),
                descrResId, InputFlags);
        Value = new AtomicDouble();
        Template = template;
        Value.set(defaultValue);
        DefaultValue = defaultValue;
        Read();
    }

    @Override
    public DIStringInput CreateIE() {
        return new DIDoubleValue(this, ResId, Flags);
    }

    @Override
    public String GetValueString() {
        return MainUti.fsstr("%g", get_double());
    }

    @Override
    public void Read(INIStream stream) {
        // The Value null check covers calls made before this constructor assigns Value.
        if ((Name != null) && (Value != null)) Value.set(stream.In(Name, DefaultValue));
    }

    @Override
    public void Read(SharedPreferences prefs) {
        // SharedPreferences has no double type, so the value is kept as its raw long bits, which
        // restore it exactly.
        if ((Name != null) && (Value != null))
            Value.set(Double.longBitsToDouble(prefs.getLong(Name, Double.doubleToLongBits(DefaultValue))));
    }

    @Override
    public void Write(INIStream stream) {
        // String.valueOf keeps enough digits to read back the same double, while GetValueString
        // uses %g and may show fewer.
        if (Name != null) stream.GetItem(Name).Value = String.valueOf(get_double());
    }

    @Override
    public void Write(SharedPreferences.Editor edit) {
        if (Name != null) edit.putLong(Name, Double.doubleToLongBits(get_double()));
    }

    public double get_double() {
        return Value.get();
    }
}

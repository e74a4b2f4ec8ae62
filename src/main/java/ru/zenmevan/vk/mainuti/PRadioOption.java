/*
 * Named integer option kept in an AtomicInteger, set first to its default and then read from the
 * preferences or INI stream, with DefaultValue used for a missing key. When Name is null, every
 * read and write is a no-op, so the value stays in memory only.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.fsstr;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public class PRadioOption extends POption
{

	public int DefaultValue;
	public AtomicInteger Value;

	public PRadioOption(String n, int defaultvalue)
	{
		super(n);
		Value = new AtomicInteger();
		Value.set(defaultvalue);
		DefaultValue = defaultvalue;
		Read();
	}
	
	@Override
	public void Read(SharedPreferences prefs)
	{
		if (Name != null)
		{
			Value.set(prefs.getInt(Name, DefaultValue));
		}
	}
	
	@Override
	public void Read(INIStream stream)
	{
		if (Name != null)
		{
			Value.set(stream.In(Name, DefaultValue));
		}
	}
	
	@Override
	public void Write(SharedPreferences.Editor editor)
	{
		if (Name != null)
		{ editor.putInt(Name, Value.get()); }
	}
	
	@Override
	public void Write(INIStream stream)
	{
		if (Name != null)
		{ stream.Out(Name, Value.get()); }
	}
	
	@Override
	public String GetValueString()
	{	return fsstr("%d", get()); }
	
	public int get()
	{	return Value.get(); }
	
	/**
	 * Writes only when the value changes.
	 */
	public void set(int value)
	{
		if (Value.get() != value)
		{ Value.set(value); }
	}

}

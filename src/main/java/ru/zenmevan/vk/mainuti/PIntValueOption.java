/*
 * Integer option stored under Name in SharedPreferences or an INIStream, passing the default to
 * the string base as decimal text. The value lives in an AtomicInteger that the constructor sets
 * to the default and then overwrites through Read(), so a missing key keeps the default. The
 * optional trailing arguments set MinValue and MaxValue, which otherwise span the full int range.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.fsstr;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public class PIntValueOption extends PStringOption
{
	public int MinValue, MaxValue;
	public int DefaultValue;
	public AtomicInteger Value;
	
	@Override
	public DIIntValue CreateIE()
	{	return new DIIntValue(this, ResId, Flags); }

	/**
	 * Short form with no resource id, flags, message or bounds.
	 */
	public PIntValueOption(String n, int de)
	{	this(n, 0, de, 0, 0); }
	
	public PIntValueOption(String n, int rsid, int de, int flags, int msg, int... ib)
	{
		super(n, rsid, Integer.toString(de), msg, flags);
		MinValue = Integer.MIN_VALUE;
		MaxValue = Integer.MAX_VALUE;
		Value = new AtomicInteger();
		Value.set(DefaultValue = de);
		// For example, trailing arguments 0, 100 give MinValue 0 and MaxValue 100; a single value
		// sets only MinValue.
		if (ib.length > 0)
		{
			MinValue = ib[0];
			if (ib.length > 1)
			{ MaxValue = ib[1]; }
		}
		Read();
	}
	
	@Override
	public void Read(SharedPreferences prs)
	{
		// Skips while Value is null, since Value is only assigned in this class's constructor; an
		// unnamed option never reads.
		if (Name != null && Value != null)
		{
			Value.set(prs.getInt(Name, DefaultValue));
		}
	}
	
	@Override
	public void Read(INIStream stream)
	{
		if (Name != null && Value != null)
		{
			Value.set(stream.In(Name, DefaultValue));
		}
	}
	
	@Override
	public void Write(SharedPreferences.Editor editor)
	{
		if (Name != null)
		{ editor.putInt(Name, get_int()); }
	}
	
	@Override
	public void Write(INIStream stream)
	{
		if (Name != null)
		{ stream.Out(Name, get_int()); }
	}
	
	@Override
	public String GetValueString()
	{	return fsstr("%d", get_int()); }
	
	public int get_int()
	{	return Value.get(); }
	
	/**
	 * Writes only when the value changes, and applies no bounds check.
	 */
	public void set(int value)
	{
		if (Value.get() != value)
		{ Value.set(value); }
	}
	
}

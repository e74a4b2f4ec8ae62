/*
 * Abstract named setting that reads and writes its value through the preferences and INI stream
 * held by AppSettings.OptionsINIEntries. A named option adds itself to that container's list on
 * construction, while an unnamed one stays out of it. Save writes to every store that is present;
 * Read prefers the preferences and falls back to the stream.
 */
package ru.zenmevan.vk.mainuti;

import static ru.zenmevan.vk.mainuti.MainUti.fsstr;

import android.content.SharedPreferences;

public abstract class POption
{
	public String Name;
	public int DescrResId;
	
	public abstract void Read(SharedPreferences prefs);
	public abstract void Write(SharedPreferences.Editor editor);

	public abstract void Read(INIStream stream);
	public abstract void Write(INIStream stream);
	
	public abstract String GetValueString();
	
	public void Save()
	{
		SharedPreferences.Editor editor = null;
		SharedPreferences prefs = AppSettings.OptionsINIEntries.Prefs;
		if (prefs != null)
		{ editor = prefs.edit(); }
		if (editor != null)
		{
			Write(editor);
			// apply() stores the change asynchronously rather than blocking the caller.
			editor.apply();
		}
		INIStream stream = AppSettings.OptionsINIEntries.IStream;
		if (stream != null)
		{ Write(stream); }
	}
	
	public void Read()
	{
		SharedPreferences prefs = AppSettings.OptionsINIEntries.Prefs;
		if (prefs != null)
		{ Read(prefs); }
		else
		{
			// The stream is consulted only when no preferences are set.
			INIStream stream = AppSettings.OptionsINIEntries.IStream;
			if (stream != null)
			{ Read(stream); }
		}
	}
	
	public POption(String name, int rsid)
	{
		DescrResId = rsid;
		if ((Name = name) != null)
		{
			AppSettings.OptionsINIEntries.ThisList.add(this);
		}
	}

	public POption(String name)
	{
		if ((Name = name) != null)
		{ AppSettings.OptionsINIEntries.ThisList.add(this); }
	}
	
	@Override
	public String toString()
	{
		// Returns "Name=value", or just the value when the option has no name.
		return Name == null ? GetValueString() : fsstr("%s=%s", Name, GetValueString());
	}
}

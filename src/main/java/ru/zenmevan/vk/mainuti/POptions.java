/*
 * Option container holding the preferences and INI stream that POption uses, and selecting the
 * stream's Options section.
 */
package ru.zenmevan.vk.mainuti;

import android.content.SharedPreferences;

public class POptions extends PSyncedContainer<POption>
{
	public SharedPreferences Prefs = null;
	public INIStream IStream;
	
	public POptions(final INIStream istream, SharedPreferences prefs)
	{
		super(new POption[0]);
		Prefs = prefs;
		IStream = istream;
		istream.OutSection("Options");
	}
}

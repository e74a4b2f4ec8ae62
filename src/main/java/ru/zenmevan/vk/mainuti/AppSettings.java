/*
 * Keeps application options as statics registered in OptionsINIEntries, which writes to an .opt
 * file under MainUti.LogFilesRoot. The static block creates the options, and the constructor picks
 * and applies the language. Save writes every option to that file and, when present, to
 * SharedPreferences. SaveTimer calls Save once, two seconds after it is started.
 */
package ru.zenmevan.vk.mainuti;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Locale;

public class AppSettings {

	public static POptions OptionsINIEntries;
	public static INIStream OptionsStream = new INIStream(MainUti.fsstr("%s/%s.opt", new Object[]{MainUti.LogFilesRoot, MainUti.ShortAppName}),0);
	public static PBoolOption FirstRun, SimulateFirstRun;
	public static PStringOption AppLanguage;
	public final static String[] SupportedLanguages = {"en", "ru"};

	public AppSettings()
	{
		if (SimulateFirstRun.get())
			FirstRun.set(true);

		String lang;
		// On a real or simulated first run the device language is used instead of the stored one;
		// anything outside SupportedLanguages, such as "de", falls back to "en".
		if (FirstRun.get())
			lang = Locale.getDefault().getLanguage();
		else
			lang = AppLanguage.get();

		if (!Arrays.asList(SupportedLanguages).contains(lang))
			lang = "en";

		SetLanguage(lang);
	}

	public static final PTimer SaveTimer = new PTimer(2000,false, (id)-> {
		if (id == AppSettings.SaveTimer.Id) {
			Save();
		}
	});
	static {
		SaveTimer.IsOneShot = true;
	}

	public static void Save()
	{
		// Killing the timer first stops a pending delayed save from writing again.
		SaveTimer.Kill();

		SharedPreferences.Editor prefs = OptionsINIEntries.Prefs != null ? OptionsINIEntries.Prefs.edit() : null;

		if (OptionsINIEntries.IStream != null)
			OptionsINIEntries.IStream.OutSection("Options");

		synchronized (OptionsINIEntries.ThisList) {
			for (POption option : OptionsINIEntries) {
				if (prefs != null)
					option.Write(prefs);
				if (OptionsINIEntries.IStream != null)
					option.Write(OptionsINIEntries.IStream);
			}
		}

		if (prefs != null)
			prefs.apply();
		if (OptionsINIEntries.IStream != null)
			OptionsINIEntries.IStream.close();
	}

	public void SetLanguage(String str)
	{
		AppLanguage.set(str);
		MainUti.IsRussian = (str.compareToIgnoreCase("ru") == 0);
		AppLanguage.Save();
		/* 0x100: Russian time formatting */
		PTime.ToStringFlags &= ~0x100;
		if (MainUti.IsRussian)
			PTime.ToStringFlags |= 0x100;
	}

	static {
		OptionsINIEntries = new POptions(OptionsStream, null);

		PBoolOption._PBoolOptionFalse("DemoMode");

		FirstRun = PBoolOption._PBoolOptionTrue("FirstRun");

		SimulateFirstRun = PBoolOption._PBoolOptionFalse("SimulateFirstRun");

		AppLanguage = new PStringOption("AppLanguage", 0, "en", 0, 0);
	}
}

/*
 * Lets the user pick a date and time and returns it as epoch milliseconds. onViewCreated builds
 * the picker, so it must run before CmOk or onPause touch Picker. On OK, the picker's fields go
 * into a calendar from MainUti.CalendarStoreUTC, and the result is stored under "TimeMs" in this
 * fragment's arguments before the base OK handling runs. On pause, the current picker values are
 * written back as arguments under the picker's own argument names.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.View;

import java.util.Calendar;

import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PDatePicker;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;

public class FrgDate extends ACFragment {
	public PDatePicker Picker;

	public FrgDate() {
		super(R.layout.frg_date, 8, new ResponseEntry[0]);
	}

	@Override public void CmOk ()
	{
		Calendar EvAdd = MainUti.CalendarStoreUTC.GetObject();
		EvAdd.set(Calendar.HOUR_OF_DAY, Picker.Hour);
		EvAdd.set(Calendar.MINUTE, Picker.Minute);
		// Seconds and milliseconds are cleared so the result is a whole minute and the same pick
		// always gives the same TimeMs.
		EvAdd.set(Calendar.SECOND, 0);
		EvAdd.set(Calendar.MILLISECOND, 0);
		EvAdd.set(Calendar.YEAR, Picker.Year);
		// Calendar.MONTH counts from 0 while the picker month is shifted down by one, so a picker
		// month of 3 becomes Calendar value 2 (March).
		EvAdd.set(Calendar.MONTH, Picker.Month - 1);
		EvAdd.set(Calendar.DAY_OF_MONTH, Picker.Day);
		long TimeMs = EvAdd.getTimeInMillis();
		Bundle Data = GetArguments();
		// The value is written into the existing arguments bundle before super.CmOk, so whatever
		// the base OK step does with the arguments already sees it.
		Data.putLong("TimeMs", TimeMs);

		super.CmOk();
	}

	@Override public void onPause ()
	{
		super.onPause();
		// Values are read back from the controls first, so the arguments saved below match the
		// screen rather than older field values.
		Picker.GetAndUpdateValues();
		Picker.Frg.SetArgument(Picker.YearArgName, Picker.Year);
		Picker.Frg.SetArgument(Picker.MonthArgName, Picker.Month);
		Picker.Frg.SetArgument(Picker.DayArgName, Picker.Day);
		Picker.Frg.SetArgument(Picker.HourArgName, Picker.Hour);
		Picker.Frg.SetArgument(Picker.MinuteArgName, Picker.Minute);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		SetMainTitle(R.string.MSG_PICK_DATE);
		SetMainSubtitle(null);
		ToolbarApplication.RootActivity.ShowOptionsMenu(false);
		Picker = new PDatePicker(this, "", R.id.s_picker_year, R.id.s_picker_month, R.id.s_picker_day, -1, MainActivityINetSyncCallback.DATE_LIMITER);
	}

	@Override public void EvCommand (int CmdId)
	{
		DlgInterfaceDefaults.EvCommand(this, CmdId);
	}
}

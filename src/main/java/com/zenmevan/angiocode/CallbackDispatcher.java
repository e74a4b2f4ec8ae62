/*
 * Adapts several unrelated owners to shared callback interfaces. Each constructor stores its
 * argument in target and a fixed tag in classId, and each callback method switches on classId to
 * cast target back and forward the event. Timer ticks go to a BLE device list or a hint window,
 * fragment results go to a bug report or the main activity, and clicks go to a date picker or the
 * revisions fragment. The iterator callback deletes a test result for a UserProfile, and popup
 * dismissal does nothing.
 */
package com.zenmevan.angiocode;

import android.app.TimePickerDialog;

import androidx.appcompat.widget.PopupMenu;

import ru.zenmevan.vk.devices.ble.BTDeviceList;
import ru.zenmevan.vk.inetmanager.BugRepThread;
import ru.zenmevan.vk.inetmanager.FrgBugRep;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.PDatePicker;
import ru.zenmevan.vk.mainuti.PDatePickerTimeSet;
import ru.zenmevan.vk.mainuti.PSyncedContainer;
import ru.zenmevan.vk.mainuti.PTimer;
import ru.zenmevan.vk.ptoolbaractivity.FrgRevisions;
import ru.zenmevan.vk.ptoolbaractivity.HintWindowDriver;
import ru.zenmevan.vk.sqlitedb.DataBase;

public final class CallbackDispatcher
	implements
		PSyncedContainer.IteratorCallback,
		PopupMenu.OnDismissListener,
		FragmentResult,
		PTimer.TimerCallback,
		GUI.SimpleOnClickListener
	{
	
	/**
	 * Every callback casts this back to the type that classId names, so a mismatched pair fails
	 * with ClassCastException.
	 */
	public final Object target;
	/**
	 * Tag from 0 to 8, one per constructor, read by the switch statements below.
	 */
	public final int classId;
	
	public CallbackDispatcher (UserProfile up)
		{
		classId = 0;
		target = up;
		}
	
	public CallbackDispatcher (FrgDeviceUsers1.AdpUserList list)
		{
		classId = 1;
		target = list;
		}

	public CallbackDispatcher (FrgUsers.AdpUserList list)
		{
		classId = 2;
		target = list;
		}

	public CallbackDispatcher (FrgBugRep rep)
		{
		classId = 3;
		target = rep;
		}
	
	public CallbackDispatcher (MainActivity activity)
		{
		classId = 4;
		target = activity;
		}
	
	public CallbackDispatcher (BTDeviceList list)
		{
		classId = 5;
		target = list;
		}
	
	public CallbackDispatcher (PDatePicker picker)
		{
		classId = 6;
		target = picker;
		}
	
	public CallbackDispatcher (FrgRevisions frgRevisions)
		{
		classId = 7;
		target = frgRevisions;
		}
	
	public CallbackDispatcher (HintWindowDriver driver)
		{
		classId = 8;
		target = driver;
		}
	
	@Override
	public void Callback (Object send, int callbackResult)
		{
		// Ignores classId and callbackResult, so target must be a UserProfile, as DeleteResult
		// provides.
		UserProfile up = (UserProfile)target;
		TestResult result = (TestResult)send;
		
		// Checked results are removed; registered users also get them listed in RecycledResults
		if (result.CheckedInList)
			{
			if (up.IsRegistered ())
				{
				DataBase dbase = AngioCodeApplication.DBase;
				// The count check keeps a single RecycledResults row per login and creation date,
				// even when the same result is deleted twice.
				if (dbase.GetQueryResult (
					"select Count(*) from RecycledResults where Login='%s' and CreationDate=%d",
					up.Login, result.CreationDate) == 0)
					dbase.Exec ("insert into RecycledResults (Login,CreationDate) values('%s',%d)",
						up.Login.get (), result.CreationDate);
				}
			AngioCodeApplication.DBase.Exec ("delete from Results where CreationDate=%d", result.CreationDate);
			}
		}
	
	@Override
	public void Callback (int id)
		{
		switch (classId)
			{
			case 5:
				{
				BTDeviceList list = (BTDeviceList)target;
				PTimer timer = list.Timer;
				// Only a tick from the list's own timer stops the scan; the first argument is 2
				// while a scan box exists and 1 otherwise.
				if (id == timer.Id)
					{
					timer.Kill ();
					list.StopScan (list.ScanBox != null ? 2 : 1, null);
					}
				break;
				}
				
			// Every classId except 5 is handled as a HintWindowDriver.
			default:
				{
				HintWindowDriver driver = (HintWindowDriver)target;
				if (id == driver.Timer.Id)
					driver.Dismiss ();
				break;
				}
			}
		}
	
	@Override
	public void onDismiss (PopupMenu menu)
		{
		}
	
	@Override
	public void OnResult (int returnCode)
		{
		switch (classId)
			{
			case 3:
				// Return code 1 starts a bug report thread with the fragment's Message argument,
				// or an empty string if it is absent; other codes do nothing.
				if (returnCode == 1)
					new BugRepThread (((FrgBugRep)target).GetArguments ().getString ("Message", ""), false).start ();
				break;
				
			default:
				if (returnCode == 1)
					((MainActivity)target).PostDoRunTest ();
				break;
			}
		}
	
	@Override
	public void OnClick ()
		{
		switch (classId)
			{
			case 6:
				{
				PDatePicker picker = (PDatePicker)target;
				// Opens a 24-hour time picker preset to the picker's hour and minute, and
				// PDatePickerTimeSet receives the chosen time.
				new TimePickerDialog (picker.Frg.getActivity (), new PDatePickerTimeSet (picker),
					picker.Hour, picker.Minute, true).show ();
				break;
				}
				
			default:
				((FrgRevisions)target).CmOk ();
				break;
			}
		}
	}

/*
 * Edits an existing user profile or creates a new one. onCreate picks the profile (by id, from the
 * memory card, a pending imported entry with Id -1, or a fresh one), snapshots its login,
 * password, birthday and gender, and binds dialog items to its fields and to local height and
 * weight holders. OnOptionsChange converts those holders between metric and feet/inches and pounds
 * and shows or hides the sync and login groups. CmOk validates through GetData, converts and
 * range-checks height and weight, then saves, sorts and copies the profile to the card user. The
 * birthday lives only in BirthdayMillis and is set by the date picker callback or
 * LeftButtonClicked.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenmevan.vk.mainuti.AtomicDouble;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DIDoubleValue;
import ru.zenmevan.vk.mainuti.DIIntValue;
import ru.zenmevan.vk.mainuti.DIRadioButtons;
import ru.zenmevan.vk.mainuti.DIStringInput;
import ru.zenmevan.vk.mainuti.DlgItemDescr;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgEditUser extends ACFragment //$$Ulitka
{
	public FrgEditUser()
	{
		super(R.layout.frg_edit_user, 1);
	}

	/**
	 * Shared with the date picker callback so both show the birthday the same way; the Russian
	 * flag only adds one more formatting bit.
	 */
	public static String GetBirthdayString(long ms)
	{
		int flags = 0x8403;
		if (MainUti.IsRussian) flags |= 256;
		return MainUti.TimeToString(ms, flags);
	}

	public UserProfile UP;
	/**
	 * True when the profile came from a connected memory card user; such users get no sync or
	 * login groups and are never written to the database.
	 */
	public boolean IsDeviceUser;
	public boolean IsNewUser;
	/**
	 * True when onCreate took an Id -1 entry out of the user list; its stored height and weight
	 * are shown instead of blank fields.
	 */
	public boolean IsImportedUser;
	public DIStringInput last_name, first_name, middle_name;
	public long OldBirthdayMillis;
	/**
	 * Working birthday, committed to UP.Birthday only in CmOk; 0 means not set and GetData rejects
	 * it.
	 */
	public long BirthdayMillis;
	public int OldGender;
	public String OldLogin, OldPassword;


	@Override
	public void onViewCreated(View View, Bundle SavedInstanceState)
	{
		super.onViewCreated(View, SavedInstanceState);

		// Kind 0 opens the birthday date picker; kind 1 re-applies the login group visibility when
		// the sync checkbox changes.
		SetOnClick(R.id.edBirthDate, new FrgEditUserClick(this, 0));
		SetOnClick(R.id.IDC_SYNC_ENABLED, new FrgEditUserClick(this, 1));

		// Runs here rather than in onCreate because it needs the views to exist, and it relies on
		// the di_* items created in onCreate.
		OnOptionsChange();
		SetChildText(R.id.edBirthDate, GetBirthdayString(BirthdayMillis));
		SetMainTitle(IsNewUser ? R.string.tvEditUserTitle_newUser : R.string.tvEditUserTitle);
		SetMainSubtitle(MainUti.Rstring(IsImportedUser ? R.string.MSG_IMPORT2 : 0));

		MainActivity.ActMain.SetToolbarButton(R.id.BTN_TB_LEFT, MainActivity.AutofillUserData.get(), 0, R.string.MSG_AUTO, -1);
	}

	@Override
	public void LeftButtonClicked() //$$LeftButtonClicked
	{
		// Fills the form with random data: a unique last name from elapsed time, gender 0 or 1, a
		// birthday 18 to 99 years back at UTC midnight, height 140 to 199 and weight 40 to 119.
		SetChildText(R.id.IDC_LAST_NAME, MainUti.fsstr("L_%d", SystemClock.elapsedRealtime()));
		Random rnd = new Random();
		SetRadio(R.id.rgpGender, rnd.nextInt(2));
		Calendar C = MainUti.CalendarStoreUTC.GetObject();
		C.roll(Calendar.YEAR, -(18+rnd.nextInt(100-18)));
		C.set(Calendar.HOUR_OF_DAY, 0);
		C.set(Calendar.MINUTE, 0);
		C.set(Calendar.SECOND, 0);
		C.set(Calendar.MILLISECOND, 0);
		// Assigns BirthdayMillis too, so the random birthday is saved by CmOk like a picked one.
		SetChildText(R.id.edBirthDate, GetBirthdayString(BirthdayMillis = C.getTimeInMillis()));
		SetChildText(R.id.edHeight, Integer.toString(140 + rnd.nextInt(200-140)));
		SetChildText(R.id.edWeight, Integer.toString(40 + rnd.nextInt(120-40)));
	}

	@Override
	public boolean GetData()
	{
		// msg 0 means valid; a failed check calls MainUti.__throw so the catch shows one message
		// box, with sparam filling the message format, and returns false.
		int msg = 0;
		String sparam = "";
		try
		{
			last_name.RTGetData();
			first_name.RTGetData();
			middle_name.RTGetData();
			if (last_name.TempValue.isEmpty()
					&& first_name.TempValue.isEmpty()
					&& middle_name.TempValue.isEmpty())
				msg = R.string.MSG_NEED_NAME;
			else if (BirthdayMillis == 0)
				msg = R.string.MSG_NEED_BD;
			else if (!IsDeviceUser)
			{
				// Duplicate check: another profile with the same three name parts and the exact
				// same birthday millis; P!=UP skips the profile being edited.
				for (UserProfile P: AngioCodeApplication.Users)
				{
					if (P!=UP
							&& P.LastName.get().equals(last_name.TempValue)
							&& P.FirstName.get().equals(first_name.TempValue)
							&& P.MiddleName.get().equals(middle_name.TempValue)
							&& P.Birthday == BirthdayMillis)
					{
						msg = R.string.MSG_USER_EXISTS;
						sparam = P.FullName;
						break;
					}
				}
			}
			if (msg != 0) MainUti.__throw();
		}
		catch (Exception e)
		{
			MainUti.MessageBoxEx(MainUti.GetContext(), 65,
					MainUti.Rstring(R.string.MSG_ERROR),
					MainUti.fsstr(msg, sparam), null);
			return false;
		}
		// The base class reads the remaining items only after these checks pass.
		return super.GetData();
	}

	/**
	 * height holds centimetres, or feet when use_uk_units is set; height_inches is used only with
	 * UK units; weight holds kilograms or pounds.
	 */
	public final AtomicInteger height = new AtomicInteger(), height_inches = new AtomicInteger();
	public final AtomicDouble weight = new AtomicDouble();
	public DIIntValue di_height, di_height_inches;
	public DIDoubleValue di_weight;
	public boolean use_uk_units;

	@Override
	public void OnOptionsChange()
	{
		if (IsDeviceUser)
			ShowChildren(View.GONE, R.id.IDC_SYNC_GROUP, R.id.IDC_LOGIN_GROUP, R.id._211, R.id._202);
		else
		{
			// Login fields need both cloud sync mode and the checkbox; _211 is shown only while
			// sync mode is off.
			boolean sync_with_cloud = MainActivity.CloudSyncMode.get()!=0;
			ShowChild(R.id.IDC_SYNC_GROUP, sync_with_cloud ? View.VISIBLE : View.GONE);
			ShowChild(R.id.IDC_LOGIN_GROUP, sync_with_cloud && IsChecked(R.id.IDC_SYNC_ENABLED) ? View.VISIBLE : View.GONE);
			ShowChild(R.id._211, sync_with_cloud ? View.GONE : View.VISIBLE);
		}

		use_uk_units = MainActivity.UseUKUnits.get()!=0;

		// New non-imported users start with blank fields; others get converted values, e.g. 80 kg
		// shows as 2.20462*80 = 176.37, printed "%.1f" as 176.4 lb.
		if (IsNewUser && !IsImportedUser)
		{
			SetChildText(R.id.edHeight, "");
			SetChildText(R.id.edHeightIn, "");
			SetChildText(R.id.edWeight, "");
		}
		else
		{
			if (use_uk_units)
				height_inches.set(MainUti.GetInchesFromCm(UP.Height));
			height.set(use_uk_units ? MainUti.GetFeetFromCm(UP.Height) : UP.Height);
			weight.set(use_uk_units ? 2.20462*UP.Weight : UP.Weight);

			di_height.RTSetData(height.get());
			di_height_inches.RTSetData(height_inches.get());
			di_weight.SIFrg.SetChildText(di_weight.ResId, di_weight.print(weight.get()));
		}
		// INVISIBLE rather than GONE, so the hidden inches field still keeps its layout space in
		// metric mode.
		int visible = use_uk_units ? View.VISIBLE : View.INVISIBLE;
		GUI._ShowChildren(this, visible, R.id.edHeightIn, R.id.tvHeightUnits);
		SetChildText(R.id.tvHeightUnits_Ft, use_uk_units ? R.string.tvHeightUnits_ft : R.string.tvHeightUnits_cm);
		SetChildText(R.id.tvWeightUnits, use_uk_units ? R.string.tvWeightUnits_lb : R.string.tvWeightUnits_kg);
	}

	@Override
	public void onCreate(Bundle SavedInstanceState)
	{
		super.onCreate(SavedInstanceState);

		FrgObject.SetDataAtRealTime = false;

		// The card user is looked up by "DeviceUserNumber" only when no app user matches "UserId"
		// and a device is connected.
		UP = AngioCodeApplication.Users.FindUserById(GetArguments().getInt("UserId", 0));
		if (UP == null && MainActivity.DeviceConnected())
		{
			MemoryCard.CardUser CU = MainActivity.GetCardUser(GetArguments().getInt("DeviceUserNumber", -1));
			if (CU != null)
			{
				UP = CU.UP;
				IsDeviceUser = true;
			}
		}
		IsNewUser = UP == null;
		if (IsNewUser)
		{
			// An Id -1 entry is an imported profile awaiting save; it is removed here and added
			// back by CmOk, since IsNewUser stays true.
			for (int i=0; AngioCodeApplication.Users.IsValidIndex(i); ++i)
			{
				UserProfile P = AngioCodeApplication.Users.get(i);
				if (P.Id == -1)
				{
					UP = P;
					AngioCodeApplication.Users.remove(i);
					IsImportedUser = true;
					break;
				}
			}
			if (UP == null)
				UP = new UserProfile();
		}
		// Raw stored values; OnOptionsChange converts them for UK units afterwards.
		height.set(UP.Height);
		weight.set(UP.Weight);
		OldLogin = UP.Login.get();
		OldPassword = UP.Password.get();
		OldBirthdayMillis = BirthdayMillis = UP.Birthday;
		OldGender = UP.Gender.get();

		// Keeps references to the name items and the height and weight items for GetData and CmOk.
		AddChildren(
				last_name = UP.LastName.CreateIE(),
				first_name = UP.FirstName.CreateIE(),
				middle_name = UP.MiddleName.CreateIE(),
				new DIRadioButtons(UP.Gender, R.id.rgpGender),
				di_height = new DIIntValue(height, R.id.edHeight, R.string.MSG_HEIGHT, 0),
				di_height_inches = new DIIntValue(height_inches, R.id.edHeightIn, R.string.MSG_HEIGHT, 0),
				di_weight = new DIDoubleValue(weight, R.id.edWeight, R.string.MSG_WEIGHT, 0, "%.1f"),
				new DICheckBox(UP.CloudSyncEnabled, R.id.IDC_SYNC_ENABLED),
				UP.Login.CreateIE(),
				UP.Password.CreateIE(),
				UP.Email.CreateIE());
		if (IsNewUser)
			GetArguments().putString("OldTitle", null);

		SetDependency(R.id.IDC_SYNC_ENABLED, 1, R.id.IDC_LOGIN_GROUP);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		EvHandler.Send_OnCustomEvent(3, 1, 0, false, false);
	}

	@Override
	public void onResume()
	{
		// Pushes each child's value into its view; the birthday is redrawn separately because it
		// is not a dialog item.
		for (DlgItemDescr child: GetSIObject().Children)
			child.SetData();
		if (IsNewUser && !IsImportedUser)
		{
			SetChildText(R.id.edHeight, "");
			SetChildText(R.id.edHeightIn, "");
			SetChildText(R.id.edWeight, "");
		}
		else
		{
			SetChildText(R.id.edBirthDate, GetBirthdayString(BirthdayMillis));
		}
		super.onResume();
	}

	@Override
	public void CmOk() //$$CmOk
	{
		try
		{
			// A false result leaves the screen open with nothing saved.
			if (!GetData()) return;

			int msg = 0;
			// In UK units feet and inches become centimetres, e.g. 5 ft 10 in gives 10*2.54 +
			// 5*30.48 = 177.8, rounded to 178; outside 100 to 230 an error is set and UP.Height is
			// left alone.
			if (di_height.IsChanged() || di_height_inches.IsChanged())
			{
				int val = di_height.TempValue;
				if (use_uk_units)
					// feet and inches to centimetres
					val = (int)Math.round(di_height_inches.TempValue*2.54 + val*30.48);
				if (val < 100 || val > 230) msg = R.string.MSG_INV_HEIGHT;
				else UP.Height = val;
			}
			// the weight is taken only when its field is active and the value differs from the stored one
			boolean weight_unchanged = !di_weight.SIFrg.IsEnabled(di_weight.ResId) && (di_weight.Flags & 2) == 0
					|| di_weight.RTGetData() && di_weight.TempValue == di_weight.Value.get();
			if (!weight_unchanged)
			{
				// Pounds are rounded to whole kilograms, e.g. 176.4 lb gives 80.01, stored as 80;
				// the valid range is 30 to 200 kg.
				double val = di_weight.TempValue;
				if (use_uk_units)
					val = Math.round(val * 0.453592);
				if (val < 30 || val > 200) msg = R.string.MSG_INV_WEIGHT;
				else UP.Weight = val;
			}
			// Both checks run before this; if both fail, the weight message is shown because it is
			// assigned last.
			if (msg != 0)
			{
				MainUti.ErrBox(msg);
				return;
			}

			// Dialog items are committed first, then the birthday, so OnParamsChange sees the
			// final values.
			RealUpdate();
			UP.Birthday = BirthdayMillis;
			UP.OnParamsChange();

			// The image is recomputed only when birthday or gender differ from the snapshots taken
			// in onCreate.
			if (UP.Birthday != OldBirthdayMillis || UP.Gender.get()!=OldGender)
				UP.ImageId = UP.GetImageId(-1);

			if (IsNewUser)
				AngioCodeApplication.Users.add(UP);
			AngioCodeApplication.Users.Sort();

			// Set to 1 only for a non-device user with sync on whose login or password changed; a
			// login change also clears OldPassword.
			UP.RegistrationPending = 0;
			if (!IsDeviceUser && UP.CloudSyncEnabled.get())
			{
				boolean PasswordChanged = MainUti.strcmp(UP.Password.get(), OldPassword) != 0;
				boolean LoginChanged = MainUti.strcmp(UP.Login.get(), OldLogin) != 0;
				if ((UP.RegistrationPending = LoginChanged || PasswordChanged ? 1 : 0) != 0)
				{
					if (LoginChanged)
						UP.OldPassword = "";
				}
			}

			if (!IsDeviceUser)
			{
				UP.SaveToDatabase(true);
				// Selection happens after SaveToDatabase, so the new profile's Id is used.
				if (IsNewUser)
					MainActivity.ActMain.SelectUser(UP.Id);
				UP.PushINetSync();
			}

			MemoryCard Card = MainActivity.GetCard();
			// A device user is matched by the "DeviceUserNumber" argument, any other by the
			// profile itself.
			if (Card != null && Card.IsValid())
			{
				MemoryCard.CardUser CU;
				if (IsDeviceUser)
					CU = MainActivity.GetCardUser(GetArguments().getInt("DeviceUserNumber", -1));
				else
					CU = MainActivity.GetCardUser(UP);
				if (CU != null)
					UP.ApplyToCardUserProfile(CU);
			}

			// Reached only when every step succeeded; an exception is logged and the screen stays
			// open.
			super.CmOk();
		}
		catch (Exception e)
		{
			MainUti.LogError(e, "Failed to save user profile");
		}
	}
} //$$Ulitka

/*
 * One class serves three callbacks, chosen by kind in the constructor: 0 handles the birthday date
 * picker result, 1 confirms applying a profile to a memory card user, and 2 forwards popup menu
 * clicks to the activity. first and second hold that constructor's pair of objects and are cast
 * back in the handlers, so each handler must match its constructor.
 */
package com.zenmevan.angiocode;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.APopupMenu;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

class FrgEditUserCallback implements FragmentResult, PopupMenu.OnMenuItemClickListener
{
	private final int kind;
	private final Object first, second;

	FrgEditUserCallback(FrgEditUser owner, FrgDate picker)
	{
		kind = 0;
		first = owner;
		second = picker;
	}

	FrgEditUserCallback(MemoryCard.CardUser user, UserProfile profile)
	{
		kind = 1;
		first = user;
		second = profile;
	}

	@Override
	public void OnResult(int ButtonId)
	{
		// Any kind other than 0 is handled as the card-user confirmation.
		switch (kind)
		{
		case 0: {
			// birthday picked in the date fragment
			FrgEditUser owner = (FrgEditUser) first;
			FrgDate FC = (FrgDate) second;
			// Only button 1 takes the date; a missing "TimeMs" keeps the previous value, and an
			// age under 18 only warns, so the date is still kept and shown.
			if (ButtonId == 1)
			{
				owner.BirthdayMillis = FC.GetArguments().getLong("TimeMs", owner.BirthdayMillis);
				if (UserProfile.GetAge(owner.BirthdayMillis, System.currentTimeMillis()) < 18)
				{
					String title = MainUti.Rstring(R.string.MSG_WARNING);
					String text = MainUti.fsstr(R.string.msgUserIsTooYoung, 18);
					MainUti.MessageBoxEx(MainUti.TopActivity, 257, title, text, null);
				}
				owner.SetChildText(R.id.edBirthDate, FrgEditUser.GetBirthdayString(owner.BirthdayMillis));
			}
			break;
		}
		default: {
			MemoryCard.CardUser owner = (MemoryCard.CardUser) first;
			UserProfile UP = (UserProfile) second;
			if (ButtonId == 1)
			{
				// The profile is applied and registration checked before the events; a second
				// event is sent only when tests were imported.
				UP.ApplyToCardUserProfile(owner);
				owner.CheckRegistration();
				EvHandler.Send_OnCustomEvent(3, 1, 0, false, false);
				if (owner.ImportTestsToPhone())
					EvHandler.Send_OnCustomEvent(3, 0, 1, false, false);
			}
			break;
		}
		}
	}

	FrgEditUserCallback(APopupMenu menu, PToolbarActivity activity)
	{
		kind = 2;
		first = menu;
		second = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		// The menu object in first is not used; the result is the activity's handling of the item
		// id.
		PToolbarActivity TA = (PToolbarActivity) second;
		return TA.OptionsMenuItemSelected(item.getItemId());
	}
}

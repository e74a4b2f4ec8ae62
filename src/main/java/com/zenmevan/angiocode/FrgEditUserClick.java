package com.zenmevan.angiocode;

import android.view.View;

import java.util.Calendar;

import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;

class FrgEditUserClick implements GUI.SimpleOnClickListener
{
	private final FrgEditUser owner;
	private final int kind;

	FrgEditUserClick(FrgEditUser owner, int kind)
	{
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void OnClick()
	{
		switch (kind)
		{
		case 0: {
			// open the date picker for the birthday
			FrgDate FC = new FrgDate();
			Calendar C = MainUti.CalendarStore.GetObject();
			C.setTimeInMillis(owner.BirthdayMillis);
			FC.GetArguments().putInt("Year", C.get(Calendar.YEAR));
			// Calendar.MONTH is zero-based, so 1 is added to give months 1..12.
			FC.GetArguments().putInt("Month", C.get(Calendar.MONTH)+1);
			FC.GetArguments().putInt("Day", C.get(Calendar.DATE));

			// The callback gets FC itself so it can read the TimeMs argument when the picker
			// closes.
			MainActivity.ActMain.SetFragment(FC, false, 0, new FrgEditUserCallback(owner, FC));
			break;
		}
		default: {
			// cloud sync checkbox toggled
			// This applies the same rule as OnOptionsChange: login fields are visible only while
			// sync is checked.
			owner.ShowChild(R.id.IDC_LOGIN_GROUP, owner.IsChecked(R.id.IDC_SYNC_ENABLED) ? View.VISIBLE : View.GONE);
			break;
		}
		}
	}
}

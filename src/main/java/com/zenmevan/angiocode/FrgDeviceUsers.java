/*
 * Lets the user pick a memory-card slot for one user profile and then writes that profile into the
 * slot. onViewCreated builds one row per slot number from MinUserNumber to MaxUserNumber and
 * chooses the starting selection. The adapter draws those rows and highlights SelIndex, and row
 * clicks change SelIndex and DeleteTests. CmOk turns SelIndex back into a slot number, can delete
 * that slot's tests, rewrites the slot's user INI from the profile, creates its folder on the card
 * and uploads. A user that was not on the card yet is added to the card's list.
 */
package com.zenmevan.angiocode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;

public class FrgDeviceUsers extends ACFragment
{
	/**
	 * Index into Users, which is filled in ascending slot order, so slot = SelIndex +
	 * MinUserNumber; with MinUserNumber 1, slot 3 is index 2.
	 */
	public int SelIndex = -1;
	public boolean DeleteTests;
	public ListView UserList;
	public PSContainer<UserInfo> Users = new PSContainer<>(9);
	public AdpUserList UAdapter;
	public UserProfile UP;

	public FrgDeviceUsers()
	{
		super(R.layout.frg_device_users, 1, new ResponseEntry[0]);
	}

	@Override
	public void onViewCreated(View ParentView, Bundle savedInstanceState)
	{
		super.onViewCreated(ParentView, savedInstanceState);

		int ProfileId = GetArguments().getInt("UserProfileId", -1);
		UP = AngioCodeApplication.Users.FindUserById(ProfileId);

		MemoryCard Card = MainActivity.Device.Card;
		String UserName = UP.FullName;
		// Occupied slots show the card user's name plus age and test-count text. Empty slots get
		// blank name and subtitle but keep their number.
		for (int i = Card.MinUserNumber; i <= Card.MaxUserNumber; i++)
		{
			MemoryCard.CardUser CU = Card.FindUserByNumber(i);
			var Exists = CU != null;
			var Info = Exists ? new UserInfo(CU.UP.FullName, MainUti.fsstr("%d %s, %d %s",
					new Object[]{CU.UP.Age, Uti.GetYearsString(CU.UP.Age), CU.CardScans.size(), ACTest.GetTestsWord(CU.CardScans.size())}), i)
				: new UserInfo("", "", i);
			// Preselects the first occupied slot whose user name equals the profile's full name.
			if (Exists && SelIndex == -1 && (Info.string.equals(UserName)))
			{
				SelIndex = i - Card.MinUserNumber;
			}
			Users.add(Info);
		}
		// With no name match, the first empty slot is chosen, and index 0 if the card is full.
		if (SelIndex == -1)
			for (int i = Card.MinUserNumber; i <= Card.MaxUserNumber; i++)
			{
				if (Card.FindUserByNumber(i) == null)
				{
					SelIndex = i - Card.MinUserNumber;
					break;
				}
			}
		if (SelIndex == -1) SelIndex = 0;

		UserList = (ListView) FindChild(R.id.IDC_USER_LIST);
		SetMainSubtitle(null);
		UAdapter = new AdpUserList(R.layout.item_device_user_list);
		UserList.setAdapter(UAdapter);
		// a click on the "delete tests" label selects the row and requests deletion of its tests
		UserList.setOnItemClickListener((parent, view, position, id) ->
		{
			// Only a click coming from the delete-tests label sets this; any other row click
			// clears it.
			DeleteTests = view != null && view.getId() == R.id.IDC_DEL_TESTS;
			SelIndex = position;
			UAdapter.notifyDataSetChanged();
		});

		SetChildText(R.id.IDC_TITLE, R.string.MSG_CHOOSE_DEV_USER, new Object[]{UP.FullName});
	}

	@Override
	public void OnCustomEvent(int Msg, int WParam, int LParam)
	{
		if (Msg == 1000 && WParam == 2)
			CmCancel();
	}

	@Override
	public void CmOk()
	{
		// With the device offline the dialog is cancelled and nothing is written.
		if (!MainActivity.DeviceOnline())
		{
			CmCancel();
			return;
		}

		MemoryCard Card = MainActivity.Device.Card;

		int NewUserNumber = SelIndex + Card.MinUserNumber;

		var ExistingUser = Card.FindUserByNumber(NewUserNumber);
		var Exists = ExistingUser != null;

		MemoryCard.CardUser CUser;
		if (Exists)
		{
			CUser = ExistingUser;

			// If test deletion fails, the dialog closes without rewriting the user.
			if (DeleteTests && !Card.DeleteTests(NewUserNumber))
			{
				super.CmOk();
				return;
			}
		}
		else CUser = Card.new CardUser(NewUserNumber, UP);

		// Очищаем всё
		while (CUser.UserINI.Stream.Sections.IsValidIndex(0))
			CUser.UserINI.Stream.Sections.remove(0);

		// Sections were emptied first, so the INI holds only what the profile writes.
		UP.ApplyToUserINI(CUser.UserINI.Stream);

		var UserPath = MainUti.fsstr("\\USERS\\%d", new Object[]{NewUserNumber});

		boolean FolderCreated = false;

		// create the user's folder on the memory card
		MainUti.LogD("Creating MC folder \"%s\"\n", new Object[]{UserPath});
		// The folder command, its path and the reply read must go in this order before the result
		// is taken.
		Card.Prot.OutCommand(-2147481582);
		Card.Prot.Out(UserPath, true);
		Card.Prot.InReply(null);
		// FolderCreated becomes true only when the exchange had no error and the card's result
		// passes the check.
		if (!Card.WasAnyError())
		{
			Card.FResult = Card.In32();
			FolderCreated = Card.LastResultOk(8);
		}

		// Upload is attempted only after the folder exists.
		if (FolderCreated && CUser.UserINI.Upload())
		{
			// The card user's profile is rebuilt from its freshly uploaded data.
			CUser.UP = new UserProfile(CUser);
			CUser.CheckRegistration();
			if (!Exists)
			{
				// Only new users are added, and only after a successful upload; the list is
				// re-sorted by the new entry.
				Card.CardUsers.add(CUser);
				Card.CardUsers.Sort();
			}
		}
		super.CmOk();
	}

	/**
	 * Holds a row's display name in the base string, its slot number in Data, and a subtitle.
	 */
	public class UserInfo extends DIstr
	{
		public UserInfo(String AUserName, String ASubtitle, int AData)
		{
			super(AUserName, AData);
			Subtitle = ASubtitle;
		}

		public String Subtitle;
	}

	public class AdpUserList extends BaseAdapter
	{
		public final FrgDeviceUsers owner = FrgDeviceUsers.this;
		public AdpUserList(int ViewId)
		{
			mLayoutId = ViewId;
			mInflater = MainActivity.ActMain.getLayoutInflater();
		}

		public int getCount()
		{
			return Users.size();
		}

		public Object getItem(int i)
		{
			return Users.get(i);
		}

		public long getItemId(int i)
		{
			// The item id is the slot number, which the delete label passes back through
			// performItemClick.
			return Users.get(i).Data;
		}

		public View getView(final int i, View view, ViewGroup viewgroup)
		{
			UserInfo ui = Users.get(i);
			int UserNumber = ui.Data;

			// The label listener is set only on inflation. Because views are recycled, it looks up
			// the row position at click time.
			if (view == null)
			{
				view = mInflater.inflate(mLayoutId, viewgroup, false);
				View del = view.findViewById(R.id.IDC_DEL_TESTS);
				del.setOnClickListener(view1 ->
				{
					int Position = UserList.getPositionForView(view1);
					if (Position != ListView.INVALID_POSITION)
						UserList.performItemClick(view1, Position, getItemId(Position));
				});
			}

			GUI._SetChildText(view, R.id.IDC_USER_NUMBER, Integer.toString(UserNumber));
			GUI._SetChildText(view, R.id.IDC_USER_NAME, ui.string);
			GUI._SetChildText(view, R.id.IDC_SUBTITLE, ui.Subtitle);
			// Colours are reset because a recycled view may still carry the selected colour.
			int Color = GUI.GetDefaultTextColor();
			GUI._SetChildColor(view, R.id.IDC_USER_NUMBER, Color);
			GUI._SetChildColor(view, R.id.IDC_USER_NAME, Color);

			MemoryCard Card = MainActivity.GetCard();
			if (Card != null)
			{
				boolean Selected = UserNumber - Card.MinUserNumber == SelIndex;
				GUI._SetChildColor(view, R.id.IDC_USER_NUMBER, Selected
					? MainUti.GetColor(R.color.CID_SELECTED_USER)
					: GUI.GetDefaultTextColor());

				RadioButton btn = (RadioButton) view.findViewById(R.id.IDC_RBUTTON);
				btn.setChecked(Selected);

				var del = (TextView) view.findViewById(R.id.IDC_DEL_TESTS);
				MemoryCard.CardUser CU = Card.FindUserByNumber(UserNumber);
				// The delete-tests label appears only on the selected row when that slot has at
				// least one scan.
				boolean ShowDelTests = Selected && CU != null
					&& !CU.CardScans.isEmpty();
				if (ShowDelTests)
				{
					del.setText(MainUti.fsstr(MainUti.Rstring(R.string.MSG_DEL_TESTS1), new Object[]{CU.CardScans.size()}));
				}
				del.setVisibility(ShowDelTests ? View.VISIBLE : View.GONE);
			}

			return view;
		}

		public final int mLayoutId;
		public final LayoutInflater mInflater;
	}
}

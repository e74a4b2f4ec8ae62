/*
 * Shows one list row for every user slot on the device memory card, from MinUserNumber to
 * MaxUserNumber, empty slots included, and offers commands for the occupied ones. onViewCreated
 * fills Users, attaches AdpUserList and installs click, long-click and touch listeners. The touch
 * listener records LastClickIndex before a long press opens the popup menu, and OnMenuItemSelected
 * reads it to know which row a command targets. Commands run inline, through DeleteUser, or
 * through UserActionCase, and each change to the card is followed by an adapter notification so
 * the rows redraw.
 */
package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.MainActivity.CM_SET_DEVICE_USER;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.APopupMenu;

public class FrgDeviceUsers1 extends ACFragment
{
	 public AdpUserList 		UAdapter;
	 /**
	  * One entry per slot, in ListView position order, so a list position indexes this container
	  * directly.
	  */
	 public final PSContainer<UserInfo> Users=new PSContainer<>(9);
	 /**
	  * Overwritten on every touch of the list, so by the time the long-press menu item is chosen
	  * it holds the position of the pressed row.
	  */
	 public int				LastClickIndex;
	 public ListView			UserList;
	public FrgDeviceUsers1()
	{
		super(R.layout.frg_device_users);
	}
	/**
	 * Asks only when the card is valid and the slot holds a user; the confirmation text adds the
	 * tests phrase only when the user has at least one test.
	 */
	void DeleteUser(UserInfo info,int UserNumber)
	{
		MemoryCard.CardUser u=MainActivity.GetCardUser(UserNumber);
		if(!MainActivity.IsMemoryCardValid(true) || u==null) return;
		MainUti.MessageBoxEx(MainActivity.ActMain,144,MainUti.Rstring(R.string.MSG_CONFIRM),
			MainUti.fsstr(R.string.MSG_DEL_DEV_USER1,info.GetName(),(info.GetNumTests()==0 ? "" : MainUti.fsstr(R.string.MSG_AND_TESTS,info.GetNumTests()))),
			new MessageBoxer()
			{
				public void OnPositiveResult()
				{
					// Looked up again because the card may change while the dialog is open; the
					// row removed is the one at LastClickIndex, not one found by number.
					MemoryCard.CardUser u=MainActivity.GetCardUser(UserNumber);
					if(u!=null)
					{ u.Suicide(); Users.remove(LastClickIndex); UAdapter.notifyDataSetChanged(); EvHandler.Send_OnCustomEvent(3,1,0,false,false); }
				}				
			}
		);
	}
	@Override public boolean OnMenuItemSelected(int ItemId)
	{
		// menu commands for the user clicked last in UserList
		UserInfo info=Users.get(LastClickIndex);
		// Captured now, so every command acts on the slot pressed, whatever LastClickIndex holds
		// later.
		int UserNumber=info.UserNumber;
		return MainUti.ExecuteSwitch(ItemId,
			R.id.IDC_MAKE_CURRENT,()->MainActivity.ActMain.EvCommand(CM_SET_DEVICE_USER,info.UserNumber,0),
			R.id.IDC_DEL_TESTS,()->
			{
				MainUti.MessageBoxEx(
					MainActivity.ActMain,144,MainUti.Rstring(R.string.MSG_CONFIRM),
					MainUti.fsstr(R.string.MSG_DEL_TESTS3,info.GetNumTests(),info.GetName()),
					new MessageBoxer(){
					public void OnPositiveResult()
					{
						// The list refreshes only when DeleteTests reports success.
						if(MainActivity.IsMemoryCardValid(true) && MainActivity.GetCard().DeleteTests(UserNumber)){
							UAdapter.notifyDataSetInvalidated();
						}
					}
				});
				return;
			},
			R.id.IDC_EDIT_USER,new UserActionCase(this,UserNumber,0),
			R.id.IDC_IMPORT_USER,new UserActionCase(this,UserNumber,1),
			R.id.IDC_DEL_DEV_USER,()->DeleteUser(info,UserNumber)
		);
	}
	public void onViewCreated(View v,Bundle savedInstanceState)
	{
		super.onViewCreated(v,savedInstanceState);
		MemoryCard c=MainActivity.Device.Card;

		// Inclusive range: with Min 1 and Max 4 there are four rows, and slot i sits at position i
		// minus Min; an empty slot gets a UserInfo with a null user.
		for(int i=c.MinUserNumber;i<=c.MaxUserNumber;i++)
			Users.add(new UserInfo(c.FindUserByNumber(i),i));
		
		UserList=(ListView)FindChild(R.id.IDC_USER_LIST); 
		SetMainTitle(R.string.MSG_DEVICE_USERS);
		SetMainSubtitle(null);
		UserList.setAdapter(UAdapter=new AdpUserList(R.layout.item_device_user_list));
		UserList.setOnItemClickListener((adapter, item_view, pos, id)->{
			UserInfo info=Users.get(pos);
			// id is the row's user number (see getItemId), so tapping opens tests only for the
			// card's current user on a writeable device; other rows do nothing on a tap.
			if(MainActivity.IsMemoryCardValid(true) && info.ExistsOnDevice() && MainActivity.Device.IsWriteable() && MainActivity.GetCard().CurUserNumber==id)
			{
				MainActivity.OpenUserTests(info.UserNumber);
			}
		}); 
		// a long press on a device user's row offers the commands for that user
		UserList.setOnItemLongClickListener((adapter, item_view, pos, id)->{
			// Returning false leaves the long press unconsumed for empty slots, so no menu
			// appears.
			if(!Users.get(pos).ExistsOnDevice()) return false;
			new APopupMenu(this,R.menu.device_user_list).show();
			return true;
		});
		ShowChild(R.id.IDC_TITLE,View.GONE);
		ShowChild(R.id.BMP_USER,View.GONE);
		UserList.setOnTouchListener((v1,ev)->{
			// Returns false so the ListView still receives the touch and fires its click
			// listeners.
			LastClickIndex = UserList.pointToPosition((int) ev.getX(), (int) ev.getY());
			return false;
		});
	}

	public static class UserInfo
	{
		public MemoryCard.CardUser __User;  // can be null if user not in device
		public int UserNumber;
		public boolean SelectedInList;		// is user selected in list
		public UserInfo(MemoryCard.CardUser u,int n){ __User=u;UserNumber=n;}
		public boolean ExistsOnDevice(){return __User !=null;}
		/**
		 * Empty slots give an empty name and zero tests, so callers need no null checks.
		 */
		public String GetName(){ return (ExistsOnDevice() ? __User.UP.FullName : "");}
		public int GetNumTests(){return (ExistsOnDevice() ? __User.CardScans.size() : 0);}
	}
	public class AdpUserList extends BaseAdapter
	{
		public final int mLayoutId;
		public final LayoutInflater mInflater;
		public AdpUserList(int LayoutId){mInflater=getLayoutInflater(); mLayoutId=LayoutId;	}
		public int getCount() {return Users.size();}
		public Object getItem(int i) {return Users.get(i);	}
		/**
		 * Row ids are user numbers, which the click listener compares with CurUserNumber.
		 */
		public long getItemId(int i) {return Users.get(i).UserNumber;}
		public View getView(int i, View v, ViewGroup par)
		{
			UserInfo u=Users.get(i);
			int UserNumber=u.UserNumber;
			if (v == null) 
			{	v=mInflater.inflate(mLayoutId,par,false);GUI._ShowChildren(v,View.GONE,R.id.IDC_RBUTTON);}
			MemoryCard c=MainActivity.GetCard();
			// the current device user's number is colored unless the user is selected
			GUI._SetChildText(v,R.id.IDC_USER_NUMBER,MainUti.ColorStringCid(c!=null && c.CurUserNumber==UserNumber && !u.SelectedInList ? R.color.CID_CUR_DEV_USER : -1,"%d",UserNumber));
			GUI._SetChildText(v,R.id.IDC_USER_NAME,u.GetName());
			String sub="";
			if(u.ExistsOnDevice())
			{
				int NumTests=u.GetNumTests();
				int Age=u.__User.UP.Age; 
				// Subtitle is age with its years word, then test count with its word; empty slots
				// get an empty subtitle.
				sub=MainUti.fsstr("%d %s, %d %s",Age,Uti.GetYearsString(Age),NumTests,ACTest.GetTestsWord(NumTests)); 
			}
			GUI._SetChildText(v,R.id.IDC_SUBTITLE,sub);
			// Set on every bind, so a recycled view never keeps a previous row's selection color.
			int tc=(u.SelectedInList ? MainUti.GetColor(R.color.CID_SELECTED_USER) : GUI.GetDefaultTextColor());
			GUI._SetChildColor(v,R.id.IDC_USER_NUMBER,tc);
			GUI._SetChildColor(v,R.id.IDC_USER_NAME,tc);
			return v;
		}		
	}	
	protected class UserResultCallback implements FragmentResult
	{
		final int number;
		public UserResultCallback(int userNumber)
		{
			this.number=userNumber;
		}

		@Override
		public void OnResult(int Result)
		{
			MemoryCard.CardUser u = MainActivity.GetCardUser(number);
			// Redraws only when the edit screen returns 1 and the user is still on the card.
			if(Result==1 && MainActivity.IsMemoryCardValid(true) && u!=null)
			{
				UAdapter.notifyDataSetInvalidated();
			}
		}
	}
	/**
	 * kind 0 opens the user editor, kind 1 imports the card user to the phone.
	 */
	protected class UserActionCase implements MainUti.CaseCode
	{
		final FrgDeviceUsers1 target;
		final int number,kind;
		public UserActionCase(FrgDeviceUsers1 target,int userNumber,int kind)
		{
			this.kind=kind;
			this.target=target;
			this.number=userNumber;
		}

		@Override
		public final void Execute()
		{
			switch(kind)
			{
			case 0:
			{
				MemoryCard.CardUser u = MainActivity.GetCardUser(number);
				if(u!=null)
				{
					FrgEditUser frg=new FrgEditUser();
					// Registered users are opened by profile Id, others by their device slot
					// number.
					if(u.IsRegistered())
						frg.GetArguments().putInt("UserId",u.UP.Id); 
					else
						frg.GetArguments().putInt("DeviceUserNumber",number);
					MainActivity.ActMain.SetFragment(frg,false,0,new UserResultCallback(number));
				}
				break;
			}
			case 1:
			{
				MemoryCard.CardUser u = MainActivity.GetCardUser(number);
				// After import the rows redraw and the same custom event is sent as after a
				// deletion.
				if(MainActivity.IsMemoryCardValid(true) && u!=null){  u.ImportToPhone(); target.UAdapter.notifyDataSetChanged(); EvHandler.Send_OnCustomEvent(3,1,0,false,false); }
			}
			}
		}
	}
}

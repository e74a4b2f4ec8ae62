/*
 * Shows the shared list of user profiles and runs the commands that act on them: add, select,
 * edit, delete, register on the connected device, import, forced cloud sync and sharing a copy of
 * the database file. A tap marks one profile through its SelectedInList flag and opens a popup
 * menu. OnMenuItemSelected reads that mark, runs the chosen action, then clears all marks. The
 * inner adapter reads AngioCodeApplication.Users directly on every call, so each change is made
 * visible by calling notifyDataSetChanged or notifyDataSetInvalidated. Custom event 10 carries a
 * menu item id in EvParam and is dispatched on that id.
 */
package com.zenmevan.angiocode;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.APopupMenu;
import ru.zenmevan.vk.sqlitedb.DataBase;

public class FrgUsers extends ACFragment {
  public AdpUserList mUserListAdapter;
  public ListView lvUserProfilesList;

  public FrgUsers() {
    // Inflates frg_users and installs the users options menu, whose items arrive through
    // OnCustomEvent code 10.
    super(R.layout.frg_users, 1, new ResponseEntry[0]);
    OptionsMenuId = R.menu.users;
  }
  /**
   * Only resets the flags on every shared profile; callers must refresh the adapter themselves for
   * the change to be drawn.
   */
  public final void ClearSelectedInList() {
    for (UserProfile U : AngioCodeApplication.Users) {
      U.SelectedInList = false;
    }	
  }
  /**
   * Written only in the delete dialog: set true when the checkbox is added, then follows the
   * checkbox. OnPositiveResult reads it to choose between CU.Suicide and CU.CheckRegistration.
   */
  public boolean DeleteCardUser;
  
  @Override
  public void MiddleButtonClicked() {
    // A null profile asks the editor for a new one; the list is refreshed whatever result the
    // callback gets.
    MainActivity.ActMain.CmEditUser(null, Result -> mUserListAdapter.notifyDataSetChanged());
  }
  @Override
  public void OnCustomEvent(int EvCode, int EvParam, int EvParam2) {
    // ExecuteSwitch pairs each code with the Runnable that follows it. Codes 3 and 1 refresh the
    // list only when EvParam is nonzero: 3 with notifyDataSetChanged, 1 with
    // notifyDataSetInvalidated.
    MainUti.ExecuteSwitch(EvCode, 
      3, () -> {
        if (EvParam != 0) {mUserListAdapter.notifyDataSetChanged();}
      },
      1, () -> {
        if (EvParam != 0) {mUserListAdapter.notifyDataSetInvalidated();}
      }, 10, () -> { 
        MainUti.ExecuteSwitch(EvParam, 
          R.id.IDC_ADD_USER, () -> {
            MainActivity.ActMain.CmEditUser(null, Result -> mUserListAdapter.notifyDataSetChanged());
          },
          R.id.IDC_IMPORT_USER, () -> {
            // Import needs a nonzero cloud mode and CanINetSync. When sync is unavailable and the
            // mode is anything other than 1, the MSG_OWIFI text is added to the notice.
            int CloudMode = MainActivity.CloudSyncMode.get();
            if (CloudMode != 0) {
              if (AngioCodeApplication.CanINetSync()) {
                MainActivity.ActMain.SetFragment(new FrgImportUser(), false, 0, null);
              } else MainUti.MessageBoxEx(MainUti.TopActivity, 257, MainUti.Rstring(R.string.MSG_NOTIFICATION), 
              MainUti.fsstr(MainUti.Rstring(R.string.MSG_INET_NA), (CloudMode != 1)? MainUti.Rstring(R.string.MSG_OWIFI) : ""), null);
            } else MainUti.MessageBoxEx(MainUti.TopActivity, 257, R.string.MSG_NOTIFICATION, R.string.MSG_SYNCOFF_DESCR, null);
          }, 
          R.id.IDC_SYNC, () -> {
            // The saved mode is put back right after TryINetSync, so the forced mode 1 applies
            // only to this call.
            int SvCloudMode = MainActivity.CloudSyncMode.get();
            MainActivity.CloudSyncMode.set(1);
            AngioCodeApplication.CTApplication.TryINetSync("Forced by user");
            MainActivity.CloudSyncMode.set(SvCloudMode);
          },
          R.id.IDC_SHARE_DB, () -> {
            // Sharing is refused while a sync runs, because the steps below close the database
            // connection.
            if (AngioCodeApplication.INetSyncing()) {
              MainUti.InfoBox(R.string.MSG_SYNCING);
              return;
            }
            boolean Success;
            // The mode is saved here and restored before sharing, whether or not the copy
            // succeeded.
            int CloudMode = MainActivity.CloudSyncMode.get();
            // Cloud sync is switched off while the file is copied. It is restored below whether
            // the copy succeeded or failed.
            MainActivity.CloudSyncMode.set(0);
            // Копирование и шаринг файла БД.
            DataBase DBase = AngioCodeApplication.DBase;
            File dbFile = new File((DBase.DB != null)? DBase.DB.getPath() : "");
            // Закрыть БД перед копированием.
            if (DBase.IsValid()) {
              // The connection is closed and cleared before copying. It is reopened below
              // whatever the copy outcome.
              DBase.DB.close();
              DBase.DB = null;
              MainUti.LogD("Database \"%s\" closed\n", "");
            }
            // The name is the text after the last slash once backslashes are normalised and one
            // trailing slash is dropped. For example, "/data/x/databases/ac.db" gives "ac.db".
            // When the only slash is at index 0, the path is kept whole.
            String FileName = null;
            String AbsPath = dbFile.getAbsolutePath();
            if (AbsPath != null) {
              FileName = AbsPath.replace('\\', '/');
              if (FileName.endsWith("/")) {
                FileName = FileName.substring(0, FileName.length() - 1);
              }
              int SlashPos = FileName.lastIndexOf('/');
              if (SlashPos != -1 && SlashPos != 0) {
                FileName = FileName.substring(SlashPos + 1);
              }
            }
            // The copy goes into the app cache directory under the same name, overwriting any
            // earlier copy.
            File TmpFile = new File(MainUti.AppContext.getCacheDir().getAbsolutePath(), FileName);
            try (InputStream is = new FileInputStream(dbFile);
                OutputStream os = new FileOutputStream(TmpFile)) {
              // Uses a 64 KiB buffer, and the loop ends when read returns -1. try-with-resources
              // closes both streams before the file is shared.
              byte[] buf = new byte[1 << 16];
              int l;
              while ((l = is.read(buf)) > 0) {
                os.write(buf, 0, l);
              }
              Success = true;
            } catch (Exception e) {
              MainUti.ErrBox(R.string.MSG_COPY_FAILED, dbFile.getAbsolutePath(), TmpFile.getAbsolutePath(), MainUti.ExceptionString(e));
              Success = false;
            }
            MainActivity.CloudSyncMode.set(CloudMode); 
            if (Success) {
              MainUti.ShareFileAsUri(TmpFile, 
                  "application/octet-stream", 
                  MainUti.fsstr(R.string.MSG_AC_DATABASE, MainUti.ShortAppName), 
                  R.string.MSG_SHARE_DB_T);
            }
            
            // The database is reopened after every attempt. If reopening fails, the app marks
            // itself exiting, disconnects the device and exits.
            DBase.Open();
            if (!DBase.IsValid()) {
              MainUti.ErrBox(R.string.MSG_ODB_FAILED);
              BaseActivity Act = MainActivity.ActMain;
              BaseApplication.Exiting = true;
              MainActivity.DisconnectDevice();
              Act.exitApplication();
            }
          }
        );
      }
    );
  }	
  @Override
  public boolean OnMenuItemSelected(int mi) {
    // Takes the first marked profile. The actions dereference SU, so they rely on onItemClick
    // having marked the tapped row before it showed the popup.
    UserProfile SelectedUser = null;
    for (UserProfile U : AngioCodeApplication.Users) {
      if (U.SelectedInList) {SelectedUser = U; break;}
    }
    final UserProfile SU = SelectedUser;
    // The value ExecuteSwitch returns becomes this method's result.
    boolean Success = MainUti.ExecuteSwitch(mi, R.id.IDC_SELECT_USER, 
      () -> {
        MainActivity.ActMain.SelectUser(SU.Id);
        GetArguments().putString("OldTitle", null);
        CmCancel();
      }, R.id.IDC_EDIT_USER, 
      () -> {
        // Birthday and height are captured before editing, and ReadResults runs only when either
        // one changed and the editor returned 1.
        final long BD = SU.Birthday;
        final int HT = SU.Height;
        MainActivity.ActMain.CmEditUser(SU, Result -> {
          if (Result == 1) {
            if (BD != SU.Birthday || HT != SU.Height) SU.ReadResults();
            mUserListAdapter.notifyDataSetChanged(); 
          }
        });
      }, R.id.IDC_REG_ON_MOBILE, 
      () -> {
        // The registration screen opens only while the device is online. When it returns, the
        // marks are cleared and the list is redrawn.
        if (MainActivity.DeviceOnline()) {
          FrgDeviceUsers F = new FrgDeviceUsers();
          F.GetArguments().putInt("UserProfileId", SU.Id);
          MainActivity.ActMain.SetFragment(F, false, 0, Result -> {
            ClearSelectedInList();
            mUserListAdapter.notifyDataSetInvalidated();
          });
        }
      }, R.id.IDC_DEL_USER, 
      () -> {
        // When deletion is not allowed, only a toast naming the setting appears. The confirmation
        // text uses NumTests when TestResults is empty and the list size otherwise, the same count
        // getView shows.
        if (!MainActivity.IsDeletionAllowed.get())
          MainUti.MessageToast(MainUti.Rstring(R.string.msgDeletionForbidden), MainUti.Rstring(R.string.chkAllowDeletion)); 
        else MainUti.MessageBoxEx(MainUti.TopActivity, 
          144, 
          MainUti.Rstring(R.string.MSG_CONFIRM), 
          MainUti.Rstring(SU.TestResults.isEmpty()? R.string.msgDeleteUserNoTestsConfirmation : R.string.msgDeleteUserConfirmation, 
            SU.TestResults.isEmpty()? SU.NumTests : SU.TestResults.size()), 
          new MessageBoxer() {
            @Override
            public void PreSetup() {
              // The checkbox is added only when the profile has a card user, and it starts checked
              // so that it matches DeleteCardUser = true. It is attached to Dialog when that
              // already exists and to Builder otherwise.
              boolean HasCardUser = MainActivity.GetCardUser(SU) != null;
              if (HasCardUser) {
                DeleteCardUser = true;
                View cl = LayoutInflater.from(MainUti.AppContext).inflate(R.layout.checkbox, null, false);
                Checkbox = cl.findViewById(R.id.IDC_CHECKBOX);
                Checkbox.setChecked(true);
                Checkbox.setEnabled(true);
                Checkbox.setText(MainUti.Rstring(R.string.MSG_DEL_ON_DEVICE));
                Checkbox.setTextColor(MainUti.GetColor(R.color.CID_DEFAULT_TEXT));
                if (Dialog != null) {
                  Dialog.setView(cl);
                } else Builder.setView(cl);
                Checkbox.setOnClickListener(this);
              }
            }
            
            @Override
            public void OnPositiveResult() {
              // Whether the profile was current is recorded before Delete, so the current user can
              // be replaced afterwards.
              boolean WasCurrent = SU == MainActivity.CurUser;
              if (!SU.Delete()) {
                MainUti.ErrBox(R.string.MSG_DEL_FAILED);
              } else {
                // After a successful delete, any linked card user gets its profile Id set to -1.
                // It is then removed from the device or re-checked, depending on the checkbox.
                MemoryCard.CardUser CU = MainActivity.GetCardUser(SU); 
                if (CU != null) {
                  CU.UP.Id = -1;
                  if (DeleteCardUser) { 
                    CU.Suicide(); 
                  } else CU.CheckRegistration();
                }
                // Removing the last profile closes this fragment, posts CmHome to the main thread
                // and sends event 8. Otherwise, when the deleted profile was current, the first
                // remaining profile becomes current.
                if (AngioCodeApplication.Users.isEmpty()) {
                  FrgUsers.this.CmCancel();
                  BaseApplication.RunOnMainThread(() -> MainActivity.ActMain.CmHome());
                  EvHandler.Send_OnCustomEvent(8, 0, 0, false, false);
                } else {
                  if (WasCurrent) {
                    MainActivity.ActMain.SelectUser(AngioCodeApplication.Users.get(0).Id);
                  }
                  mUserListAdapter.notifyDataSetChanged(); 
                }
              }
            }
              
            @Override
            public void OnCheckboxClicked(boolean checked) {
              DeleteCardUser = checked;
            }
          }
        );
      } 
    );
    // Runs after every menu item, synchronously. Callbacks such as the editor's fire later and use
    // SU directly rather than the marks.
    ClearSelectedInList();
    mUserListAdapter.notifyDataSetInvalidated();
    return Success;
  }
  @Override
  public void OnOptionsChange() {
    mUserListAdapter.notifyDataSetInvalidated();
  }

  @Override @SuppressLint("ClickableViewAccessibility")
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    lvUserProfilesList = FindChild(R.id.lvUserProfilesList);
    SetMainTitle(R.string.MSG_USERS);
    SetMainSubtitle(null);
    MainActivity.ActMain.SetToolbarButton(R.id.BTN_TB_MIDDLE, true, R.drawable.ic_plus, 0, R.string.MSG_ADD_USER );
    ClearSelectedInList();
    lvUserProfilesList.setOnTouchListener(new View.OnTouchListener() { 
      @Override
      public boolean onTouch(View v, MotionEvent ev) {
        // While manual user selection is disabled, each ACTION_DOWN is consumed and a toast
        // explains why, so item clicks never fire. Other events pass through.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !MainActivity.ActMain.swManuallySelectUser.isEnabled()) {
          MainUti.MessageToast(R.string.msgSelectUserLocked);
          return true;
        } else return false;
      }
    });
    mUserListAdapter = new AdpUserList(R.layout.item_users_list);
    lvUserProfilesList.setAdapter(mUserListAdapter);
    lvUserProfilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        int position = pos;
        // Marks only the tapped position; IsValidIndex bounds the loop to the shared list.
        for (int pn = 0; AngioCodeApplication.Users.IsValidIndex(pn); pn++) {
          AngioCodeApplication.Users.get(pn).SelectedInList = (position == pn);
        }
        mUserListAdapter.notifyDataSetInvalidated();
        APopupMenu PopUp = new APopupMenu(FrgUsers.this, R.menu.user_list);
        PopUp.setOnDismissListener(menu -> mUserListAdapter.notifyDataSetInvalidated());
        // Registration is enabled only with a connected device, an installed card and a tapped
        // profile that has no card user yet.
        PopUp.EnableMenuItem(R.id.IDC_REG_ON_MOBILE, MainActivity.DeviceConnected() && MainActivity.GetCard().IsInstalled() && (MainActivity.GetCardUser(AngioCodeApplication.Users.get(position)) == null));
        PopUp.show();
      }
    });
    // Scrolls to the current user's row.
    int CurUserIndex = AngioCodeApplication.Users.indexOf(MainActivity.CurUser);
    lvUserProfilesList.setSelection(CurUserIndex);

  }

  /**
   * Holds no copy of the profiles: count, items and ids come from AngioCodeApplication.Users at
   * each call, and the item id is the profile Id.
   */
  public class AdpUserList extends BaseAdapter {
    public final int mLayoutId;
    public final LayoutInflater mInflater;

    public AdpUserList(int LayoutId) {
      mLayoutId = LayoutId;
      mInflater = getLayoutInflater();
    }
    
    @Override
    public int getCount() {
      return AngioCodeApplication.Users.size();
    }

    @Override
    public Object getItem(int index) {
      return AngioCodeApplication.Users.get(index);
    }

    @Override
    public long getItemId(int index) {
      return AngioCodeApplication.Users.get(index).Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final UserProfile User = (UserProfile)getItem(position);
      boolean IsCurrent = (MainActivity.CurUser == User);
      final View view;
      if (convertView == null) {
        view = mInflater.inflate(mLayoutId, parent, false);
        // Avatar visibility is set only when a row is first inflated; recycled rows keep what they
        // had then.
        if (!MainActivity.ShowAvatars.get()) view.findViewById(R.id.imgFace).setVisibility(View.GONE);
      } else view = convertView;
      GUI._ShowChildren(view, IsCurrent? View.VISIBLE : View.INVISIBLE, R.id.imgSelectedUserMark);
      // Chooses the profile's own ImageId when nonzero, otherwise ic_m30 for Gender 0 and ic_w50
      // for any other value. It is 0 when avatars are off.
      int Id = MainActivity.ShowAvatars.get()? 
          ((User.ImageId != 0)? User.ImageId : ((User.Gender.get() == 0)? R.drawable.ic_m30 : R.drawable.ic_w50)) 
          : 0;
      GUI.SetChildPicture(view, R.id.imgFace, Id);
      // Under the night theme the image tint is removed.
      if (MainUti.IsAppNightTheme()) ((ImageView)view.findViewById(R.id.imgFace)).setImageTintList(null);
      ((TextView)view.findViewById(R.id.tvUserProfileItem)).setText(
          MainUti.ColorString(User.SelectedInList? MainUti.GetColor(R.color.CID_SELECTED_USER) : GUI.GetDefaultTextColor(), 
              "%s", User.FullName));
      // The age is computed against the current time on every bind.
      int Age = UserProfile.GetAge(User.Birthday, System.currentTimeMillis());
      int NumTests = User.TestResults.isEmpty()? User.NumTests : User.TestResults.size();
      GUI._SetChildText(view, R.id.tvUserAge, "%d %s, %d %s", Age, Uti.GetYearsString(Age), 
          NumTests, ACTest.GetTestsWord(NumTests));
      
      final MemoryCard.CardUser cUser = MainActivity.GetCardUser(User);
      
      // The device user number is shown only for profiles with a card user. It is coloured
      // CID_CUR_DEV_USER when the card user's INI is valid and its number equals the owner's
      // current one, for example UserNumber 2 with CurUserNumber 2.
      GUI._ShowChildren(view, (cUser != null)? View.VISIBLE : View.INVISIBLE, R.id.IDC_USER_NUMBER);
      if (cUser != null) {
        GUI._SetChildColor(view, R.id.IDC_USER_NUMBER, 
            (cUser.UserINI.IsValid && (cUser.UserNumber == cUser.owner.CurUserNumber))? 
                MainUti.GetColor(R.color.CID_CUR_DEV_USER) : GUI.GetDefaultTextColor());
        GUI._SetChildText(view, R.id.IDC_USER_NUMBER, Integer.toString(cUser.UserNumber));
      }
      // A cloud icon marks sync-enabled profiles, shown grey when CanINetSync is false.
      GUI._ShowChildren(view, User.IsSyncEnabled()? View.VISIBLE : View.INVISIBLE, R.id.imgCloud);
      if (User.IsSyncEnabled()) {
        GUI.SetChildPicture(view, R.id.imgCloud, AngioCodeApplication.CanINetSync()? R.drawable.ic_cloud : R.drawable.ic_cloud_gray);
      }
      return view;
    }
  }
}

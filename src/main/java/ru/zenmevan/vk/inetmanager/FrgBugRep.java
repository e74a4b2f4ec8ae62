/*
 * Form for writing a message to the developers, with persistent name and email fields and an
 * option to include the database. The three static options are also used by CrashActivity and read
 * by BugRepThread when a report is built. CmOk rejects an empty message, passes the trimmed text
 * to the caller through the fragment arguments, saves the settings and then runs the base OK
 * handling. onViewCreated turns the OK button into a toolbar send button and puts the cursor in
 * the first field that still needs input.
 */
package ru.zenmevan.vk.inetmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenmevan.angiocode.R;

import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.DICheckBox;
import ru.zenmevan.vk.mainuti.DIStringInput;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PStringOption;
import ru.zenmevan.vk.mainuti.ResponseEntry;
import ru.zenmevan.vk.ptoolbaractivity.ACFragment;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

public class FrgBugRep extends ACFragment
{
public static PStringOption SelfUserName = new PStringOption("SelfUserName", R.id.IDC_YOUR_NAME, "", R.string.MSG_YOUR_NAME, 1);
public static PStringOption SelfUserEmail = new PStringOption("SelfUserEmail", R.id.IDC_YOUR_EMAIL, "", R.string.MSG_YOUR_EMAIL, 1);
/**
 * Defaults to true, so the database is sent unless the user clears the box.
 */
public static PBoolOption IncludeDB = PBoolOption._PBoolOptionTrue("IncludeDB");
//---------------------------------------------------------------------------------------------

public FrgBugRep()
{
  super(R.layout.frg_bugrep, 4, new ResponseEntry[0]);

  AddChildren(SelfUserName.CreateIE(), SelfUserEmail.CreateIE(), new DICheckBox(IncludeDB, R.id.IDC_INCLUDE_DB),
    new DIStringInput(R.id.IDC_TEXT, R.string.MSG_MESSAGE, 1));
}
//---------------------------------------------------------------------------------------------

@Override
public void CmOk()
{
  // Copies the field values into their options; nothing is saved or returned if this fails.
  if (!AcquireData())
  {
    return;
  }

  // A message of only whitespace trims to empty and is rejected below.
  String Message = GetChildText(R.id.IDC_TEXT).trim();
  if (Message.isEmpty())
  {
    MainUti.ErrBox(R.string.MSG_EMPTY_MESSAGE);
    GiveFocus(R.id.IDC_TEXT);
    return;
  }

  // Stored before super.CmOk so the trimmed text is in the arguments when the base handler runs.
  GetArguments().putString("Message", Message);
  // Saves the name, email and database choice so they are filled in next time.
  AppSettings.Save();
  super.CmOk();
}
//---------------------------------------------------------------------------------------------

@Override
public void onViewCreated(View view, Bundle savedInstanceState)
{
  super.onViewCreated(view, savedInstanceState);

  SetMainTitle(R.string.MSG_MSG_DEVS);
  SetMainSubtitle(null);
  Button ButtonOk = GUI.<Button>_FindChild(this, R.id.BTN_OK);
  MainUti._assert_if_true(ButtonOk == null);
  if (ButtonOk != null)
  {
    PToolbarActivity.DoSetToolbarButton(ButtonOk, true, R.drawable.ic_send, R.string.MSG_SEND, 0);
  }

  // Focus goes to the name if it is empty, else to the email if that is empty, else to the
  // message.
  if (SelfUserName.get().isEmpty())
  {
    GiveFocus(SelfUserName.ResId);
  }
  else if (SelfUserEmail.get().isEmpty())
  {
    GiveFocus(SelfUserEmail.ResId);
  }
  else
  {
    GiveFocus(R.id.IDC_TEXT);
  }
}
//---------------------------------------------------------------------------------------------

}

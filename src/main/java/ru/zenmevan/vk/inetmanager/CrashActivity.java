/*
 * Shows a crash screen in place of the normal UI, where the user can send a crash report or leave.
 * The FrgCrash fragment reuses the static name and email options of FrgBugRep, so values entered
 * on either screen are shared. OK starts a crash-flagged BugRepThread, and when run() ends it
 * posts back to the main thread to show a toast and close. Cancel and closing both go through
 * onBackPressed, which exits the application.
 */
package ru.zenmevan.vk.inetmanager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenmevan.angiocode.R;

import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DIStringInput;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PFragment;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

public class CrashActivity extends BaseActivity
{

public static class FrgCrash extends PFragment
{
//---------------------------------------------------------------------------------------------

public FrgCrash()
{
  super(R.layout.frg_crash);

  AddChildren(
    FrgBugRep.SelfUserName.CreateIE(),
    FrgBugRep.SelfUserEmail.CreateIE(),
    new DIStringInput(R.id.IDC_TEXT, R.string.MSG_MESSAGE, 1));
}
//---------------------------------------------------------------------------------------------

@Override
public void CmCancel()
{
  super.CmCancel();
  // Routes Cancel through the activity's back handling, which ends in exitApplication.
  getActivity().onBackPressed();
}
//---------------------------------------------------------------------------------------------

@Override
public void onViewCreated(View view, Bundle savedInstanceState)
{
  super.onViewCreated(view, savedInstanceState);

  TextView View = findViewById(R.id.IDC_CRASH_TEXT);
  ColorString Text = new ColorString();
  Text.Append(R.color.CID_MB_ERROR, MainUti.Rstring(R.string.MSG_CRASH2), MainUti.ShortAppName);
  View.setText(Text);
  ((CrashActivity)getActivity()).getSupportActionBar().setTitle(R.string.MSG_APP_ERROR);

  // Captured so the listeners and the thread subclass below can reach this fragment.
  final FrgCrash crash = this;
  SetOnClick(R.id.BTN_CANCEL, new GUI.SimpleOnClickListener()
  {
    @Override
    public void OnClick()
    {
      crash.CmCancel();
    }
  });
  SetOnClick(R.id.BTN_OK, new GUI.SimpleOnClickListener()
  {
    @Override
    public void OnClick()
    {
      // AcquireData pulls the field values into their options and stops here if they are not
      // accepted.
      if (!crash.AcquireData())
      {
        return;
      }
      // Set before the thread starts because BugRepThread reads this flag to leave the database
      // out.
      BaseApplication.Crashed = true;
      // One report at a time: the button stays off while this one is being sent.
      crash.findViewById(R.id.BTN_OK).setEnabled(false);
      // The message goes in exactly as typed, untrimmed, and the true argument marks the report as
      // a crash.
      BugRepThread BugRep = new BugRepThread(crash.GetChildText(R.id.IDC_TEXT), true)
      {
        @Override
        public void run()
        {
          // Runs the whole report on this thread, so Sent is final by the time the callback is
          // posted.
          super.run();
          // Once the report is sent or has failed, back on the main thread, which stays free meanwhile.
          BaseApplication.RunOnMainThread(() ->
          {
            if (Sent)
            {
              MainUti.MessageToast(R.string.MSG_REPORT_SENT);
            }
            // The screen may have been left or recreated while the report was being sent.
            if (crash.isAdded())
            {
              // Closes the screen whether or not sending succeeded, and with it the application.
              crash.CmCancel();
            }
          });
        }
      };
      BugRep.start();
    }
  });
}
//---------------------------------------------------------------------------------------------

}
//=============================================================================================

public CrashActivity()
{
  MainUti.XLog("CrashActivity::CrashActivity()\n");
}
//---------------------------------------------------------------------------------------------

@Override
public void onBackPressed()
{
  super.onBackPressed();
  // Pops the back stack immediately so the crash fragment is removed before the application exits.
  getSupportFragmentManager().popBackStackImmediate();
  exitApplication();
}
//---------------------------------------------------------------------------------------------

@Override
public void onCreate(Bundle savedInstanceState)
{
  AppCompatDelegate Delegate = getDelegate();
  // The theme is applied before super.onCreate so the views it creates already use it.
  PToolbarActivity.ApplyDayNightTheme(Delegate);
  super.onCreate(savedInstanceState);
  setContentView(R.layout.crash_activity);
  // On recreation the fragment manager restores FrgCrash itself, and adding it again would stack a
  // second copy.
  if (savedInstanceState == null)
  {
    FragmentManager Manager = getSupportFragmentManager();
    FragmentTransaction Transaction = Manager.beginTransaction();
    FrgCrash fragment = new FrgCrash();
    Transaction.replace(R.id.IDC_FCRASH_ID, fragment);
    Transaction.commit();
  }
}
//---------------------------------------------------------------------------------------------

}

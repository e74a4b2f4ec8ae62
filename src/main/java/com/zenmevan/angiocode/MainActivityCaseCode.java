/*
 * Commands for the options menu and navigation drawer, one per kind, run by MainUti.ExecuteSwitch
 * from MainActivity. Selection commands change the check flags of CurUser's results. The others
 * open fragments, disconnect and reopen the device list, show trends, or build the About text with
 * device and firmware details. Any kind above ABOUT asks the app to exit.
 */
package com.zenmevan.angiocode;

import android.content.pm.ActivityInfo;

import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.inetmanager.FrgBugRep;
import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.ptoolbaractivity.FrgAbout;

public final class MainActivityCaseCode implements MainUti.CaseCode {
	public static final int CANCEL_SELECTION = 0;
	public static final int SELECT_ALL = 1;
	public static final int DELETE_SELECTED = 2;
	public static final int INVERT_SELECTION = 3;
	public static final int SHOW_AS_TABLE = 4;
	public static final int SETTINGS = 5;
	public static final int USERS = 6;
	public static final int DEVICES = 7;
	public static final int TRENDS = 8;
	public static final int HELP = 9;
	public static final int BUG_REPORT = 10;
	public static final int ABOUT = 11;
	public static final int EXIT = 12;

	public final int kind;
	public final MainActivity activity;

	@Override
	public final void Execute() {
		switch (kind) {
			case CANCEL_SELECTION:
				activity.UnselectAllResults();
				break;
			case SELECT_ALL:
				activity.CheckAllResults(true);
				break;
			case DELETE_SELECTED:
				activity.CmDeleteSelected();
				break;
			case INVERT_SELECTION:
				// Flips each row's check under the list lock and redraws the rows in place.
				synchronized (MainActivity.CurUser.TestResults) {
					for (TestResult TestResult: MainActivity.CurUser.TestResults) {
						TestResult.CheckedInList ^= true;
					}
					activity.DataSetChanged(false);
				}
				break;
			case SHOW_AS_TABLE:
				activity.SetFragment(new FrgResultsTable(), false, 0, null);
				break;
			case SETTINGS:
				MainActivity.IsMemoryCardValid(true);
				activity.UnselectAllResults();
				activity.SetFragment(new FrgSettings(), false, R.id.IDC_SETTINGS, null);
				break;
			case USERS:
				activity.CmHome();
				activity.SetFragment(new FrgUsers(), false, R.id.IDC_USERS, null);
				break;
			case DEVICES:
				// Disconnects first, then stops the search; the SHOW_DEVICES callback opens the
				// device list.
				MainActivity.DisconnectDevice();
				MainActivity.BTList.StopScan(0, new MainActivityCallback(activity, MainActivityCallback.SHOW_DEVICES));
				break;
			case TRENDS:
				// Trends need at least two results. Outside landscape (any orientation code but
				// 0), the event id is left for the recreated activity and landscape is requested;
				// in landscape the event is sent at once.
				if (MainActivity.CurUser.TestResults.size() < 2) {
					MainUti.MessageBoxEx(activity, 257, R.string.MSG_INFO, R.string.MSG_NO_TRENDS, null);
				} else if (GUI.GetScreenOrientation() != 0) {
					// EVT_DO_TRENDS is sent once the activity is recreated in landscape
					BaseActivity.EventIdOnCreate = 10011;
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					EvHandler.Send_OnCustomEvent(10011, 0, 0, false, false);
				}
				break;
			case HELP:
				activity.ShowHelp(null);
				break;
			case BUG_REPORT:
				FrgBugRep BugRep = new FrgBugRep();
				activity.SetFragment(BugRep, false, R.id.IDC_BUGREP, new CallbackDispatcher(BugRep));
				break;
			case ABOUT:
				FrgAbout About = new FrgAbout();
				String Text = "";
				// The device block is added only when the device is online; otherwise the About
				// text stays empty.
				if (MainActivity.DeviceOnline()) {
					AngioCodeDevice Device = MainActivity.Device;
					ProtAngioscan Prot = MainActivity.ProtAS;
					Text += MainUti.fsstr(R.string.MSG_ABOUT_DEVICE, new Object[]{Device.DeviceName,
						Device.SerialNumber, Prot.BootVersionString, Prot.TargetVersionString});
					String Warning;
					// For the warning, high and low parts are compared separately. E.g. app 2.5
					// against device 2.3 gives the new-firmware warning in the warning colour. An
					// app version below the device's (2.3 against 2.5, or 2.9 against 3.0) sets
					// OldFirmware, whose message and error colour replace any warning.
					if (Prot.ApkTargetVersionHigh <= Prot.DeviceTargetVersionHigh
							&& Prot.ApkTargetVersionLow <= Prot.DeviceTargetVersionLow) {
						Warning = null;
					} else {
						Warning = MainUti.fsstr(R.string.MSG_NEW_FIRMWARE,
							new Object[]{Prot.DeviceTargetVersionHigh, Prot.DeviceTargetVersionLow,
							Prot.ApkTargetVersionHigh, Prot.ApkTargetVersionLow});
					}
					boolean OldFirmware = Prot.ApkTargetVersionHigh < Prot.DeviceTargetVersionHigh
							|| Prot.ApkTargetVersionHigh == Prot.DeviceTargetVersionHigh
							&& Prot.ApkTargetVersionLow < Prot.DeviceTargetVersionLow;
					if (OldFirmware) {
						Warning = MainUti.fsstr(R.string.MSG_OLD_FIRMWARE,
							new Object[]{Prot.ApkTargetVersionHigh, Prot.ApkTargetVersionLow});
					}
					if (Warning != null) {
						// When a warning is present, the first condition can only hold if
						// OldFirmware is true. The shown colour is therefore the warning colour,
						// or the error colour for old firmware.
						int ColorId = Prot.ApkTargetVersionHigh <= Prot.DeviceTargetVersionHigh
							&& Prot.ApkTargetVersionLow <= Prot.DeviceTargetVersionLow ? 0 : R.color.CID_TBAR_VER_WARN;
						if (OldFirmware) {
							ColorId = R.color.CID_TBAR_VER_ERROR;
						}
						ColorString Colored = MainUti.ColorStringCid(ColorId, Warning);
						About.GetArguments().putCharSequence("FirmwareWarn", Colored);
					}
				}
				About.GetArguments().putString("Text", Text);
				activity.SetFragment(About, false, R.id.IDC_ABOUT, null);
				break;
			default:
				activity.RequestExit();
				break;
		}
	}

	public MainActivityCaseCode(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
}

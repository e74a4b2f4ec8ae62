/*
 * Runnable steps of MainActivity, one per kind, most posted to the main thread with
 * RunOnMainThread; BOOT_DEVICE is instead the body of BootThread. Together they chain the device
 * and test flows: RUN_TEST leads to FrgPressure or OnPressureOk, and PERFORM_TEST leads to
 * DoPerformTest. CM_DEVICES leads to the device list, and the default case serves SELECT_DEVICE.
 */
package com.zenmevan.angiocode;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;

import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.TimedTrigger;

public final class MainActivityTask implements Runnable {
	public static final int BOOT_DEVICE = 0;
	public static final int CM_DEVICES = 1;
	public static final int CM_FIRST_RUN = 2;
	public static final int DO_HOME = 3;
	public static final int ON_DEVICE_FOUND = 4;
	public static final int RUN_TEST = 5;
	public static final int PERFORM_TEST = 6;
	public static final int FW_UPDATE_END = 7;
	public static final int DISPLAY_USER_NAME = 8;
	public static final int PRESSURE_OK = 9;
	public static final int SELECT_DEVICE = 10;

	private static final int MIN_USER_AGE = 18;

	public final int kind;
	public final MainActivity activity;

	@Override
	public final void run() {
		switch (kind) {
			case BOOT_DEVICE:
				// If boot fails, it waits up to 1000 ms in 100 ms steps for a flash dialog to
				// appear. If one does, FW_UPDATE_END closes it and a failure toast shows.
				// Afterwards a saved ForceTargetUpdate value is restored and the title refreshed
				// on the main thread.
				boolean Result = MainActivity.Device.Prot.Boot();
				if (!Result) {
					TimedTrigger T = new TimedTrigger(1000L);
					while (!T.Test()) {
						if (activity.FlashUpdateDialog != null) {
							BaseApplication.RunOnMainThread(new MainActivityTask(activity, FW_UPDATE_END));
							MainUti.MessageToast(R.string.MSG_FW_FAILED, new Object[0]);
							break;
						}
						SystemClock.sleep(100);
					}
				}
				if (MainActivity.UseSavedForceTargetUpdate) {
					MainActivity.UseSavedForceTargetUpdate = false;
					ProtAngioscan.ForceTargetUpdate.set(MainActivity.SavedForceTargetUpdate);
				}
				BaseApplication.RunOnMainThread(() -> activity.DisplayUserName());
				break;
			case CM_DEVICES:
				MainActivity.DisconnectDevice();
				MainActivity.BTList.StopScan(0, new MainActivityCallback(activity, MainActivityCallback.SHOW_DEVICES));
				break;
			case CM_FIRST_RUN:
				activity.SetFragment(new FrgFirstRun(), false, 0,
					new MainActivityCallback(activity, MainActivityCallback.FIRST_RUN_DONE));
				break;
			case DO_HOME:
				activity.CmHome();
				break;
			case ON_DEVICE_FOUND:
				activity.OnDeviceFound();
				break;
			case RUN_TEST:
				if (AngioCodeApplication.UsePressure) {
					activity.SetFragment(new FrgPressure(), false, 0,
						new MainActivityCallback(activity, MainActivityCallback.PRESSURE_DONE));
				} else {
					activity.OnPressureOk();
				}
				break;
			case PERFORM_TEST:
				// All three flags are cleared before the age check, so a new test can be started
				// later and no old power-off stays armed.
				MainActivity.TestEndChecksPending = false;
				MainActivity.TestPending = false;
				MainActivity.PowerOffPending = false;
				// Users under MIN_USER_AGE get a warning whose dismissal still runs DoPerformTest;
				// a user aged 17 sees it, one aged 18 does not.
				if (UserProfile.GetAge(MainActivity.CurUser.Birthday, System.currentTimeMillis()) < MIN_USER_AGE) {
					MainUti.MessageBoxEx(MainUti.TopActivity, 257, MainUti.Rstring(R.string.MSG_WARNING),
						MainUti.fsstr(R.string.msgUserIsTooYoung, new Object[]{MIN_USER_AGE}),
						new MainActivityDismissDialog(activity));
				} else {
					activity.DoPerformTest();
				}
				break;
			case FW_UPDATE_END:
				if (activity.FlashUpdateDialog != null) {
					activity.FlashUpdateDialog.dismiss();
					activity.FlashUpdateDialog = null;
				}
				MainUti.TopActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			case DISPLAY_USER_NAME:
				activity.DisplayUserName();
				break;
			case PRESSURE_OK:
				activity.OnPressureOk();
				break;
			// SELECT_DEVICE waits for boot, then selects silently when a device already exists.
			default:
				activity.WaitBootEnd();
				activity.SelectDevice(MainActivity.Device != null);
				break;
		}
	}

	public MainActivityTask(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
}

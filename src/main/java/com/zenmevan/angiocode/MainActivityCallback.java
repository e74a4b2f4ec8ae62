/*
 * One object per use, whose kind picks the behaviour when MainActivity hands it to a button, a
 * search stop or a fragment. OnClick starts a new test for NEW_TEST and runs the first internet
 * notice for any other kind. OnResult closes fragment flows: FIRST_RUN_DONE exits on 2 but still
 * sends EVT_FINISH_FIRST_RUN. INSTRUCTIONS_DONE selects a device on 10 and cancels the test on 2.
 * DEVICES_DONE cancels unless the result is 1, and remaining kinds post PRESSURE_OK on 1. Execute
 * opens the device list whatever the kind.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.ble.BTDeviceList;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.PAbstractHandler;

public final class MainActivityCallback
	implements GUI.SimpleOnClickListener, PAbstractHandler, FragmentResult {
	public static final int NEW_TEST = 0;
	public static final int INET_NOTIFY = 1;
	public static final int SHOW_DEVICES = 2;
	public static final int FIRST_RUN_DONE = 3;
	public static final int INSTRUCTIONS_DONE = 4;
	public static final int DEVICES_DONE = 5;
	public static final int PRESSURE_DONE = 6;

	public final int kind;
	public final MainActivity activity;

	/**
	 * Used as the SHOW_DEVICES handler given to StopScan.
	 */
	@Override
	public void Execute(Object[] params) {
		activity.SetFragment(new FrgDevices(), false, R.id.IDC_DEVICES,
			new MainActivityCallback(activity, DEVICES_DONE));
	}

	@Override
	public void OnClick() {
		switch (kind) {
			case NEW_TEST:
				if (!MainActivity.RememberDevice.get()) {
					BTDeviceList.SelDeviceKey.set("");
				}
				if (!AppSettings.FirstRun.get()) {
					activity.UnselectAllResults();
					// TestPending is set before RUN_TEST is posted, so a second tap during a start
					// or a test is ignored.
					if (!MainActivity.TestPending && !MainActivity.TestInProgress) {
						MainActivity.TestPending = true;
						BaseApplication.RunOnMainThread(new MainActivityTask(activity, MainActivityTask.RUN_TEST));
					}
				}
				break;
			default:
				if (!activity.INetNotifications.isEmpty()) {
					activity.INetNotifications.get(0).Action();
				}
				break;
		}
	}

	@Override
	public void OnResult(int Result) {
		switch (kind) {
			case FIRST_RUN_DONE:
				if (Result == 2) {
					activity.exitApplication();
				}
				// EVT_FINISH_FIRST_RUN
				EvHandler.Send_OnCustomEvent(10007, 0, 0, false, false);
				break;
			case INSTRUCTIONS_DONE:
				if (Result == 10) {
					BaseApplication.RunOnMainThread(new MainActivityTask(activity, MainActivityTask.SELECT_DEVICE));
				}
				if (Result == 2) {
					MainActivity.TestPending = false;
				}
				break;
			case DEVICES_DONE:
				if (MainActivity.Device == null) {
					activity.SetSubtitle(null);
					MainActivity.Device = null;
				}
				if (Result != 1) {
					MainActivity.TestPending = false;
				}
				break;
			default:
				if (Result == 1) {
					BaseApplication.RunOnMainThread(new MainActivityTask(activity, MainActivityTask.PRESSURE_OK));
				}
				break;
		}
	}

	public MainActivityCallback(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
}

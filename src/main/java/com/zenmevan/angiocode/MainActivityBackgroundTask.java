/*
 * Two shared Runnable instances, picked by kind. POLL_RSSI is the body of RSSIThread: once that
 * field is set, it asks the device for RSSI every 2000 ms while the interface is Bluetooth LE and
 * the device is online. It ends when the app exits or the thread is told to stop. KILL_LOOPER runs
 * KillLooper.DEFAULT through the root window's decor view queue.
 */
package com.zenmevan.angiocode;

import android.os.SystemClock;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.ptoolbaractivity.KillLooper;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;

/**
 * POLL_RSSI polls RSSI. KILL_LOOPER posts KillLooper.DEFAULT to the root activity's window.
 */
public final class MainActivityBackgroundTask implements Runnable {
	public static final MainActivityBackgroundTask POLL_RSSI = new MainActivityBackgroundTask(0);
	public static final MainActivityBackgroundTask KILL_LOOPER = new MainActivityBackgroundTask(1);
	public final int kind;

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				// Polls the signal strength of a Bluetooth device
				while (MainActivity.RSSIThread == null) {
					SystemClock.sleep(100);
				}
				while (!BaseApplication.Exiting && !MainActivity.RSSIThread.__ShouldTerminate) {
					if (MainActivity.DevInterfaceType.get() == 0 && MainActivity.DeviceOnline()) {
						MainActivity.Device.EX.ReadRSSI();
					}
					SystemClock.sleep(2000);
				}
				break;
			default:
				ToolbarApplication.RootActivity.getWindow().getDecorView()
					.post(KillLooper.DEFAULT);
				break;
		}
	}

	public MainActivityBackgroundTask(int kind) {
		this.kind = kind;
	}
}

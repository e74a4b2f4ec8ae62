package com.zenmevan.angiocode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.FingerDevice;

/**
 * The app's start in this host (README): `mvn test -Dtest=Start`. Launches the app as Android
 * does, writes target/screen.png and prints the texts on screen. With -Dstart.device=ble or usb,
 * the finger device stand-in (stubs/FingerDevice) is near the phone: Devices finds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
	shadows = {HostSystemClock.class, FingerDevice.GattLink.class, FingerDevice.UsbLink.class})
public class Start {

	@Test
	public void Run() throws Exception {
		DeviceHost.Attach(System.getProperty("start.device"));
		MainActivity act = AppHost.Start();
		AppHost.Pump(Long.getLong("start.wait", 2000));
		File png = new File(System.getProperty("start.screen", "target/screen.png"));
		AppHost.SavePng(act, png);
		System.out.println("== Screen: " + png.getAbsolutePath());
		for (String t : AppHost.ScreenTexts(act))
			System.out.println(t);
	}
}

package com.zenmevan.angiocode;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import stubs.FingerDevice;

/**
 * The finger device stand-in (stubs/FingerDevice) near the phone, over Bluetooth LE or USB, as the
 * start's -Dstart.device=ble|usb and the device tests attach it.
 */
final class DeviceHost {

	static final String BLE_NAME = "AngioCode-301@AC", ADDRESS = "00:80:E1:26:14:C7";
	static final String USB_NAME = "AngioCode-301", SERIAL = "AC3010000123";
	static final int RSSI = -67;

	/**
	 * The phone as its user has set it up for the app's Bluetooth: LE support, location on, the
	 * permissions the app asks for granted, and Bluetooth on or off.
	 */
	static BluetoothAdapter PhoneBluetooth(boolean on) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(on);
		return adapter;
	}

	/** Attaches the stand-in as the start's option names it: "ble", "usb", or nothing for null. */
	static FingerDevice Attach(String kind) {
		if ("ble".equals(kind)) {
			PhoneBluetooth(true);
			FingerDevice device = new FingerDevice(BLE_NAME);
			device.Advertise(ADDRESS, RSSI);
			return device;
		}
		if ("usb".equals(kind)) {
			FingerDevice device = new FingerDevice(USB_NAME);
			device.PlugIn(SERIAL);
			return device;
		}
		return null;
	}
}

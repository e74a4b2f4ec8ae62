package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.DeviceInfos;
import ru.zenmevan.vk.devices.ble.BTDeviceList;
import ru.zenmevan.vk.devices.protangiocode.ACTest;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.devices.usb.USBDeviceList;
import ru.zenmevan.vk.mainuti.MainUti;
import stubs.FingerDevice;

/** Jobs 5 and 6 over Bluetooth LE and USB, with the finger device stand-in of stubs/. */
@Config(shadows = {FingerDevice.GattLink.class, FingerDevice.UsbLink.class})
public class BleUsbDeviceTest extends AppTest {

	/** The class's tests share one process: each starts as a fresh install. */
	@Before
	public void Fresh() {
		FreshData();
		// The stand-in replays the demo's recording, at the speed the demo's test menu sets: 5x.
		ACTest.SimulationAccel.set(2);
	}

	@After
	public void End() {
		DemoHost.Close();
	}

	@Test
	public void BleDeviceIsListedConnectedAndBooted() throws Exception {
		MainActivity act = FirstUser("Ble", "Tester");
		// Two advertisers of the device's service nearby, one not named as the app's devices are;
		// the phone's Bluetooth is off.
		BluetoothAdapter adapter = DeviceHost.PhoneBluetooth(true);
		new FingerDevice(DeviceHost.BLE_NAME).Advertise(DeviceHost.ADDRESS, DeviceHost.RSSI);
		new FingerDevice("PulseBand-2@PB").Advertise("00:80:E1:26:14:C8", -50);
		shadowOf(adapter).setEnabled(false);

		// Bluetooth asks to be turned on; once it is, the scan lists the device with its signal.
		Drawer(act, R.id.IDC_DEVICES);
		AwaitFragment(act, FrgDevices.class);
		Click(act, R.id.IDC_BLUETOOTH);
		ShadowActivity.IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, null);
		Listed(act);
		List<String> texts = AppHost.ScreenTexts(act);
		assertTrue(texts.toString(), texts.contains("AngioCode-301, S/N: AC-398535: -67 dBm"));
		// The other one was found, and left out for its name.
		assertTrue(AppLog().contains("Found device: Name: \"PulseBand-2@PB\""));
		assertEquals(1, ((RadioGroup)Screen(act).findViewById(R.id.IDG_DEVICES)).getChildCount());

		Boot(act);
		assertEquals(0, MainActivity.DevInterfaceType.get());
		assertEquals(DeviceHost.ADDRESS + "_" + DeviceHost.BLE_NAME, BTDeviceList.SelDeviceKey.get());
		ProtAngioscan prot = MainActivity.ProtAS;
		assertTrue(prot.BootComplete && prot.SignatureMatch);
		assertEquals("AngioCode-301", MainActivity.Device.DeviceName);
		// The signal strength is read every 2 s and shown in the subtitle.
		Await("rssi", () -> "AngioCode-301: -67 dBm".equals(String.valueOf(act.TBar.getSubtitle())));
	}

	@Test
	public void BleTestRunSavesAResult() {
		MainActivity act = FirstUser("Ble", "Tester");
		DeviceHost.Attach("ble");
		Drawer(act, R.id.IDC_DEVICES);
		AwaitFragment(act, FrgDevices.class);
		Click(act, R.id.IDC_BLUETOOTH);
		Listed(act);
		Boot(act);
		RunTest(act);
	}

	@Test
	public void UsbDeviceIsListedConnectedAndRunsATest() {
		MainActivity act = FirstUser("Usb", "Tester");
		// Plugged in: a device not named as the app's devices are, and the finger device.
		new FingerDevice("Flash Disk").PlugIn("FD0001");
		DeviceHost.Attach("usb");

		Drawer(act, R.id.IDC_DEVICES);
		AwaitFragment(act, FrgDevices.class);
		Click(act, R.id.IDC_USB);
		Listed(act);
		List<String> texts = AppHost.ScreenTexts(act);
		assertTrue(texts.toString(), texts.contains("AngioCode-301, S/N: " + DeviceHost.SERIAL));
		assertFalse(texts.toString(), texts.toString().contains("Flash Disk"));
		Boot(act);
		assertEquals(1, MainActivity.DevInterfaceType.get());
		assertTrue(MainActivity.ProtAS.BootComplete);
		assertEquals("USB: AngioCode-301", String.valueOf(act.TBar.getSubtitle()));
		RunTest(act);
	}

	@Test
	public void PhoneWithoutBleListsUsbForASavedBluetoothChoice() {
		MainActivity act = FirstUser("Usb", "Tester");
		// A phone with no Bluetooth LE (location on), the device on USB; the saved choice is Bluetooth.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		DeviceHost.Attach("usb");
		MainActivity.DevInterfaceType.set(0);
		try {
			// The device list opens on USB, with Bluetooth disabled and no Bluetooth scan.
			Drawer(act, R.id.IDC_DEVICES);
			AwaitFragment(act, FrgDevices.class);
			View s = Screen(act);
			assertEquals(R.id.IDC_USB, ((RadioGroup)s.findViewById(R.id.IDG_INTERFACE)).getCheckedRadioButtonId());
			assertFalse(s.findViewById(R.id.IDC_BLUETOOTH).isEnabled());
			Listed(act);
			assertEquals(View.INVISIBLE, s.findViewById(R.id.IDC_SCANNING_MSG).getVisibility());
		} finally {
			MainActivity.DevInterfaceType.set(MainActivity.DevInterfaceType.DefaultValue);
		}
	}

	/** The stand-in, with its answer to SET_EXCHANGE naming a target the app does not know. */
	static class OtherTarget extends FingerDevice {
		OtherTarget() {
			super(DeviceHost.USB_NAME);
		}

		@Override
		protected byte[] Answer(byte[] frame) {
			byte[] reply = super.Answer(frame);
			if ((MainUti.ExtractUint32(frame, 4) & 0xe0ffffff) == 0x80000007)
				reply[8] ^= 0x55;
			return reply;
		}
	}

	@Test
	public void TargetOutsideValidTargetIdsFailsTheBoot() throws Exception {
		MainActivity act = FirstUser("Usb", "Tester");
		new OtherTarget().PlugIn(DeviceHost.SERIAL);
		// Connected as OnDeviceFound connects it, then booted as its boot thread does.
		MainActivity.Device = new ACodeUSBDevice(new DeviceInfo(DeviceHost.SERIAL, DeviceHost.USB_NAME, null, 1), act);
		ProtAngioscan prot = MainActivity.ProtAS;
		assertFalse(prot.Boot());

		assertEquals(0xDADA0102 ^ 0x55, prot.TargetId);
		assertFalse(prot.BootComplete);
		// Event 1009 with a failed boot: DeferredAction disconnects the device.
		assertNull(MainActivity.Device);
		assertTrue(AppLog().contains("Boot failed: Failed to set exchange / get status"));
	}

	/**
	 * Robolectric's GATT connection as a phone runs reliable writes: the execute that ends one
	 * fails unless a transaction was begun before the packet was written.
	 */
	@Implements(BluetoothGatt.class)
	public static class ReliableGatt extends FingerDevice.GattLink {
		boolean Begun;

		@Implementation
		@Override
		protected boolean beginReliableWrite() {
			Begun = true;
			return super.beginReliableWrite();
		}

		@Implementation
		@Override
		protected boolean executeReliableWrite() {
			boolean begun = Begun;
			Begun = false;
			return begun && super.executeReliableWrite();
		}
	}

	@Test
	@Config(shadows = ReliableGatt.class)
	public void BleWritesEachPacketInItsReliableWrite() {
		MainActivity act = AppHost.Start();
		DeviceHost.PhoneBluetooth(true);
		BluetoothDevice device = new FingerDevice(DeviceHost.BLE_NAME).Advertise(DeviceHost.ADDRESS, DeviceHost.RSSI);
		MainActivity.Device = new ACodeBLEDevice(new DeviceInfo(DeviceHost.ADDRESS, DeviceHost.BLE_NAME, device, 1), act);
		Await("connected", () -> !MainActivity.Device.ConnectionPending);
		// GET_STATUS goes out in one reliable write, and the device answers it.
		assertTrue(MainActivity.ProtAS.GetStatus());
	}

	/** Robolectric's USB connection, where a claim fails once, as while a driver holds the interface. */
	@Implements(UsbDeviceConnection.class)
	public static class ClaimedOnce extends FingerDevice.UsbLink {
		static boolean Held;

		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			if (Held)
				return Held = false;
			return super.claimInterface(usbInterface, force);
		}
	}

	@Test
	@Config(shadows = ClaimedOnce.class)
	public void UsbConnectPassesADeviceWithoutSerialAndRetriesAFailedClaim() {
		MainActivity act = AppHost.Start();
		new FingerDevice(DeviceHost.USB_NAME).PlugIn(DeviceHost.SERIAL);
		// A device named as the app's that reports no serial number; the phone lists it first.
		UsbDevice bare = new UsbDevice.Builder("/dev/bus/usb/001/006", 1155, 0xA01F, 0, 0, 0, "ZenmeVan",
			"AngioCode-302", "1.00", new UsbConfiguration[0], null, false, false, false, false, false)
			.build(new IUsbSerialReader.Stub() {
				@Override
				public String getSerial(String packageName) {
					return null;
				}
			});
		shadowOf((UsbManager)act.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(bare, true);
		DeviceInfos infos = new DeviceInfos();
		new USBDeviceList(infos);
		assertEquals(1, infos.size());
		assertEquals(DeviceHost.SERIAL, infos.get(0).Key);

		// The first attempt finds the device but cannot claim it; the next, as ReInit makes it,
		// connects.
		ClaimedOnce.Held = true;
		MainActivity.Device = new ACodeUSBDevice(infos.get(0), act);
		assertTrue(MainActivity.Device.ConnectionPending);
		MainActivity.Device.EX.Connect(infos.get(0), true);
		assertFalse(MainActivity.Device.ConnectionPending);
	}

	@Test
	public void StoppedScanUnregistersItsReceiver() {
		AppHost.Start();
		DeviceHost.PhoneBluetooth(true);
		BTDeviceList scan = new BTDeviceList();
		assertTrue(scan.StartScan(new DeviceInfos(), false, 0));
		scan.StopScan(2, null);
		assertFalse(shadowOf(RuntimeEnvironment.getApplication())
			.getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).contains(scan));
	}

	@Test
	public void EqualDeviceInfosHashAlike() {
		DeviceInfo seen = new DeviceInfo(DeviceHost.ADDRESS, DeviceHost.BLE_NAME, null, 1);
		assertTrue(new HashSet<>(Collections.singleton(seen))
			.contains(new DeviceInfo(DeviceHost.ADDRESS, DeviceHost.BLE_NAME, null, 2)));
	}

	/** The device list once it shows one device. */
	private static void Listed(MainActivity act) {
		RadioGroup list = Screen(act).findViewById(R.id.IDG_DEVICES);
		Await("device listed", () -> list.getChildCount() == 1);
	}

	/** OK on the device list: returns once the device has booted and the home screen is back. */
	private static void Boot(MainActivity act) {
		Click(act, R.id.BTN_OK);
		assertTrue("booted", DemoHost.Serve(() -> Booted(act), 20000));
	}

	/** New test, Skip on the instructions, the test to its end: one Results row, shown on FrgTest. */
	private static void RunTest(MainActivity act) {
		int rows = AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Results");
		Click(act, R.id.IDC_NEW_TEST);
		AwaitFragment(act, FrgInstructions.class);
		DemoHost.Page(act, R.id.BTN_SKIP);
		AwaitFragment(act, FrgTest.class);
		DemoHost.Finish(act);
		assertEquals("100%", DemoHost.Text(act, R.id.IDC_PERCENT));
		assertEquals(rows + 1, (int)AngioCodeApplication.DBase.GetQueryResult("select Count(*) from Results"));
		TestResult saved = MainActivity.CurUser.TestResults.get(0);
		assertEquals(FrgTest.TResult.CreationDate, saved.CreationDate);
		assertTrue(saved.GetResultItemCount() > 0);
	}
}

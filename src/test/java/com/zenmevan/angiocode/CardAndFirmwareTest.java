package com.zenmevan.angiocode;

import static com.zenmevan.angiocode.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.MainUti;
import stubs.FingerDevice;

/**
 * Jobs 14, 15 and 16 over USB, with the finger device stand-in of stubs/: the device's memory card
 * (card tests imported, device users, device settings, format) and its firmware update.
 */
@Config(shadows = FingerDevice.UsbLink.class)
public class CardAndFirmwareTest extends AppTest {

	@Before
	public void Fresh() {
		FreshData();
	}

	@After
	public void End() {
		DemoHost.Close();
	}

	@Test
	public void BootImportsTheCardTestsOfKnownUsers() {
		MainActivity act = FirstUser("Card", "Tester");
		FingerDevice device = new FingerDevice(DeviceHost.USB_NAME).InsertCard();
		long taken = Time(2024, 3, 5, 10, 20, 30);
		device.PutFile("\\USERS\\1\\user.ini", "[USER]\nLastName=Card\nFirstName=Tester\nBirthday=1980-05-17\n"
			+ "Height=168\nWeight=61\n", taken);
		device.PutFile("\\USERS\\1\\T0001.IDX", "[TestResults]\nSysP=125\nDiaP=82\nHR=71\nSpO2=97\n", taken);
		// A second test of the user's, deleted on the phone before: in the recycle bin.
		long recycled = Time(2024, 3, 4, 9, 0, 0);
		device.PutFile("\\USERS\\1\\T0000.IDX", "[TestResults]\nHR=64\n", recycled);
		AngioCodeApplication.DBase.DB.execSQL("insert into RecycledResults (Login, CreationDate) values ('', ?)",
			new Object[] {recycled});
		device.PutFile("\\USERS\\2\\user.ini", "[USER]\nLastName=Other\nFirstName=Person\nBirthday=1970-01-02\n"
			+ "email=other@example.com\n", taken);
		device.PlugIn(DeviceHost.SERIAL);

		Connect(act);
		String prompt = Answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(act.getString(R.string.MSG_NEW_USERS, 1), prompt);
		assertEquals(1, MainActivity.CurUser.TestResults.size());
		TestResult imported = MainActivity.CurUser.TestResults.get(0);
		assertEquals(taken, imported.CreationDate);
		assertEquals(71, imported.FindResult("HR").Value, 0);
		// Both are gone from the card (DelTestsOnSD).
		assertNull(device.FileText("\\USERS\\1\\T0001.IDX"));
		assertNull(device.FileText("\\USERS\\1\\T0000.IDX"));
	}

	@Test
	public void RegisteringAUserWritesItsUserIniAndDeviceUsersDeleteIt() {
		MainActivity act = FirstUser("Card", "Tester");
		FingerDevice device = new FingerDevice(DeviceHost.USB_NAME).InsertCard();
		device.PlugIn(DeviceHost.SERIAL);
		Connect(act);

		// Users, a tap on the user's row, Register on the device: the first free slot, OK.
		Drawer(act, R.id.IDC_USERS);
		AwaitFragment(act, FrgUsers.class);
		Touch(Row(act, R.id.lvUserProfilesList, 0), false);
		Popup(act, R.id.IDC_REG_ON_MOBILE);
		AwaitFragment(act, FrgDeviceUsers.class);
		Click(act, R.id.BTN_OK);
		AwaitFragment(act, FrgUsers.class);
		String ini = device.FileText("\\USERS\\1\\user.ini");
		assertTrue(ini, ini.contains("LastName=Card") && ini.contains("FirstName=Tester") && ini.contains("Birthday=1980-05-17"));
		assertTrue(MainActivity.GetCardUser(MainActivity.CurUser).IsRegistered());

		// Settings, the device tab, Users (slots 1 to 9): a tap on the empty last slot stays; a tap on
		// the current device user's row opens that user's results at home.
		DeviceTab(act).findViewById(R.id.IDC_USERS).performClick();
		AwaitFragment(act, FrgDeviceUsers1.class);
		ListView slots = Screen(act).findViewById(R.id.IDC_USER_LIST);
		slots.setSelection(slots.getCount() - 1);
		AppHost.Pump(200);
		Touch(slots.getChildAt(slots.getChildCount() - 1), false);
		assertTrue(act.CurFragment instanceof FrgDeviceUsers1);
		slots.setSelection(0);
		AppHost.Pump(200);
		Touch(Row(act, R.id.IDC_USER_LIST, 0), false);
		Await("home", () -> act.CurFragment == null);

		// Again, a long press on the user's row, Delete from the device.
		DeviceTab(act).findViewById(R.id.IDC_USERS).performClick();
		AwaitFragment(act, FrgDeviceUsers1.class);
		Touch(Row(act, R.id.IDC_USER_LIST, 0), true);
		Popup(act, R.id.IDC_DEL_DEV_USER);
		assertEquals(act.getString(R.string.MSG_DEL_DEV_USER1, "Card Tester", ""), Answer(DialogInterface.BUTTON_POSITIVE));
		assertNull(device.FileText("\\USERS\\1\\user.ini"));
		assertNull(MainActivity.GetCardUser(MainActivity.CurUser));
	}

	@Test
	public void DeviceSettingsOkWritesSystemIniAndFormatEmptiesTheCard() {
		MainActivity act = FirstUser("Card", "Tester");
		FingerDevice device = new FingerDevice(DeviceHost.USB_NAME).InsertCard();
		device.PutFile("\\USERS\\2\\user.ini", "[USER]\nLastName=Other\n", System.currentTimeMillis());
		device.PlugIn(DeviceHost.SERIAL);
		Connect(act);

		// Orientation 180, sounds off, OK: system.ini's [Options], and the device's clock set.
		View page = DeviceTab(act);
		page.findViewById(R.id.IDC_180).performClick();
		page.findViewById(R.id.IDC_SOUNDS).performClick();
		device.Clock = null;
		Click(act, R.id.BTN_OK);
		Await("home", () -> act.CurFragment == null);
		String ini = device.FileText("\\system.ini");
		assertTrue(ini, ini.contains("DispPos=3\n") && ini.contains("Sound=0\n") && ini.contains("SoundKey=1\n"));
		assertTrue(device.Clock, device.Clock.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())));

		// Format, confirmed: the card is as new, and the device is connected again.
		DeviceTab(act).findViewById(R.id.IDC_SD_FORMAT).performClick();
		Answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.ScreenTexts(act).contains(act.getString(R.string.MSG_FORMAT_OK)));
		assertEquals("[\\system.ini, \\USERS]", device.Card.keySet().toString());
		assertTrue("reconnected", AppHost.PumpUntil(() -> Booted(act), 20000));
	}

	@Test
	public void FirmwareUpdateFlashesTheChosenTargetAndKeepsItsSignature() throws Exception {
		MainActivity act = FirstUser("Card", "Tester");
		FingerDevice device = new FingerDevice(DeviceHost.USB_NAME).InsertCard();
		device.Signature = OLD_FIRMWARE;
		device.PlugIn(DeviceHost.SERIAL);

		// Connecting it: the app asks, offers the file's two targets, flashes the second one.
		StartConnect(act);
		assertEquals("The device has firmware 3.01. Load firmware 3.01 into the device?", Answer(DialogInterface.BUTTON_POSITIVE));
		AwaitFragment(act, FrgFirmware.class);
		RadioGroup targets = Screen(act).findViewById(R.id.IDG_FW_LIST);
		assertEquals(2, targets.getChildCount());
		targets.getChildAt(1).performClick();
		Click(act, R.id.BTN_OK);
		assertTrue("progress", AppHost.PumpUntil(() -> act.FlashUpdateDialog != null, 15000));
		ProgressBar progress = act.FlashUpdateDialog.findViewById(R.id.IDC_PROGRESS);
		assertTrue("booted", AppHost.PumpUntil(() -> Booted(act), 40000));
		assertEquals(FileSignature(), (int)device.Signature);
		assertEquals(2, device.Blocks);
		assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
		assertNull(act.FlashUpdateDialog);
		assertTrue(AppLog().contains("Chosen target #1: \"AngioCode 3.01, Russian device menu\""));

		// The device tab's Firmware: the device is connected again and the targets offered, with
		// Cancel; cancelled, nothing is flashed.
		DeviceTab(act).findViewById(R.id.IDC_FIRMWARE).performClick();
		assertTrue("targets", AppHost.PumpUntil(() -> act.CurFragment instanceof FrgFirmware, 20000));
		Click(act, R.id.BTN_CANCEL);
		assertTrue("booted", AppHost.PumpUntil(() -> Booted(act), 20000));
		assertEquals(FileSignature(), (int)device.Signature);
		assertFalse(ProtAngioscan.ForceTargetUpdate.get());
	}

	/** The stand-in, its loader answering the second block with FLASH_VERIFY. */
	static class FailingFlash extends FingerDevice {
		FailingFlash() {
			super(DeviceHost.USB_NAME);
		}

		@Override
		protected byte[] Answer(byte[] frame) {
			byte[] reply = super.Answer(frame);
			if ((MainUti.ExtractUint32(frame, 4) & 0xe0ffffff) == 0x80000106 && Blocks == 2)
				reply[8] = 4;
			return reply;
		}
	}

	@Test
	public void BlockErrorStopsTheUpdateWithItsMessage() throws Exception {
		MainActivity act = FirstUser("Card", "Tester");
		FingerDevice device = new FailingFlash().InsertCard();
		device.Signature = OLD_FIRMWARE;
		// Its loader is running: an earlier update was cut short.
		device.Prot.LastStatus |= 1;
		device.PlugIn(DeviceHost.SERIAL);

		StartConnect(act);
		Answer(DialogInterface.BUTTON_POSITIVE);
		AwaitFragment(act, FrgFirmware.class);
		Click(act, R.id.BTN_OK);
		assertTrue("stopped", AppHost.PumpUntil(() -> MainActivity.Device == null
			&& act.getString(R.string.MSG_FW_FAILED).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNull(act.FlashUpdateDialog);
		String log = AppLog();
		assertTrue(log.contains("FLASH_VERIFY\n") && log.contains("Boot failed: Error programming flash"));
		assertEquals(OLD_FIRMWARE, (int)device.Signature);
	}

	/** The stand-in, its card failing the second read of an open file once FailRead is set. */
	static class FailingRead extends FingerDevice {
		boolean FailRead;
		int Reads;

		FailingRead() {
			super(DeviceHost.USB_NAME);
		}

		@Override
		protected byte[] Answer(byte[] frame) {
			byte[] reply = super.Answer(frame);
			if (FailRead && (MainUti.ExtractUint32(frame, 4) & 0xe0ffffff) == 0x80000813 && ++Reads == 2)
				reply[8] = 1; // FR_DISK_ERR
			return reply;
		}
	}

	@Test
	public void CardUserIniFollowsThePhoneProfileAndStaysOnTheCard() {
		MainActivity act = FirstUser("Card", "Tester");
		FailingRead device = new FailingRead();
		device.InsertCard();
		long now = System.currentTimeMillis();
		String ini = "\\USERS\\1\\user.ini";
		device.PutFile(ini, "[USER]\nLastName=Card\nFirstName=Tester\nBirthday=1980-05-17\nHeight=168\nWeight=61\n", now);
		device.PlugIn(DeviceHost.SERIAL);
		Connect(act);
		MemoryCard card = MainActivity.GetCard();
		MemoryCard.CardUser user = card.FindUserByNumber(1);
		UserProfile phone = MainActivity.CurUser;

		// The first name changed on the phone, then the email: each change reaches the card.
		phone.FirstName.set("Anya");
		phone.OnParamsChange();
		phone.ApplyToCardUserProfile(user);
		assertTrue(device.FileText(ini), device.FileText(ini).contains("FirstName=Anya\n"));
		phone.Email.set("anya@example.com");
		phone.ApplyToCardUserProfile(user);
		assertTrue(device.FileText(ini), device.FileText(ini).contains("email=anya@example.com\n"));

		// The user's tests deleted twice: user.ini is written back each time.
		assertTrue(card.DeleteTests(1));
		assertTrue(card.DeleteTests(1));
		assertTrue(String.valueOf(device.FileText(ini)), String.valueOf(device.FileText(ini)).contains("FirstName=Anya\n"));

		// The user's folder gone from the card: a change is not written then, but once the folder
		// is back, by the next Upload.
		device.Card.remove(ini);
		device.Card.remove("\\USERS\\1");
		user.UserINI.Stream.OutSection("USER");
		user.UserINI.Stream.GetItem("Comment").Value = "left hand";
		assertFalse(user.UserINI.Upload());
		device.PutFile(ini, "[USER]\n", now);
		assertTrue(user.UserINI.Upload());
		assertTrue(device.FileText(ini), device.FileText(ini).endsWith("Comment=left hand"));

		// A file larger than a reply (its size known from an earlier open), whose second portion
		// fails to read, is not taken as read.
		StringBuilder idx = new StringBuilder("[TestResults]\n");
		while (idx.length() < 2 * MainActivity.ProtAS.InBufferSize)
			idx.append("Stress").append(idx.length()).append("=1\n");
		device.PutFile("\\USERS\\1\\T0002.IDX", idx.toString(), now);
		MemoryCard.CardINIFile file = card.new CardINIFile("\\USERS\\1\\T0002.IDX", false);
		file.Size = idx.length();
		device.FailRead = true;
		assertFalse(file.DoDownload());
		assertEquals(2, device.Reads);
	}

	static final int OLD_FIRMWARE = 0x4F21A000;

	/** The signature (time stamp) of the app's firmware file. */
	private static int FileSignature() {
		byte[] header = MainUti.getAssetFileAsBytes("HardSoft/" + BuildConfig.FirmwareFile, 16);
		return MainUti.ExtractUint32(header, 12);
	}

	/** Drawer Settings, the device tab: its page. */
	private static View DeviceTab(MainActivity act) {
		Drawer(act, R.id.IDC_SETTINGS);
		AwaitFragment(act, FrgSettings.class);
		TabLayout tabs = Screen(act).findViewById(R.id.IDC_TABS);
		assertEquals(act.getString(R.string.MSG_DEVICE), tabs.getTabAt(1).getText().toString());
		tabs.getTabAt(1).select();
		AppHost.Pump(200);
		FrgSettings settings = (FrgSettings)act.CurFragment;
		return settings.PAdapter.CreatedFragments.get(1).getView();
	}

	private static View Row(MainActivity act, int list, int i) {
		ListView rows = Screen(act).findViewById(list);
		Await("row " + i, () -> rows.getChildCount() > i);
		return rows.getChildAt(i);
	}

	/** Drawer Devices, USB, OK: returns once the device has booted and the home screen is back. */
	private static void Connect(MainActivity act) {
		StartConnect(act);
		assertTrue("booted", AppHost.PumpUntil(() -> Booted(act), 20000));
	}

	/** Drawer Devices, USB, OK. */
	private static void StartConnect(MainActivity act) {
		Drawer(act, R.id.IDC_DEVICES);
		AwaitFragment(act, FrgDevices.class);
		Click(act, R.id.IDC_USB);
		Await("device listed", () -> ((RadioGroup)Screen(act).findViewById(R.id.IDG_DEVICES)).getChildCount() == 1);
		Click(act, R.id.BTN_OK);
	}

	private static long Time(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		return c.getTimeInMillis();
	}
}

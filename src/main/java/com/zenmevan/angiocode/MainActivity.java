/*
 * Main screen of the app. It holds app-wide options and the shared device, user and test state in
 * static fields, shows the current user's result list, and drives device search, connection and
 * boot. Control arrives in two ways: as numbered custom events in OnCustomEvent, and through
 * MainActivityTask, MainActivityCallback and MainActivityCaseCode objects that call its public
 * methods, many of them posted with RunOnMainThread. A connection goes from SelectDevice, which
 * fills Infos, to OnDeviceFound, which builds Device and starts BootThread. A test goes RUN_TEST,
 * OnPressureOk, PERFORM_TEST, then DoPerformTest. Flags such as TestPending, TestEndChecksPending
 * and PowerOffPending carry work across these steps.
 */
package com.zenmevan.angiocode;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.DeviceInfos;
import ru.zenmevan.vk.devices.ITraceError;
import ru.zenmevan.vk.devices.ble.BTDeviceList;
import ru.zenmevan.vk.devices.ble.ExchangerBLE;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.devices.usb.USBDeviceList;
import ru.zenmevan.vk.mainuti.AppSettings;
import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.FlashAnimation;
import ru.zenmevan.vk.mainuti.FragmentResult;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PDoubleOption;
import ru.zenmevan.vk.mainuti.PIntValueOption;
import ru.zenmevan.vk.mainuti.PRadioOption;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.PStringOption;
import ru.zenmevan.vk.mainuti.PSyncedContainer;
import ru.zenmevan.vk.mainuti.PThread;
import ru.zenmevan.vk.mainuti.PTimer;
import ru.zenmevan.vk.mainuti.PermissionResolver;
import ru.zenmevan.vk.mainuti.RecyclerViewAdapter;
import ru.zenmevan.vk.mainuti.TimedTrigger;
import ru.zenmevan.vk.ptoolbaractivity.APopupMenu;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;
import ru.zenmevan.vk.ptoolbaractivity.ToolbarApplication;
import ru.zenmevan.vk.ptoolbaractivity.WaitCursorHider;

/**
 * Serves as the trace target of the device, since FinishCreate sets Device.Tracer to it, and as
 * the click listener of its own result list.
 */
public class MainActivity extends PToolbarActivity implements ITraceError, RecyclerViewAdapter.OnItemClickListener {
	/**
	 * Set in the constructor, so each new instance, including one made by recreate(), replaces it.
	 * Static code such as OpenUserTests and OnDeviceFound reaches the live screen through it.
	 */
	public static MainActivity ActMain;

	/**
	 * Runs MainActivityTask.BOOT_DEVICE. WaitBootEnd blocks while it is set, a device is connected
	 * and ProtAS.BootComplete is false.
	 */
	public static PThread BootThread;
	/**
	 * Made when the class loads. Its task POLL_RSSI loops until this field is assigned before it
	 * reads the stop flag.
	 */
	public static PThread RSSIThread = new PThread(
		MainActivityBackgroundTask.POLL_RSSI, true, "RSSIThread");

	/**
	 * Turns the value of each EVT_RSSI event into the subtitle text next to the device name.
	 */
	public static ExchangerBLE.RSSIVisualizer RSSIV = new ExchangerBLE.RSSIVisualizer();

	/**
	 * Interface used to reach the device: 0 is Bluetooth LE, 1 is USB and 2 is the demo device, as
	 * the switches in SelectDevice and OnDeviceFound show.
	 */
	public static PRadioOption DevInterfaceType = new PRadioOption("DevInterfaceType", 1);
	public static PRadioOption UseUKUnits = new PRadioOption("UseUKUnits", 0);
	/**
	 * When non-zero, the end of an internet sync (custom event 1 with WParam 1) restarts
	 * INetSyncTimer.
	 */
	public static PRadioOption CloudSyncMode = new PRadioOption("CloudSyncMode", 2);
	public static PRadioOption ConclusionShareFormat = new PRadioOption("ConclusionShareFormat", 0);
	public static PRadioOption ConclusionOutputMode = new PRadioOption("ConclusionOutputMode", 1);
	public static PRadioOption PDFOutputMode = new PRadioOption("PDFOutputMode", 1);
	/**
	 * Id of the last selected user. SelectUser writes it and FinishCreate selects it again at
	 * start.
	 */
	public static PIntValueOption SelUserId = new PIntValueOption("SelUserId", 0);
	public static PIntValueOption FirstRunStep = new PIntValueOption("FirstRunStep", 0);
	public static PDoubleOption MinValidINP = new PDoubleOption("MinValidPI", R.id.IDC_INP, 0.5,
		R.string.MSG_MIN_INP, 0, "%.1f");
	public static PBoolOption VibrateOnFinish = PBoolOption._PBoolOptionFalse("VibrateOnFinish");
	public static PBoolOption IsDeletionAllowed = PBoolOption._PBoolOptionTrue("IsDeletionAllowed");
	/**
	 * Copied into PowerOffPending when a test ends with EVT_TEST_COMPLETE status 2.
	 */
	public static PBoolOption PowerOffOnTestEnd = PBoolOption._PBoolOptionFalse("PowerOffOnTestEnd");
	public static PBoolOption SyncDeviceTime = PBoolOption._PBoolOptionTrue("SyncDeviceTime");
	/**
	 * When false, the New test button clears SelDeviceKey, so a device has to be chosen again.
	 * onResume also needs it true to connect by itself.
	 */
	public static PBoolOption RememberDevice = PBoolOption._PBoolOptionTrue("RememberDevice");
	public static PBoolOption SkipInstructions = PBoolOption._PBoolOptionFalse("SkipInstructions");
	public static PBoolOption ShowAvatars = PBoolOption._PBoolOptionFalse("ShowAvatars");
	public static PBoolOption ShowColorDiagrams = PBoolOption._PBoolOptionTrue("ShowColorDiagrams");
	public static PBoolOption ShowResultValues = PBoolOption._PBoolOptionTrue("ShowResultValues");
	public static PBoolOption SkipPressureDialog = PBoolOption._PBoolOptionFalse("SkipPressureDialog");
	public static PBoolOption LoopDemoTest = PBoolOption._PBoolOptionFalse("LoopDemoTest");
	public static PBoolOption SimulateTestError = PBoolOption._PBoolOptionFalse("SimulateTestError");
	public static PBoolOption AutofillUserData = PBoolOption._PBoolOptionFalse("AutofillUserData");
	public static PBoolOption LanscapeConclusion = PBoolOption._PBoolOptionFalse("LanscapeConclusion");
	public static PBoolOption FitPDFPage = PBoolOption._PBoolOptionTrue("FitPDFPage");
	public static PBoolOption DelTestsOnSD = PBoolOption._PBoolOptionTrue("DelTestsOnSD");
	public static PBoolOption TraceGetTestState = PBoolOption._PBoolOptionFalse("TraceGetTestState");
	/**
	 * Cleared after CheckTargetSignatureMatch shows the minor firmware notice, and set again by
	 * custom event 12, so the notice shows once per re-arm.
	 */
	public static PBoolOption DeviceVersionWarn = PBoolOption._PBoolOptionTrue("DeviceVersionWarn");
	/**
	 * Together with RememberDevice, lets onResume call SelectDevice silently when no device is
	 * connected.
	 */
	public static PBoolOption ConnectDeviceOnStart = PBoolOption._PBoolOptionTrue("ConnectDeviceOnStart");
	public static PBoolOption KeepScreenOn = PBoolOption._PBoolOptionTrue("KeepScreenOn");
	public static PStringOption TrendAreas = new PStringOption("TrendAreas", 0, "0,1,2,3,4,5", 0, 0);

	/**
	 * Rows are bound by index from CurUser.TestResults. The adapter's SelectMode decides whether a
	 * tap toggles a check or opens the result.
	 */
	public RecyclerView ResultList;
	public AdpResultList ResultListAdapter;
	/**
	 * While it is disabled, FrgUsers refuses to change the selected user.
	 */
	public Switch swManuallySelectUser;
	/**
	 * EvCommand id that makes card user WParam the device's current user.
	 */
	public static final int CM_SET_DEVICE_USER = 1;
	/**
	 * Depth of the card file operations under way; the device is not writeable while it is above 0.
	 */
	public static int FilesAPIBusy;

	/**
	 * Devices found by the last search. SelectDevice flushes and refills it, and OnDeviceFound
	 * picks from it.
	 */
	public static final DeviceInfos Infos = new DeviceInfos();

	/**
	 * Profile whose results are listed. CheckAllResults, OnItemClick and other methods read its
	 * TestResults without a null check, so they rely on SelectUser having set it.
	 */
	public static UserProfile CurUser;
	/**
	 * Set from PowerOffOnTestEnd at test end and consumed once by CheckPowerOff.
	 */
	public static boolean PowerOffPending;
	/**
	 * While set, the test-end checks (firmware signature, card import, power-off) wait for
	 * OnHoneyIamHome, which clears the flag and runs them.
	 */
	public static boolean TestEndChecksPending;
	/**
	 * Makes OnHoneyIamHome import new card data before the power-off check.
	 */
	public static boolean CardImportPending;
	/**
	 * Set by the New test button. It is cleared by PERFORM_TEST or by a cancel along the way: scan
	 * stop, instructions, device list or permission boxes. While it is set, another press does not
	 * start a second test.
	 */
	public static boolean TestPending;
	/**
	 * Set when FrgTest is shown and cleared when the home screen returns.
	 */
	public static boolean TestInProgress;
	/**
	 * Current device connection, or null when there is none. DeviceConnected also needs its
	 * connection finished and no protocol error.
	 */
	public static AngioCodeDevice Device;
	/**
	 * True while OnDeviceFound is trying to connect, so neither it nor onResume starts a second
	 * attempt.
	 */
	public static boolean Connecting;
	/**
	 * Protocol state read for the interface lock, the firmware versions and boot completion.
	 */
	public static ProtAngioscan ProtAS;
	public static BTDeviceList BTList = new BTDeviceList();
	/**
	 * Protocol error text saved by DisconnectDevice just before closing. OnDeviceFound clears it
	 * at each attempt.
	 */
	public static String LastDeviceErrorString;
	/**
	 * Test id that EVT_DO_CONCLUSION hands to FrgConclusion.
	 */
	public static long ConclusionTestId;
	/**
	 * When UseSavedForceTargetUpdate is set, BOOT_DEVICE copies SavedForceTargetUpdate back into
	 * ProtAngioscan.ForceTargetUpdate after boot and clears the flag.
	 */
	public static boolean SavedForceTargetUpdate;
	public static boolean UseSavedForceTargetUpdate;

	/**
	 * Notices shown as a banner with their count. The banner button runs Action on the first one.
	 */
	public PSContainer<INetNotification> INetNotifications = new PSContainer<>(4);
	/**
	 * Made on the first sync start and then reused. It animates IMG_INTERNET until the sync ends.
	 */
	public FlashAnimation SyncAnimation;
	/**
	 * Set by MainActivityFlashDialog.PostSetup. While it is non-null, EVT_FLASH_STEP moves its
	 * progress bar, and the flash end or FW_UPDATE_END dismisses and clears it. BOOT_DEVICE reads
	 * it to see that flashing began.
	 */
	public AlertDialog FlashUpdateDialog;

	/**
	 * Restarted after each sync when CloudSyncMode is non-zero. When it fires it runs
	 * MainActivityINetSyncCallback.SYNC_TIMER.
	 */
	public static final PTimer INetSyncTimer = new PTimer(300000, false,
		MainActivityINetSyncCallback.SYNC_TIMER);

	public ResultTextTableOD RTextTable = new ResultTextTableOD();

	static {
		// Forces initialization of the ACDevice class
		PIntValueOption ConnectTimeout = ACDevice.ConnectTimeout;
		// Registers the custom event names with their numbers: 1000 to 1010 for device events and
		// 10001 to 10011 for app events. OnCustomEvent and the senders use the bare numbers, so an
		// id changed here must be changed there too.
		EvHandler.EventTable.AddMultiple(
			"EVT_DEVICE", 1000,
			"EVT_INPUT_TEXT", 1001,
			"EVT_BT_ON", 1002,
			"EVT_STOP_SCAN", 1003,
			"EVT_SCAN_STOPPED", 1004,
			"EVT_PRINTF", 1005,
			"EVT_RSSI", 1006,
			"EVT_FLASH_START_END", 1007,
			"EVT_FLASH_STEP", 1008,
			"EVT_BOOT_COMPLETE", 1009,
			"EVT_DISCONNECT", 1010);
		EvHandler.EventTable.AddMultiple(
			"EVT_FIRST_RUN", 10001,
			"EVT_SHARE", 10002,
			"EVT_DO_CONCLUSION", 10003,
			"EVT_TEST_ACTION", 10004,
			"EVT_RTS_SET_PARAM", 10005,
			"EVT_TEST_COMPLETE", 10006,
			"EVT_TR_AREA_UPDATE", 10008,
			"EVT_SKIP_PRESSURE", 10009,
			"EVT_BUILD_CONCLUSION", 10010,
			"EVT_DO_TRENDS", 10011,
			"EVT_FINISH_FIRST_RUN", 10007);
	}

	/**
	 * Passes the layout, drawer, navigation view, toolbar, menu and toolbar button resources to
	 * PToolbarActivity. While the first run is not finished, it sets AppTheme to 1.
	 */
	public MainActivity() {
		super(R.layout.activity_main, R.id.IDC_DRAWER_LAYOUT, R.id.IDC_NAV_VIEW,
			R.id.IDC_MAIN_TOOLBAR, R.menu.menu_main, R.layout.toolbar_buttons);

		// Assigned here rather than in onCreate, so ActMain is in place as soon as the instance
		// exists.
		ActMain = this;
		if (AppSettings.FirstRun.get()) {
			PToolbarActivity.AppTheme.set(1);
		}
	}

	/**
	 * Searches the card users for one whose linked profile has the id of up. Returns null when no
	 * device is connected, the card has no user list or none matches. up must not be null.
	 */
	public static MemoryCard.CardUser GetCardUser(UserProfile up) {
		MemoryCard.CardUser Result = null;

		MemoryCard Card = GetCard();
		if (Card != null && Card.CardUsers != null) {
			for (MemoryCard.CardUser cu: Card.CardUsers) {
				if (cu.UP != null && cu.UP.Id == up.Id) {
					Result = cu;
					break;
				}
			}
		}
		return Result;
	}

	/**
	 * DeviceOnline adds InitComplete to these three conditions.
	 */
	public static boolean DeviceConnected() {
		return Device != null && !Device.ConnectionPending && !Device.Prot.WasError;
	}

	public static boolean DeviceOnline() {
		return DeviceConnected() && Device.InitComplete;
	}

	/**
	 * When MainUti.InMainThread() is false, it hands the close to the EVT_DISCONNECT case of
	 * OnCustomEvent and returns with Device still set. Otherwise it saves the last error text,
	 * closes the device, waits for ClosePending to clear and then drops Device. Nothing happens
	 * when no device is set.
	 */
	public static void DisconnectDevice() {
		if (Device != null) {
			if (!MainUti.InMainThread()) {
				// EVT_DISCONNECT
				EvHandler.Send_OnCustomEvent(1010, 0, 0);
			} else {
				LastDeviceErrorString = Device.Prot.LastErrorString.toString();
				Device.Close();
				if (Device.ClosePending) {
					// The wait polls every 20 ms and ends after Prot.Timeout even if the close is
					// still pending. Device is dropped either way.
					TimedTrigger T = new TimedTrigger(Device.Prot.Timeout);

					while (Device.ClosePending && !T.Test()) {
						SystemClock.sleep(20);
					}
				}
				Device = null;
			}
		}
	}

	/**
	 * Null unless DeviceConnected holds, so callers need no separate connection check.
	 */
	public static MemoryCard GetCard() {
		return DeviceConnected() ? Device.Card : null;
	}

	public static MemoryCard.CardUser GetCardUser(int MemoryCardUserNumber) {
		MemoryCard Card = GetCard();
		return Card != null ? Card.FindUserByNumber(MemoryCardUserNumber) : null;
	}

	/**
	 * With CheckStatus, the device must first be online and answer GetStatus. The call is made
	 * under Prot.Locker so it does not mix with other exchanges on the same protocol.
	 */
	public static boolean IsMemoryCardValid(boolean CheckStatus) {
		if (CheckStatus) {
			if (!DeviceOnline()) {
				return false;
			}
			synchronized (Device.Prot.Locker) {
				if (!Device.Prot.GetStatus()) {
					return false;
				}
			}
		}
		MemoryCard Card = GetCard();
		return Card != null && Card.IsValid();
	}

	/**
	 * Stops the search with no follow-up callback, unlike the device list path, which passes
	 * SHOW_DEVICES.
	 */
	public static void StopDeviceScan() {
		BTList.StopScan(0, null);
	}

	/**
	 * Must be paired with FilesAPIBusyExit. Nested operations stack: two enters and one exit leave
	 * the depth at 1.
	 */
	public static void FilesAPIBusyEnter() {
		FilesAPIBusy++;
	}

	/**
	 * Ends a card file operation begun with FilesAPIBusyEnter. With ShowError, MsgId is shown in an
	 * error box.
	 */
	public static void FilesAPIBusyExit(boolean ShowError, int MsgId) {
		// The depth drops before the error box, so the device counts as writeable again even when
		// an error is shown.
		FilesAPIBusy--;
		if (ShowError) {
			MainUti.ErrBox(MsgId);
		}
	}

	/**
	 * Shows the result list of the phone profile linked to card user UserNumber. A card user with
	 * no phone profile has no tests on the phone, so nothing happens then.
	 */
	public static void OpenUserTests(int UserNumber) {
		MemoryCard.CardUser CUser = GetCardUser(UserNumber);
		if (CUser != null && CUser.IsRegistered()) {
			ActMain.SelectUser(CUser.UP.Id);
			ActMain.CmHome();
		}
	}

	/**
	 * Writes the display orientation (DispPos) into the card's system.ini and applies it at once,
	 * as the contrast preview in FrgDeviceSettings does; its cancel restores the old file.
	 */
	public static void WriteDeviceOrientation(int Orientation) {
		MemoryCard Card = GetCard();
		if (Card != null) {
			// OutSection selects the Options section so GetItem works within it. The value is
			// stored as a decimal string, so 2 becomes "2".
			Card.SystemINI.Stream.OutSection("Options");
			Card.SystemINI.Stream.GetItem("DispPos").Value = String.valueOf(Orientation);
			Card.ApplySystemINI(false);
		}
	}

	/**
	 * Sets the check flag of every result under the list lock. It then redraws each row and
	 * enables or disables the delete controls to match.
	 */
	public void CheckAllResults(boolean Check) {
		synchronized (CurUser.TestResults) {
			for (TestResult testResult: CurUser.TestResults) {
				testResult.CheckedInList = Check;
			}
		}
		DataSetChanged(false);
		EnableDeleteResults();
	}

	/**
	 * Returns true only when a device is connected, SetExchange succeeds and the device reports
	 * ReadyForExchange. When the device is held by another interface, it disconnects and tells the
	 * user which one: 1 is USB, 2 is Bluetooth, 3 gets a separate keyboard message, and anything
	 * else shows "<Unknown>".
	 */
	public final boolean CheckDeviceLocked() {
		if (!DeviceConnected()) {
			return false;
		}
		synchronized (Device.Prot.Locker) {
			if (!Device.Prot.SetExchange()) {
				return false;
			}
		}
		if (!ProtAS.ReadyForExchange) {
			// Lock type and name are read before DisconnectDevice, because on the main thread that
			// call sets Device to null.
			int LockType = ProtAS.LockedByInterface;
			String Name = Device.GetName();
			String IntfName;
			DisconnectDevice();
			switch (LockType) {
				case 1:
					IntfName = "USB";
					break;
				case 2:
					IntfName = "Bluetooth";
					break;
				case 3:
					MainUti.InfoBox(R.string.MSG_KEYBOARD);
					return false;
				default:
					IntfName = "<Unknown>";
					break;
			}
			MainUti.InfoBox(R.string.MSG_DEV_LOCKED, Name, IntfName);
			return false;
		}
		return true;
	}

	/**
	 * One-shot: the flag is cleared first, so a second call does nothing. Device must be set while
	 * PowerOffPending is true. When the hardware config has a non-zero NumLCD, a virtual register
	 * write is sent before disconnecting.
	 */
	public void CheckPowerOff() {
		if (PowerOffPending) {
			PowerOffPending = false;
			ProtAngioscan Prot = (ProtAngioscan)Device.Prot;
			if (Prot.HWConfStruct.NumLCD.get() != 0) {
				Prot.WriteVirtSFR(1280, 1);
			}
			DisconnectDevice();
		}
	}

	/**
	 * Compares firmware versions when the signature did not match. If the app's high part is above
	 * the device's (app 3.0, device 2.9), it disconnects, shows MainActivityFirmwareDialog and
	 * returns false. Otherwise, unless a test is pending, it marks the signature as matched. If
	 * only the low part is behind (device 2.3, app 2.5) and DeviceVersionWarn is on, it shows the
	 * notice once. Every other path returns true, including when no device is connected.
	 */
	public boolean CheckTargetSignatureMatch() {
		if (DeviceConnected() && !ProtAS.SignatureMatch) {
			final ColorString ABuffer = new ColorString();
			ABuffer.Append(0, MainUti.Rstring(R.string.MSG_NEW_FIRMWARE),
						new Object[]{ProtAS.DeviceTargetVersionHigh, ProtAS.DeviceTargetVersionLow,
						ProtAS.ApkTargetVersionHigh, ProtAS.ApkTargetVersionLow});
			if (ProtAS.ApkTargetVersionHigh > ProtAS.DeviceTargetVersionHigh) {
				DisconnectDevice();
				BaseApplication.RunOnMainThread(() -> MainUti.MessageBoxEx(this, 257,
					MainUti.Rstring(R.string.MSG_ATTENTION), "", new MainActivityFirmwareDialog(ABuffer)));
				return false;
			}
			// With a test pending the match flag stays false, so the check runs again from
			// OnHoneyIamHome after the test.
			if (!TestPending) {
				ProtAS.SignatureMatch = true;
				if (ProtAS.DeviceTargetVersionLow < ProtAS.ApkTargetVersionLow &&
									DeviceVersionWarn.get()) {
					BaseApplication.RunOnMainThread(() -> MainUti.MessageBoxEx(MainUti.TopActivity, 257,
						MainUti.Rstring(R.string.MSG_INFO), ABuffer.toString(), null));
					DeviceVersionWarn.set(false);
					AppSettings.Save();
				}
			}
		}
		return true;
	}

	/**
	 * Counts the checked rows and keeps the last checked index, then asks for confirmation:
	 * singular text for one row, plural otherwise. On OK it deletes each checked result, reads the
	 * list again, queues an internet sync, leaves select mode and scrolls to that index. With rows
	 * 2 and 5 checked, the count is 2, the plural text shows and the list scrolls to 5.
	 */
	public void CmDeleteSelected() {
		int SelCount = 0;
		int LastChecked = 0;
		synchronized (CurUser.TestResults) {
			for (int i = 0; CurUser.TestResults.IsValidIndex(i); i++) {
				if (CurUser.TestResults.get(i).CheckedInList) {
					SelCount++;
					LastChecked = i;
				}
			}
		}
		final int position = LastChecked;
		MessageBoxer MB = new MessageBoxer() {

			@Override
			public void OnPositiveResult() {
				// A local copy keeps one profile for the delete, reread and sync steps.
				UserProfile PrevUser = CurUser;
				PrevUser.TestResults.Iterate((Result, Index) -> {
					if (Result.CheckedInList) {
						PrevUser.DeleteResult(Result);
					}
				});
				PrevUser.ReadResults();
				PrevUser.PushINetSync();
				UnselectAllResults();
				BaseApplication.RunOnMainThread(() -> ResultList.scrollToPosition(position));
			}
		};
		MainUti.MessageBoxEx(this, 144, MainUti.Rstring(R.string.MSG_CONFIRM),
			MainUti.fsstr(MainUti.Rstring(SelCount == 1 ? R.string.MSG_DEL_TEST : R.string.MSG_DEL_TESTS),
				new Object[]{SelCount}), MB);
	}

	/**
	 * With a null UserToEdit the editor opens without a UserId argument.
	 */
	public void CmEditUser(UserProfile UserToEdit, FragmentResult AOnFinishEditing) {
		FrgEditUser FUser = new FrgEditUser();
		if (UserToEdit != null) {
			FUser.GetArguments().putInt("UserId", UserToEdit.Id);
		}
		SetFragment(FUser, false, 0, AOnFinishEditing);
	}

	/**
	 * OnItemClick passes a result's CreationDate as TestId, or -1 when no item is found.
	 */
	public void CmShowTestResult(long TestId) {
		FrgResults Fr = new FrgResults();
		Fr.GetArguments().putLong("TestId", TestId);
		SetFragment(Fr, false, 0, null);
	}

	/**
	 * With _New the whole list is rebound, as needed after results are read again. Otherwise each
	 * row is redrawn in place under the list lock, which suits flag changes. Nothing happens
	 * before the adapter exists or when there is no user.
	 */
	public void DataSetChanged(boolean _New) {
		final UserProfile CmpUser = CurUser;
		final PSyncedContainer<TestResult> ATestResults = (CmpUser != null) ? CmpUser.TestResults : null;
		if (ResultListAdapter != null && ATestResults != null) {
			if (_New) {
				ResultListAdapter.notifyDataSetChanged();
			} else {
				synchronized (ATestResults) {
					for (int i = 0; ATestResults.IsValidIndex(i); i++) {
						ResultListAdapter.notifyItemChanged(i);
					}
				}
			}
		}
	}

	/**
	 * The title is the user's full name, or the short app name when there is no user. For
	 * Bluetooth LE the subtitle is just the device name, which EVT_RSSI later replaces with signal
	 * text. Other interfaces show "interface: name" and skip it when no toolbar exists.
	 */
	public void DisplayUserName() {
		SetTitle("%s", new Object[]{CurUser != null ? CurUser.FullName : MainUti.ShortAppName});
		if (DeviceConnected()) {
			if (DevInterfaceType.get() == 0) {
				SetSubtitle(Device.GetName());
			} else if (TBar != null) {
				TBar.setSubtitle(MainUti.fsstr("%s: %s",
					new Object[]{Device.GetInterfaceName(), Device.GetName()}));
			}
		} else {
			SetSubtitle(null);
		}
	}

	/**
	 * Returns at once unless CheckDeviceLocked passes, and that check also requires a connected
	 * device. With a card installed, the current user must be a card user. If not, a box explains
	 * this, and on dismiss it opens FrgDeviceUsers for this profile; result 1 posts the run again.
	 * A registered card user is made current before FrgTest opens.
	 */
	public void DoPerformTest() {
		if (!CheckDeviceLocked()) {
			return;
		}
		MemoryCard Card = GetCard();
		if (Card != null && Card.IsInstalled()) {
			MemoryCard.CardUser CUser = GetCardUser(CurUser);
			if (CUser == null) {
				MainUti.MessageBoxEx(this, 513, MainUti.Rstring(R.string.MSG_INFO), MainUti.fsstr(
					R.string.MSG_REGM_USER, new Object[]{CurUser.FullName}), new MessageBoxer() {
					@Override
					public void OnDismiss() {
						// The card is fetched again because the device may have gone while the box
						// was open.
						MemoryCard ACard = GetCard();
						if (ACard != null && ACard.IsInstalled()) {
							FrgDeviceUsers OP = new FrgDeviceUsers();
							OP.GetArguments().putInt("UserProfileId", CurUser.Id);
							MainActivity.this.SetFragment(OP, false, 0, Result -> {
								if (Result == 1) {
									PostDoRunTest();
								}
							});
						}
					}
				});
				return;
			}
			CUser.SetAsCurrent();
		}
		TestInProgress = true;
		SetFragment(new FrgTest(), false, 0, null);
	}

	/**
	 * The three result menu items and the middle toolbar button follow whether any row is checked.
	 * When enabled, the button gets a transparent background and the delete click; when disabled,
	 * a full-alpha background and no listener.
	 */
	public void EnableDeleteResults() {
		boolean Enabled = HaveCheckedResults();
		final int[] Ids = {
			R.id.IDC_DEL_SELECTED, R.id.IDC_AS_TABLE, R.id.IDC_INVERT_SEL
		};
		if (OptionsMenu != null) {
			for (int Id : Ids) {
				MenuItem Item = OptionsMenu.findItem(Id);
				if (Item != null) {
					Item.setEnabled(Enabled);
				}
			}
		}
		ActMain.SetToolbarButton(R.id.BTN_TB_MIDDLE, Enabled, R.drawable.ic_recycle, 0, 0);
		Button B = (Button)TBar.findViewById(R.id.BTN_TB_MIDDLE);
		B.getBackground().setAlpha(Enabled ? 0 : 255);
		B.setOnClickListener(Enabled ? v -> CmDeleteSelected() : null);
	}

	/**
	 * Commands from the device screens. CM_SET_DEVICE_USER makes card user WParam current.
	 */
	public void EvCommand(int Cmd, int WParam, int LParam) {
		if (Cmd == CM_SET_DEVICE_USER) {
			MemoryCard.CardUser CUser = GetCardUser(WParam);
			if (CUser != null) {
				CUser.SetAsCurrent();
			}
		}
	}

	/**
	 * The extra boot step that DeferredAction runs for boot status 2 (event 9), after file logging
	 * is switched off. Nothing in the code shows more of this step.
	 */
	public void F852056() {
	}

	/**
	 * CurUser is cleared first because SelectUser returns early for the profile that is already
	 * current. Clearing it forces the saved user to be read again.
	 */
	public final void FinishCreate() {
		if (Device != null) {
			Device.Tracer = this;
		}
		CurUser = null;
		SelectUser(SelUserId.get_int());
		GUI.SetOnClick(this, R.id.IDC_NEW_TEST, new MainActivityCallback(this, MainActivityCallback.NEW_TEST));
	}

	/**
	 * True as soon as one result of the current user is checked; false when there is no user.
	 */
	public final boolean HaveCheckedResults() {
		UserProfile Profile = CurUser;
		if (Profile != null) {
			synchronized (Profile.TestResults) {
				for (TestResult testResult: CurUser.TestResults) {
					if (testResult.CheckedInList) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean OnBeforeExit() {
		DisconnectDevice();
		return true;
	}

	/**
	 * The base handler runs first, then the message number picks the case. Event 1 tracks internet
	 * sync: WParam 0 starts the sync animation, WParam 1 stops it and restarts the timer. Event 3
	 * with non-zero LParam reads the results again. Event 8 recreates the activity. Event 12
	 * re-arms the firmware notice.
	 */
	@Override
	public void OnCustomEvent(int Msg, int WParam, int LParam) {
		super.OnCustomEvent(Msg, WParam, LParam);
		switch (Msg) {
			case 1:
				ShowINetControls();
				if (WParam == 0) {
					if (SyncAnimation == null) {
						View Img = findViewById(R.id.IMG_INTERNET);
						if (Img == null) {
							MainUti.LogError(null, "FindChild(): No child with id = %s",
								new Object[]{MainUti.GetIdName(R.id.IMG_INTERNET)});
						}
						SyncAnimation = new FlashAnimation(Img, 1f, 0.25f, 750, false);
					}
					SyncAnimation.Start();
				} else if (WParam == 1) {
					if (SyncAnimation != null) {
						SyncAnimation.Stop(true);
					}
					if (CloudSyncMode.get() != 0) {
						INetSyncTimer.Restart();
					}
				}
				break;
			case 3:
				if (LParam != 0) {
					CurUser.ReadResults();
				}
				break;
			case 8:
				MainUti.LogD("====== Recreating activity ======\n");
				recreate();
				break;
			case 9:
				// For this one WParam value, the log prefix changes and EVT_BOOT_COMPLETE is sent
				// with boot status 2, which DeferredAction handles.
				if (WParam == -2147481578) {
					MainUti.LogLinePrefix = ">";
					// EVT_BOOT_COMPLETE
					EvHandler.Send_OnCustomEvent(1009, 2, 0, true, false);
				}
				break;
			case 12:
				DeviceVersionWarn.set(true);
				AppSettings.Save();
				break;
			case 1000: // EVT_DEVICE
				// Subcodes: 2 clears the subtitle when no device is set. 3 with non-zero LParam
				// connects to a found device. 4 runs SelectDevice with LParam as Silent;
				// SelectDevice sends 4 itself when called off the main thread.
				switch (WParam) {
					case 2:
						if (Device == null) {
							SetSubtitle(null);
							Device = null;
						}
						break;
					case 3:
						if (LParam != 0) {
							OnDeviceFound();
						}
						break;
					case 4:
						SelectDevice(LParam != 0);
						break;
				}
				break;
			case 1004: // EVT_SCAN_STOPPED
				// Status 2 cancels the pending test; status 3 opens the device list.
				if (WParam == 2) {
					TestPending = false;
				} else if (WParam == 3) {
					PostCmDevices();
				}
				break;
			case 1006: // EVT_RSSI
				if (Device != null) {
					SetSubtitle(RSSIV.GetText(Device.GetName(), WParam, null));
				}
				break;
			case 1007: // EVT_FLASH_START_END
				MainUti.XLog("%X: EVT_FLASH_START_END (%d)\n", hashCode(), WParam);
				// WParam 0 starts flashing: the screen orientation is fixed at its current value
				// and a progress dialog opens. Any other value ends it: the dialog goes and the
				// orientation follows the sensor again.
				if (WParam == 0) {
					MainUti.TopActivity.setRequestedOrientation(GUI.GetScreenOrientation());
					MainUti.MessageBoxEx(MainUti.TopActivity, 1537, R.string.MSG_ATTENTION,
						R.string.MSG_FIRMWARE, new MainActivityFlashDialog(MainActivity.this,
							R.layout.progress_bar));
				} else {
					if (FlashUpdateDialog != null) {
						FlashUpdateDialog.dismiss();
						FlashUpdateDialog = null;
					}
					MainUti.TopActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				break;
			case 1008: // EVT_FLASH_STEP
				if (FlashUpdateDialog != null) {
					ProgressBar PBar = ((ProgressBar)FlashUpdateDialog.findViewById(R.id.IDC_PROGRESS));
					// WParam is the total step count and LParam the steps done. The maximum is set
					// only when it changes, so steps 50 of 200 set the maximum to 200 once.
					if (PBar.getMax() != WParam) {
						PBar.setMax(WParam);
					}
					PBar.setProgress(LParam);
				}
				break;
			case 1009: // EVT_BOOT_COMPLETE
				// WParam is the boot status. Boot sends this event on its own thread, so the card
				// work of the deferred step runs there.
				new DeferredAction(this, WParam).run();
				break;
			case 1010: // EVT_DISCONNECT
				DisconnectDevice();
				break;
			case 10003: // EVT_DO_CONCLUSION
				FrgConclusion FrConclusion = new FrgConclusion();
				FrConclusion.GetArguments().putLong("TestId", ConclusionTestId);
				SetFragment(FrConclusion, false, 0, null);
				break;
			case 10006: // EVT_TEST_COMPLETE
				// Status 2 reads the new results and arms the power-off. While the test-end checks
				// are pending, the power-off waits for OnHoneyIamHome, which runs them first.
				if (WParam == 2) {
					CurUser.ReadResults();
					PowerOffPending = PowerOffOnTestEnd.get();
					if (!TestEndChecksPending) {
						CheckPowerOff();
					}
				}
				break;
			case 10007: // EVT_FINISH_FIRST_RUN
				// Finishes the first run: selects a user, clears and saves FirstRun and opens the
				// device list.
				FinishCreate();
				AppSettings.FirstRun.set(false);
				AppSettings.Save();
				PostCmDevices();
				break;
			case 10011: // EVT_DO_TRENDS
				SetFragment(new FrgTrends(), false, R.id.IDC_TRENDS, null);
				break;
		}
	}

	/**
	 * Returns if a device exists or a connection is under way. It prefers the found device whose
	 * id equals SelDeviceKey. Without a match, Bluetooth LE waits for more results, while other
	 * interfaces take the single entry; with none or several, they flush the list and show the
	 * device list. It then stops the search, tries up to four times to connect, checks the
	 * interface lock and starts BootThread.
	 */
	public void OnDeviceFound() {
		DeviceInfo DInfo = null;

		if (Device != null || Connecting) {
			return;
		}
		for (DeviceInfo DeviceInfo: Infos) {
			if (DeviceInfo.GetIdString().equals(BTDeviceList.SelDeviceKey.get())) {
				DInfo = DeviceInfo;
				break;
			}
		}
		if (DInfo == null) {
			if (DevInterfaceType.get() == 0) {
				return;
			}
			if (Infos.size() != 1) {
				Infos.Flush();
				PostCmDevices();
				return;
			}
			DInfo = Infos.get(0);
		}
		StopDeviceScan();
		String DeviceName = DInfo.GetNameAndSerial();

		for (int Attempt = 1; Attempt <= 4; Attempt++) {
			MainUti.XLog("Connecting to \"%s\", attempt %d\n", DeviceName, Attempt);
			LastDeviceErrorString = null;
			// The wait message is closed at the end of each attempt, also on continue.
			try (WaitCursorHider Dummy = new WaitCursorHider(R.string.MSG_CONNECTING, DInfo.UserName)) {
				Connecting = true;
				switch (DevInterfaceType.get()) {
					case 0:
						Device = new ACodeBLEDevice(DInfo, ActMain);
						break;
					case 1:
						Device = new ACodeUSBDevice(DInfo, ActMain);
						break;
					case 2:
						Device = new ACodeDemoDevice(DInfo, ActMain);
						break;
				}
				if (Device.ConnectionPending) {
					// ConnectTimeout is in seconds, so a value of 10 waits 10000 ms, checked every
					// 100 ms.
					TimedTrigger ConnTimer = new TimedTrigger(
						ACDevice.ConnectTimeout.get_int() * 1000L);

					while (Device.ConnectionPending && !ConnTimer.Test()) {
						SystemClock.sleep(100);
					}
				}
				// A timeout or protocol error drops the device and tries again. After the fourth
				// failure Device stays null.
				if (Device.ConnectionPending || Device.Prot.WasError) {
					if (Device.ConnectionPending) {
						MainUti.LogD("Failed to connect to the \"%s\" device: Timeout.\n",
							new Object[]{DeviceName});
					}
					DisconnectDevice();
					continue;
				}
				// The first success leaves the loop with Device set.
				break;
			}
		}
		try {
			// Both failures throw to leave the try, so the catch skips the boot and Connecting is
			// still cleared below.
			if (Device == null) {
				MainUti.ErrorToast(true, MainUti.Rstring(R.string.MSG_CONN_FAILED), new Object[]{DeviceName});
				DisconnectDevice();
				MainUti.__throw();
				throw new NullPointerException();
			}
			if (!CheckDeviceLocked()) {
				MainUti.__throw();
				throw new NullPointerException();
			}
			// Shows a wait message while the boot thread is being started
			PToolbarActivity.WaitCursor Cursor = PToolbarActivity.WCursor;
			DIstr Waiter = new DIstr(MainUti.fsstr(MainUti.Rstring(R.string.MSG_INIT_DEVICE),
				new Object[]{Device.GetName()}));
			Cursor.Queue.ThisList.add(Waiter);
			Cursor.PumpQueue();
			try {
				BootThread = new PThread(new MainActivityTask(this, MainActivityTask.BOOT_DEVICE), true, "BootThread");
			} finally {
				// In a finally, so the waiter is flagged and the queue pumped even when starting
				// the thread throws.
				Waiter.Data |= 1;
				PToolbarActivity.WCursor.PumpQueue();
			}
		} catch (Exception exception) {
			// Connection failed or the device is locked
		}
		Connecting = false;
	}

	/**
	 * Runs when the home screen shows with no fragment on top. It resets the navigation and
	 * toolbar. With a user, it clears TestInProgress, shows the empty label when there are no
	 * results, and restores the selection menu if rows are still checked. It then runs the
	 * deferred test-end checks once: firmware signature, an optional card import behind a wait
	 * message, and power-off.
	 */
	@Override
	public void OnHoneyIamHome() {
		MainUti.LogD("aFragment == null\n");
		EnableNavigationMenu(true);
		CurFragment = null;
		ShowToolbarButtons(0);
		if (CurUser == null) {
			return;
		}
		TestInProgress = false;
		DisplayUserName();
		final boolean HaveResults = !CurUser.TestResults.isEmpty();
		GUI._ShowChildren(this, HaveResults ? View.GONE : View.VISIBLE, R.id.IDC_NO_RESULTS);
		ShowToolbarButtons(0);
		if (HaveCheckedResults()) {
			SetOptionsMenu(R.menu.result_list);
			EnableDeleteResults();
		}
		if (TestEndChecksPending) {
			TestEndChecksPending = false;
			if (DeviceConnected() && !TestPending) {
				CheckTargetSignatureMatch();
				if (CardImportPending) {
					CardImportPending = false;
					// Shows a wait message while the card data is imported
					PToolbarActivity.WaitCursor Cursor = PToolbarActivity.WCursor;
					DIstr Waiter = new DIstr(MainUti.fsstr(MainUti.Rstring(R.string.MSG_IMPT_TESTS),
						new Object[0]));
					Cursor.Queue.ThisList.add(Waiter);
					Cursor.PumpQueue();
					try {
						GetCard().ImportNewData();
						CheckPowerOff();
					} finally {
						Waiter.Data |= 1;
						PToolbarActivity.WCursor.PumpQueue();
					}
				} else {
					CheckPowerOff();
				}
			}
		}
	}

	/**
	 * In select mode a tap flips the row's check and redraws that row; otherwise it opens the
	 * tapped result.
	 */
	@Override
	public void OnItemClick(RecyclerViewAdapter Adapter, View ClickedView, int Position, float X, float Y) {
		if (ResultListAdapter.SelectMode) {
			CurUser.TestResults.ThisList.get(Position).CheckedInList ^= true;
			ResultListAdapter.notifyItemRangeChanged(Position, 1);
			EnableDeleteResults();
		} else {
			TestResult testResult = ResultListAdapter.GetItem(Position);
			CmShowTestResult((testResult != null) ? testResult.CreationDate : -1);
		}
	}

	/**
	 * Outside select mode, a long press on an unchecked row enters select mode with that row
	 * checked; on a checked row it does nothing. In select mode, including just after entering it,
	 * the result menu is set and shown as a popup at the row.
	 */
	@Override
	public void OnLongItemClick(RecyclerViewAdapter Adapter, View ClickedView, int Position, float X, float Y) {
		if (!CurUser.TestResults.IsValidIndex(Position)) {
			return;
		}
		AdpResultList ResultAdapter = (AdpResultList)Adapter;
		TestResult testResult = CurUser.TestResults.ThisList.get(Position);
		if (!ResultAdapter.SelectMode) {
			if (!testResult.CheckedInList) {
				ResultAdapter.SelectMode = true;
				testResult.CheckedInList = true;
				EnableDeleteResults();
				DataSetChanged(false);
			} else {
				return;
			}
		}
		ToolbarApplication.RootActivity.SetOptionsMenu(R.menu.result_list);
		new APopupMenu(MainActivity.this, R.menu.result_list, ClickedView).show();
	}

	/**
	 * Applies the day or night theme again and redraws the rows after settings change.
	 */
	@Override
	public void OnOptionsChange() {
		PToolbarActivity.ApplyDayNightTheme(getDelegate());
		DataSetChanged(false);
	}

	/**
	 * With SkipInstructions it waits for boot and goes straight to device selection, silently when
	 * a device exists. Otherwise FrgInstructions opens, and its result 10 posts SELECT_DEVICE.
	 */
	public void OnPressureOk() {
		if (SkipInstructions.get()) {
			WaitBootEnd();
			SelectDevice(Device != null);
		} else {
			SetFragment(new FrgInstructions(), true, 0,
				new MainActivityCallback(this, MainActivityCallback.INSTRUCTIONS_DONE));
		}
	}

	@Override
	public boolean OptionsMenuItemSelected(int ItemId) {
		return MainUti.ExecuteSwitch(ItemId,
			R.id.IDC_CANCEL_SELECTION, new MainActivityCaseCode(this, MainActivityCaseCode.CANCEL_SELECTION),
			R.id.IDC_SELECT_ALL, new MainActivityCaseCode(this, MainActivityCaseCode.SELECT_ALL),
			R.id.IDC_DEL_SELECTED, new MainActivityCaseCode(this, MainActivityCaseCode.DELETE_SELECTED),
			R.id.IDC_INVERT_SEL, new MainActivityCaseCode(this, MainActivityCaseCode.INVERT_SELECTION),
			R.id.IDC_AS_TABLE, new MainActivityCaseCode(this, MainActivityCaseCode.SHOW_AS_TABLE));
	}

	/**
	 * Blocks the calling thread until any running boot ends, then posts CM_DEVICES, which
	 * disconnects, stops the search and opens the device list.
	 */
	public void PostCmDevices() {
		WaitBootEnd();
		BaseApplication.RunOnMainThread(new MainActivityTask(this, MainActivityTask.CM_DEVICES));
	}

	/**
	 * PERFORM_TEST checks the user's age before calling DoPerformTest.
	 */
	public void PostDoRunTest() {
		BaseApplication.RunOnMainThread(new MainActivityTask(this, MainActivityTask.PERFORM_TEST));
	}

	/**
	 * Removes every notification with this Id and refreshes the banner after each removal. A sync
	 * pass, started by the notice's own OK, empties the list on its thread under the same lock.
	 */
	public void RemoveNotification(int Id) {
		synchronized (INetNotifications) {
			for (int i = 0; INetNotifications.IsValidIndex(i); i++) {
				if (INetNotifications.get(i).NotificationId == Id) {
					// The index steps back after a removal, so the item that moves into slot i is
					// still checked.
					INetNotifications.remove(i--);
					ShowINetControls();
				}
			}
		}
	}

	/**
	 * Redraws the result list once boot has completed.
	 */
	public void RebuildStepAndTimeList() {
		DataSetChanged(true);
	}

	/**
	 * Rebinds the whole list and shows the empty label only when the user has no results.
	 */
	public void ResultListChanged() {
		DataSetChanged(true);
		GUI._ShowChildren(this, CurUser.TestResults.isEmpty() ? View.VISIBLE : View.GONE,
			R.id.IDC_NO_RESULTS);
	}

	/**
	 * Silent suppresses prompts and the device list. With a device connected, it only continues a
	 * pending test by going home and running it. A device that is set but not connected is
	 * dropped; off the main thread, the rest is redone through EVT_DEVICE 4. With no remembered
	 * device and Silent off, it opens the device list. Bluetooth LE then needs the feature,
	 * location services and Bluetooth not refused before scanning. USB lists attached devices and
	 * posts ON_DEVICE_FOUND if any exist. Demo adds a fixed entry and sends EVT_DEVICE 3.
	 */
	public void SelectDevice(boolean Silent) {
		try (DebugMessageObject DMO = new DebugMessageObject(this, true)) {
			Infos.Flush();
			if (DeviceConnected()) {
				if (TestPending) {
					BaseApplication.RunOnMainThread(new MainActivityTask(this,
						MainActivityTask.DO_HOME));
					PostDoRunTest();
				}
				return;
			}
			if (Device != null) {
				DisconnectDevice();
				if (!MainUti.InMainThread()) {
					EvHandler.Send_OnCustomEvent(1000, 4,
						Silent ? 1 : 0,
						false, false);
					return;
				}
			}
			if (BTDeviceList.SelDeviceKey.get().isEmpty() && !Silent) {
				PostCmDevices();
				return;
			}
			switch (DevInterfaceType.get()) {
				case 0:
					boolean hasLE = false;
					try {
						// An error from the package manager counts as no Bluetooth LE support.
						hasLE = MainUti.AppContext.getPackageManager().
										hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
					} catch (Exception Exc) {
						// Treated as no Bluetooth LE support
					}
					if (!hasLE) {
						if (!Silent) {
							PostCmDevices();
						}
					} else {
						if (!MainUti.LocationServicesEnabled()) {
							if (!Silent) {
								MainUti.InfoBox(R.string.MSG_LOCS_OFF);
								TestPending = false;
							}
						} else {
							if (BTList.BTOnDenied) {
								MainUti.MessageBoxEx(this, 513, R.string.MSG_INFO,
									R.string.MSG_NEED_BT_ON, new MessageBoxer() {
										@Override
										public void OnDismiss() {
											TestPending = false;
											BTList.BTOnDenied = false;
										}
									});
							} else {
								// Denied permissions are reported, but the scan still starts.
								if (BTList.PMResolver.HaveDenied()) {
									MainUti.MessageBoxEx(this, 513, R.string.MSG_INFO,
										R.string.MSG_PERMISSIONS, new MessageBoxer() {
											@Override
											public void OnDismiss() {
												BTList.PMResolver.ResetDenied();
												TestPending = false;
											}
										});
								}
								StopDeviceScan();
								BTList.StartScan(Infos, !Silent, 1);
							}
						}
					}
					break;
				case 1:
					new USBDeviceList(Infos);
					if (!Infos.isEmpty()) {
						BaseApplication.RunOnMainThread(new MainActivityTask(this, MainActivityTask.ON_DEVICE_FOUND));
					} else {
						if (!Silent) {
							PostCmDevices();
						}
					}
					break;
				case 2:
					Infos.ThisList.add(new DeviceInfo("Demo", "AngioCode-301", null, 637999463));
					EvHandler.Send_OnCustomEvent(1000, 3, 1, false, false);
			}
		}
	}

	/**
	 * Returns when the profile is already current. For an unknown id it starts the first-run
	 * wizard when there are no profiles, and otherwise selects the first profile: saved id 7 gone
	 * with profiles 3 and 5 gives SelectUser(3). A found profile is stored in SelUserId, its
	 * results are read and the title and list refreshed. Settings are saved only when a user was
	 * current before, so the start-up selection does not save.
	 */
	public void SelectUser(int UserId) {
		UserProfile Prof = AngioCodeApplication.Users.FindUserById(UserId);
		if (Prof != null && Prof == CurUser) {
			return;
		}
		boolean SaveSettings = CurUser != null;
		CurUser = Prof;
		if (Prof == null) {
			if (AngioCodeApplication.Users.isEmpty()) {
				AppSettings.FirstRun.set(true);
				SetFragment(new FrgFirstRun(), false, 0,
					new MainActivityCallback(this, MainActivityCallback.FIRST_RUN_DONE));
				return;
			}
			SelectUser(AngioCodeApplication.Users.get(0).Id);
			return;
		}
		if (SelUserId.Value.get() != UserId) {
			SelUserId.Value.set(UserId);
		}
		CurUser.ReadResults();
		DisplayUserName();
		MainUti.LogD("Selected user: \"%s\"\n", CurUser.FullName);
		ResultListChanged();
		if (SaveSettings) {
			AppSettings.Save();
		}
	}

	/**
	 * The banner hides during a sync or when there are no notices; otherwise it shows their count.
	 */
	public void ShowINetControls() {
		boolean Hidden = AngioCodeApplication.INetSyncing() || INetNotifications.isEmpty();
		GUI._ShowChildren(this, Hidden ? View.GONE : View.VISIBLE, R.id.GRP_INET_NOTIFY);
		if (!Hidden) {
			GUI._SetChildText(this, R.id.IDC_INET_NOTIFICATION, MainUti.Rstring(R.string.MSG_INET_NOTS),
				new Object[]{INetNotifications.size()});
		}
	}

	/**
	 * Acts only in select mode or when rows are checked. It unchecks all rows, and clears the
	 * options menu when the home screen is showing.
	 */
	public void UnselectAllResults() {
		if (ResultListAdapter.SelectMode || HaveCheckedResults()) {
			ResultListAdapter.SelectMode = false;
			CheckAllResults(false);
			if (AmIHome() && OptionsMenu != null) {
				OptionsMenu.clear();
			}
		}
	}

	/**
	 * Polls every 100 ms with no time limit. Returns once boot completes, the boot thread is null
	 * or the device is no longer connected.
	 */
	public void WaitBootEnd() {
		while (DeviceConnected() && BootThread != null && !ProtAS.BootComplete) {
			SystemClock.sleep(100);
		}
	}

	/**
	 * Writes the device name and serial number into SiteInfo.ini under the log root, in section
	 * Info. A null value is written as an empty string.
	 */
	public void WriteSiteInfo() {
		if (!DeviceConnected()) {
			return;
		}
		INIStream SiteInfo = new INIStream(MainUti.fsstr("%s/SiteInfo.ini", new Object[]{MainUti.LogFilesRoot}),
			512);
		SiteInfo.OutSection("Info");

		String DeviceName = Device.DeviceName;
		SiteInfo.GetItem("Device").Value = (DeviceName != null) ? DeviceName : "";
		String SerialNo = Device.SerialNumber;
		SiteInfo.GetItem("Serial").Value = (SerialNo != null) ? SerialNo : "";
		SiteInfo.close();
	}

	/**
	 * Request 1 is the Bluetooth enable request. Any result but cancel sends EVT_BT_ON. A cancel
	 * sets BTOnDenied, which SelectDevice reports at the next Bluetooth LE search.
	 */
	@Override
	public void onActivityResult(int RequestCode, int ResultCode, Intent Data) {
		super.onActivityResult(RequestCode, ResultCode, Data);
		if (RequestCode == 1) {
			BTList.BTOnPending = false;
			if (ResultCode != RESULT_CANCELED) {
				// EVT_BT_ON
				EvHandler.Send_OnCustomEvent(1002, 0, 0, false, false);
			} else {
				BTList.BTOnDenied = true;
			}
		}
	}

	/**
	 * Back closes the drawer first. At home it leaves select mode, or asks to exit when not
	 * selecting. Inside a fragment the base class handles it.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout Drawer = (DrawerLayout)findViewById(DrawerLayoutId);
		if (Drawer.isDrawerOpen(Gravity.START)) {
			Drawer.closeDrawer(Gravity.START);
		} else {
			if (CurFragment == null) {
				if (ResultListAdapter.SelectMode) {
					UnselectAllResults();
				} else {
					RequestExit();
				}
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Builds the result list with a vertical layout, a divider, the adapter and a touch listener
	 * that calls OnItemClick and OnLongItemClick. It then styles the New test button and hooks up
	 * the notice banner. A restore during the first run stops there. Otherwise, a fresh start or
	 * an empty user list posts the first-run wizard when FirstRun is set, and every other case
	 * runs FinishCreate.
	 */
	@Keep
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ResultList = findViewById(R.id.IDC_RESULT_LIST);
		swManuallySelectUser = findViewById(R.id.swManuallySelectUser);
		ResultListAdapter = new AdpResultList(R.layout.item_result_list);
		ResultList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		DividerItemDecoration DecoItem = new DividerItemDecoration(this,
			DividerItemDecoration.VERTICAL);
		Drawable DecoDrawable = getResources().getDrawable(R.drawable.divider, getTheme());
		if (DecoDrawable == null) {
			throw new IllegalArgumentException("Drawable cannot be null.");
		}
		DecoItem.setDrawable(DecoDrawable);
		ResultList.addItemDecoration(DecoItem);
		ResultList.setAdapter(ResultListAdapter);
		final RecyclerViewAdapter.RecyclerItemClickListener rRecyclerItemClickItem =
			ResultListAdapter.new RecyclerItemClickListener(this, ResultList, MainActivity.this);
		ResultList.addOnItemTouchListener(rRecyclerItemClickItem);
		ResultList.setHasFixedSize(true);
		ResultList.setItemAnimator(null);

		AngioCodeApplication.ServiceIntent = new Intent(this, RunTestService.class);

		GUI.Set3DButton(findViewById(R.id.IDC_NEW_TEST), R.drawable.bk_green_button_enabled,
			R.drawable.bk_green_button_pressed);

		GUI.SetOnClick(this, R.id.BTN_INET_NOTIFY, new MainActivityCallback(this, MainActivityCallback.INET_NOTIFY));

		if (savedInstanceState != null && AppSettings.FirstRun.get()) {
			return;
		}
		// No profiles means the first run has to be done again, even after a restore.
		if (AngioCodeApplication.Users.isEmpty()) {
			AppSettings.FirstRun.set(true);
		}
		if (savedInstanceState == null || AngioCodeApplication.Users.isEmpty()) {
			if (AppSettings.FirstRun.get()) {
				BaseApplication.RunOnMainThread(new MainActivityTask(this, MainActivityTask.CM_FIRST_RUN));
			} else {
				FinishCreate();
			}
		} else {
			FinishCreate();
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem Item) {
		super.onNavigationItemSelected(Item);

		return MainUti.ExecuteSwitch(Item.getItemId(),
			R.id.IDC_SETTINGS, new MainActivityCaseCode(this, MainActivityCaseCode.SETTINGS),
			R.id.IDC_USERS, new MainActivityCaseCode(this, MainActivityCaseCode.USERS),
			R.id.IDC_DEVICES, new MainActivityCaseCode(this, MainActivityCaseCode.DEVICES),
			R.id.IDC_TRENDS, new MainActivityCaseCode(this, MainActivityCaseCode.TRENDS),
			R.id.IDC_HELP, new MainActivityCaseCode(this, MainActivityCaseCode.HELP),
			R.id.IDC_BUGREP, new MainActivityCaseCode(this, MainActivityCaseCode.BUG_REPORT),
			R.id.IDC_ABOUT, new MainActivityCaseCode(this, MainActivityCaseCode.ABOUT),
			R.id.IDC_EXIT, new MainActivityCaseCode(this, MainActivityCaseCode.EXIT));
	}

	/**
	 * Handles only the Bluetooth resolver's request code. Each returned permission is matched by
	 * name to its item, which records denied or granted and stops requesting. HaveDenied in
	 * SelectDevice reads these flags.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionResolver PMR = BTList.PMResolver;
		if (requestCode == PMR.RequestCode) {
			for (int i = 0; i < permissions.length; i++) {
				PermissionResolver.PMItem PMI = null;
				String PMName = permissions[i];

				for (PermissionResolver.PMItem PMItem: PMR) {
					if (PMItem.Name.equals(PMName)) {
						PMI = PMItem;
						break;
					}
				}
				if (PMI == null) {
					MainUti.LogD("Granted extra permission \"%s\"\n", permissions[i]);
				} else {
					boolean IsDenied = grantResults[i] == PackageManager.PERMISSION_DENIED;

					PMI.IsDenied = IsDenied;
					PMI.Requesting = false;
					MainUti.LogD("Result for permission \"%s\": %s\n", PMI.Name,
						IsDenied ? "Denied" : "Granted");
				}
			}
		}
	}

	@Override
	public void onResume() {
		// Read before super.onResume(), so the value from before this resume is used.
		boolean FirstLaunch = BaseActivity.FirstLaunch;

		super.onResume();

		if (!AngioCodeApplication.INetSyncing() && FirstLaunch) {
			AngioCodeApplication.CTApplication.TryINetSync("MainActivity.onResume()");
		}
		ShowINetControls();

		// Connects silently only when all hold: the first run is done, no device or attempt is
		// under way, both options are on and no fragment is on the back stack.
		if (!AppSettings.FirstRun.get() && !DeviceConnected() && !Connecting && ConnectDeviceOnStart.get()
				&& RememberDevice.get()) {
			try {
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					SelectDevice(true);
				}
			} catch (Exception e) {
				// Fragment manager not ready
			}
		}
	}
}

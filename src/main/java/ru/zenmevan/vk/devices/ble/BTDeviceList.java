/*
 * Finds nearby Bluetooth devices through two sources at once: a BLE scan that reports to Callback,
 * and classic discovery whose ACTION_FOUND broadcasts arrive in onReceive. Both sources feed
 * OnDeviceFound. OnDeviceFound adds each named, protocol-valid device that is not yet listed to
 * the shared DeviceInfos list and posts a device-found event. StartScan has to be called first; it
 * may return false while permissions or Bluetooth enabling are pending, and the caller is expected
 * to retry. StopScan undoes StartScan, and the non-null Scanner field is what both treat as "scan
 * running".
 */
package ru.zenmevan.vk.devices.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zenmevan.angiocode.CallbackDispatcher;
import com.zenmevan.angiocode.R;

import java.util.Iterator;
import java.util.UUID;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.DeviceInfos;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.BaseActivity;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.mainuti.PAbstractHandler;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PIntValueOption;
import ru.zenmevan.vk.mainuti.PSContainer;
import ru.zenmevan.vk.mainuti.PStringOption;
import ru.zenmevan.vk.mainuti.PTimer;
import ru.zenmevan.vk.mainuti.PermissionResolver;
import ru.zenmevan.vk.mainuti.TimedTrigger;

@SuppressLint("MissingPermission")
public class BTDeviceList
	extends BroadcastReceiver
{
	/**
	 * Non-null only while a scan is running; the scan callback and StartScan both use it as the
	 * running flag.
	 */
	public BluetoothLeScanner Scanner;
	/**
	 * Set only for big scans; StopScan dismisses it and clears it.
	 */
	public AlertDialog ScanBox;
	/**
	 * Set and flushed by StartScan; OnDeviceFound locks on this object while adding, so other
	 * users of the list need the same lock.
	 */
	public DeviceInfos Infos;
	public boolean BTOnDenied;
	/**
	 * Keeps repeated StartScan calls from opening a second enable prompt while one is showing; it
	 * is cleared once the adapter is found enabled.
	 */
	public boolean BTOnPending;
	/**
	 * Passed unchanged into the device-found event so handlers can tell which caller started the
	 * scan.
	 */
	public int CallFromMainActivity;
	//
	public  static PIntValueOption DeviceScanTimeout = new PIntValueOption("DeviceScanTimeout", R.id.IDC_SCAN_DURATION, 20, 0, R.string.MSG_SCAN_DURATION);
	public  static PBoolOption     LogBTDevicesFound = PBoolOption._PBoolOptionTrue("LogBTDevicesFound");
	//
	public  static PStringOption SelDeviceKey = new PStringOption("SelDeviceKey", 0, "", 0, 0);
	//
	public final PTimer Timer;
	/**
	 * Limits the wait for cancelDiscovery in StartScan to 5 seconds.
	 */
	public final TimedTrigger DiscoveringTrigger = new TimedTrigger(5000);
	//
	public final PermissionResolver PMResolver = new PermissionResolver
	(
		1,
		Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN
	);
	//
	public final BLEScanCallback Callback;
	//
	public BTDeviceList()
	{
		Callback                = new BLEScanCallback();
		// The timeout taken here is only the initial value; StartScan sets Timeout again for every
		// scan.
		Timer                   = new PTimer(DeviceScanTimeout.get_int() * 1000, false, new CallbackDispatcher(this));
		Timer.RunCallbackOnCreatorThread = true;
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || MainUti.GetBuildConfigValue("RequiresFineLocation", false))
			PMResolver.AddItem(Manifest.permission.ACCESS_FINE_LOCATION);
	}
	//==========================================================================
	public class BLEScanCallback
		extends ScanCallback
	{
		@SuppressLint("MissingPermission")
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);
			//
			if (Scanner != null) // Если запущено сканирование устройств
			{
				// Results that arrive after StopScan has cleared Scanner are dropped by the check
				// above.
				BluetoothDevice device = result.getDevice();
				OnDeviceFound(device, result.getRssi());
			}
		}
	}
	//==========================================================================
	// Обработчик сообщения от BluetoothDevice
	//==========================================================================
	public final void OnDeviceFound(BluetoothDevice device, int rssi)
	{
		if (device == null)
			return;
		//
		String address = device.getAddress();
		// Unnamed devices are skipped before logging, so they never appear even in the
		// found-device log.
		String name    = device.getName();
		//
		if (name == null)
			return;
		//
		if (LogBTDevicesFound.get())
			MainUti.LogDT("Found device: Name: \"%s\", Addr: \"%s\"\n", name, address);
		//
		if (!Protocol.IsDeviceNameValid(name))
			return;
		//
		DeviceInfo info = new DeviceInfo(address, name, device, System.identityHashCode(device));
		info.RSSI = rssi;
		//
		synchronized (Infos)
		{
			// Duplicates are found through DeviceInfo equality. A device already in the list,
			// whether it came from BLE or from classic discovery, is not added again and gets no
			// RSSI update, and no event is sent for it.
			int index = Infos.ThisList.indexOf(info);
			// A negative index maps to null, so a device that is not yet listed takes the add
			// branch.
			if ((index < 0 ? null : Infos.Get(index)) == null)
			{
				Infos.ThisList.add(info);
				// The list is sorted again after each insert, and the event below is sent while
				// the lock is still held.
				Infos.Sort();
				MainUti.LogD("Name: \"%s\", Addr: \"%s\" -> \"%s\"\n", name, address, info.GetNameAndSerial());
				//
				EvHandler.Send_OnCustomEvent
				(
					EvHandler.BLUETOOTH_DEVICE_SCANNING, EvHandler.BLE_DEVICE_FOUND,
					CallFromMainActivity, false, false
				);
			}
		}
	}
	//==========================================================================
	public boolean StartScan(DeviceInfos infos, boolean big_scan, int call_from_main_activity)
	{
		// A call made during a running scan returns true without flushing the list or changing
		// CallFromMainActivity.
		if (Scanner != null) // Если запущено сканирование устройств
			return true;
		//
		Infos = infos;
		// The flush happens before the permission check, so a call that returns false still leaves
		// the list empty.
		Infos.Flush();
		//
		CallFromMainActivity = call_from_main_activity;
		//
		// Проверяем разрешения и при необходимости запрашиваем недостающие
		boolean granted = true;
		Iterator<PermissionResolver.PMItem> it = PMResolver.iterator();
		while (it.hasNext())
		{
			if (!it.next().IsGranted())
			{
				granted = false;
				break;
			}
		}
		//
		if (!granted)
		{
			// No new prompt is made while a request is in flight or after any denial, which avoids
			// prompting the user in a loop.
			boolean requesting = false;
			it = PMResolver.iterator();
			while (it.hasNext())
			{
				if (it.next().Requesting)
				{
					requesting = true;
					break;
				}
			}
			//
			if (!requesting && !PMResolver.HaveDenied())
			{
				// The check above found no item Requesting, so this count and the fill loop below
				// select the same permissions.
				int count = 0;
				it = PMResolver.iterator();
				while (it.hasNext())
				{
					PermissionResolver.PMItem item = it.next();
					if (!item.IsGranted() && !item.Requesting)
						count++;
				}
				//
				if (count != 0)
				{
					String[] permissions = new String[count];
					int index = 0;
					it = PMResolver.iterator();
					while (it.hasNext())
					{
						PermissionResolver.PMItem item = it.next();
						if (!item.IsGranted())
						{
							permissions[index] = item.Name;
							item.Requesting = true;
							MainUti.LogD("Requesting permission \"%s\"\n", item.Name);
							index++;
						}
					}
					//
					BaseActivity activity = MainUti.TopActivity;
					// The grant result arrives later at the activity; this call still returns
					// false, so scanning starts only when StartScan is called again.
					ActivityCompat.requestPermissions(activity, permissions, PMResolver.RequestCode);
				}
			}
			return false;
		}
		//
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		//
		// Ждём появления адаптера до 5 секунд
		//
		if (adapter == null)
		{
			MainUti.LogD("BluetoothAdapter.getDefaultAdapter() returned null\n");
			//
			TimedTrigger test = new TimedTrigger(5000, false);
			// Polls once a second for about 5 seconds, blocking the calling thread the whole time.
			for (;;)
			{
				if (adapter != null || test.Test())
					break;
				SystemClock.sleep(1000);
				adapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (adapter == null)
			{
				MainUti.LogD("Failed to get Bluetooth adapter in 5 seconds\n");
				return false;
			}
		}
		//
		if (!adapter.isEnabled())
		{
			if (!BTOnPending && MainUti.TopActivity != null)
			{
				MainUti.LogD("Requesting BT enable...\n");
				BTOnPending = true;
				// The enable result goes to the top activity under request code 1, and the caller
				// has to call StartScan again afterwards.
				MainUti.TopActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
			}
			return false;
		}
		//
		BTOnPending = false;
		//
		ScanSettings.Builder scan_settings_build = new ScanSettings.Builder();
		//
		scan_settings_build.setReportDelay(0);
		scan_settings_build.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			scan_settings_build.setLegacy(false);
		//
		scan_settings_build.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
		//
		if (big_scan)
		{
			// Cancel stops the scan with code 2 and Settings with code 3; that code is passed on
			// in the stop event.
			MessageBoxer box = new MessageBoxer()
			{
				@Override
				public void PreSetup()
				{
					SetNegativeButtonText(R.string.MSG_CANCEL);
					SetNeutralButtonText(R.string.MSG_SETTINGS);
					Builder.setIcon(R.drawable.ic_scan);
					//
					// Ищем устройство
					String[] arr = MainUti.StringTokens(SelDeviceKey.get(), "_");
					// The saved key is split on "_"; only a key with exactly two parts gives a
					// serial number, and any other key shows "?".
					String serial = "?";
					//
					// Если существует сохранённое устройство
					if (arr.length == 2)
						serial = new DeviceInfo(arr[0], arr[1], null, 0).SerialNumber;
					//
					ColorString cs = new ColorString();
					cs.Append(R.color.CID_BT_SEARCH, 5, MainUti.Rstring(R.string.MSG_SCANNING_BLE), serial);
					cs.Append(0, MainUti.Rstring(R.string.MSG_SCANNING_BLE1));
					SetText(cs);
				}
				//
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							StopScan(2, null);
							break;
						}
						case DialogInterface.BUTTON_NEUTRAL:
						{
							StopScan(3, null);
							break;
						}
					}
				}
			};
			box.Build(BaseApplication.BaseRootActivity, 0, MainUti.Rstring(R.string.MSG_ATTENTION), null);
			ScanBox = box.Dialog;
		}
		//
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Registered before the scan starts; StopScan unregisters it, as does the failure path
		// when there is no LE scanner.
		MainUti.AppContext.registerReceiver(this, filter);
		//
		PSContainer<ScanFilter> filters = new PSContainer<ScanFilter>();
		//
		ScanFilter.Builder filter_build = new ScanFilter.Builder();
		// With no configured service UUID the filter stays empty and matches every advertisement.
		String uuid = MainUti.GetBuildConfigValue("RTXServiceUUID", null);
		if (uuid != null)
			filter_build.setServiceUuid(new ParcelUuid(UUID.fromString(uuid)));
		filters.add(filter_build.build());
		//
		long timeout = big_scan ? 120_000L : DeviceScanTimeout.get_int() * 1000L;
		synchronized (Timer)
		{
			Timer.Timeout = timeout;
			// A timer that is still running is restarted under the lock so the new timeout takes
			// effect.
			if (!Timer.IsStopped)
				Timer.Restart();
		}
		Timer.Set();
		//
		Scanner = adapter.getBluetoothLeScanner();
		if (Scanner == null)
		{
			MainUti.LogD("getBluetoothLeScanner() returned null");
			MainUti.AppContext.unregisterReceiver(this);
			return false;
		}
		//
		Scanner.flushPendingScanResults(Callback); // Возвращаем ранее найденые и кэшированные устройства
		//
		if (Scanner == null)
		{
			Scanner = adapter.getBluetoothLeScanner();
		}
		//
		Scanner.startScan(filters, scan_settings_build.build(), Callback);
		//
		// Cancel scanning devices if already scanning
		if (adapter.isDiscovering())
		{
			// Any discovery already running is cancelled so a fresh one can start; the loop below
			// polls every 5 ms for up to 5 s.
			adapter.cancelDiscovery();
			// Wait for cancelDiscovery()
			DiscoveringTrigger.Reset();
			//
			for (;;)
			{
				if (!adapter.isDiscovering() || DiscoveringTrigger.Test())
					break;
				SystemClock.sleep(5);
			}
			if (adapter.isDiscovering())
				MainUti.XLog("Failed to cancel Bluetooth discovering\n");
		}
		//
		if (!adapter.startDiscovery())
			MainUti.XLog("Failed to start Bluetooth device scan\n");
		else
			MainUti.LogDT("BLE scan started (CallFromMainActivity = %d).\n", CallFromMainActivity);
		// Returns true even when classic discovery failed to start, because the BLE scan is
		// already running.
		return true;
	}
	//==========================================================================
	private void OnTimer(PTimer sender, int evt)
	{
		// Sends the same found event as OnDeviceFound, but with 0 in place of
		// CallFromMainActivity.
		EvHandler.Send_OnCustomEvent(EvHandler.BLUETOOTH_DEVICE_SCANNING, EvHandler.BLE_DEVICE_FOUND, 0, false, false);
	}
	//==========================================================================
	// Остановить сканирование
	public void StopScan(int cs, PAbstractHandler handler)
	{
		if (ScanBox != null)
		{
			ScanBox.dismiss();
			ScanBox = null;
		}
		//
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			MainUti.XLog("BluetoothAdapter is null\n");
		//
		if (adapter != null && adapter.isDiscovering())
			adapter.cancelDiscovery();
		//
		if (Scanner != null) // Если запущено сканирование устройств
		{
			try
			{
				// The timer is killed first, so it stops even if a later step throws and the catch
				// below ignores the error.
				Timer.Kill(); // Выключаем таймер
				// The scanner is fetched from the adapter again before stopScan, and Scanner is
				// then nulled to mark the scan as stopped.
				Scanner = adapter.getBluetoothLeScanner();
				//
				if (Scanner != null)
				{
					Scanner.stopScan(Callback);
					Scanner = null;
				}
				MainUti.AppContext.unregisterReceiver(this);
				//
				MainUti.LogDT("BLE scan stopped (%d).\n", cs);
			}
			catch (Exception e) // Ошибки при остановке сканирования игнорируются
			{
			}
		}
		//
		if (handler != null)
			handler.Execute();
		//
		EvHandler.Send_OnCustomEvent(1004, cs, 0, false, false);
	}
	//==========================================================================
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String Action = intent.getAction();
		//
		if (BluetoothDevice.ACTION_FOUND.equals(Action))
		{
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			//
			OnDeviceFound(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0));
		}
	}
}

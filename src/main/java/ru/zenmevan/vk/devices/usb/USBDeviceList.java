/*
 * Rebuilds a DeviceInfos list from the USB devices Android reports. It keeps those that have a
 * serial number and a name accepted by Protocol.IsDeviceNameValid, then sorts them. Errors are
 * logged rather than thrown, so a failure leaves the list as Flush left it plus any devices added
 * before the error.
 */
package ru.zenmevan.vk.devices.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.DeviceInfos;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.MainUti;

public class USBDeviceList
{
	public USBDeviceList(DeviceInfos ADeviceInfos) {
		
		ADeviceInfos.Flush();
		
		try {
			UsbManager usbManager = (UsbManager)BaseApplication.ThisApplication.getSystemService(Context.USB_SERVICE);
			if (usbManager == null) return;
			
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			if (deviceList.size() == 0)
				MainUti.LogD("==== USB device list is empty ===\n");
			
			else {
				
				MainUti.LogD("==== USB device list ===\n");
				
				// Additions and the sort happen in one block under the list's lock.
				synchronized (ADeviceInfos) {
					
					Iterator<String> deviceIterator = deviceList.keySet().iterator();
					
					while (deviceIterator.hasNext()) {
						
						UsbDevice device = deviceList.get(deviceIterator.next());
						
						String SortKey = device.getSerialNumber();					
						String DeviceName = device.getProductName();
						
						// A device without a serial number cannot be connected: ExchangerUSB finds
						// devices by it.
						if (SortKey == null || !Protocol.IsDeviceNameValid(DeviceName)) continue;
						
						// The serial number serves as the key and, through its hashCode, as the
						// fourth DeviceInfo argument.
						ADeviceInfos.ThisList.add(new DeviceInfo(SortKey, DeviceName, null, SortKey.hashCode()));
						
						MainUti.LogD(" %s: \"%s %s\"\n", SortKey, device.getManufacturerName(), device.getProductName());
					}
					
					ADeviceInfos.Sort();
				}
			}
			
		} catch(Exception e) {
			MainUti.LogError(e, "Failed to create list of USB devices");
		}
	}
}

/*
 * Moves protocol bytes over Android USB host bulk transfers. Connect finds the device by serial
 * number and checks that it has one interface with exactly one bulk IN and one bulk OUT endpoint.
 * It then opens and claims the device and drains stale input. Read, Write and Close use the
 * resulting connection and endpoints: Write cuts data into OutBufferSize blocks for DoWrite, and
 * Read fills Prot.InBuffer. Read and Write are synchronized on the exchanger, so they never run at
 * the same time.
 */
package ru.zenmevan.vk.devices.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zenmevan.angiocode.R;

import java.util.HashMap;
import java.util.Iterator;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.Exchanger;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.vectors.PByteArray;

public class ExchangerUSB extends Exchanger
{
	public ExchangerUSB(Protocol prot) {
		super(prot);
	}
	
	/**
	 * Null while disconnected; Read and Write test it before touching the endpoints.
	 */
	public UsbDeviceConnection __Connection;
	public UsbEndpoint __InEndpoint, __OutEndpoint;
	
	public UsbInterface __Interface;
	
	@Override public String GetName() {
	    return "USB";
	}
	
	@Override
	public boolean Close() {
		// Returns true only when an open connection was released and closed.
		Prot.Device.ClosePending = false;
		
		if (__Connection != null) {
			__Connection.releaseInterface(__Interface);
			__Connection.close();
			__InEndpoint = null;
			__OutEndpoint = null;
			__Connection = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * When AAsyncThread is true, failures return silently without a device error or message box.
	 * Prot.Device.ConnectionPending stays true on every failed path and is cleared only after the
	 * interface is claimed.
	 */
	@Override
	public void Connect(DeviceInfo ADeviceInfo, boolean AAsyncThread) {
		
		ConnectedDeviceInfo = ADeviceInfo;
		Prot.Device.ConnectionPending = true;
		
		UsbManager usbManager;
		UsbDevice device;
		try {
			usbManager = (UsbManager)BaseApplication.ThisApplication.getSystemService(Context.USB_SERVICE);
			
			device = null;
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			Iterator<String> deviceIterator = deviceList.keySet().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice FoundDevice = deviceList.get(deviceIterator.next());
				// Devices are matched by serial number, the key USBDeviceList stores; a device
				// without one (null) matches none. Reading it without permission throws
				// SecurityException, caught below.
				if (ADeviceInfo.Key.equals(FoundDevice.getSerialNumber())) {
					device = FoundDevice;
					break;
				}
			}
		}
		catch (SecurityException e) {
			MainUti.LogError(e, "USB not allowed");
			if (!AAsyncThread) MainUti.ErrBox(R.string.MSG_USB_NOT_ALLOWED);
			return;
		}
		
		if (device == null) { // выбранное устройство не найдено
			if ( ! AAsyncThread) 
				Prot.Device.DevError("Selected device was disconnected");
			return;
		}
		
        if (device.getInterfaceCount() != 1) { // количество интерфейсов не равно единице
        	if ( ! AAsyncThread) 
				Prot.Device.DevError("No interfaces defined for device");
			return;
        }
		
		__Interface = device.getInterface(0);
		
		if (__Interface.getEndpointCount() != 2) { // количество конечных точек не равно двум
			if ( ! AAsyncThread) 
				Prot.Device.DevError("Number of endpoints for device != 2");
			return;
		}
		
		// Endpoints kept by an earlier attempt that failed later are dropped first.
		__InEndpoint = __OutEndpoint = null;
		// Each endpoint must be bulk, and an endpoint whose direction is already taken fails. With
		// the count fixed at two, this leaves exactly one IN and one OUT.
		for (int i = 0; i < __Interface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = __Interface.getEndpoint(i);
			
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) { // тип конечной точки не равен USB_ENDPOINT_XFER_BULK
				if ( ! AAsyncThread) 
					Prot.Device.DevError("Invalid endpoint type");
				return;
			}
			
			switch (endpoint.getDirection()) {
			
			case UsbConstants.USB_DIR_OUT:
				
				if (__OutEndpoint != null) {
					if ( ! AAsyncThread) 
						Prot.Device.DevError("Invalid out endpoint type");
					return;
				}
				
				__OutEndpoint = endpoint;
				break;
				
			case UsbConstants.USB_DIR_IN:
				
				if (__InEndpoint != null) {
					if ( ! AAsyncThread) 
						Prot.Device.DevError("Invalid in endpoint type");
					return;
				}
				
				__InEndpoint = endpoint;
				break;				
			}
		}
		
		__Connection = usbManager.openDevice(device);
		if (__Connection == null) { // не удалось открыть устройство
			if (!AAsyncThread) Prot.Device.DevError("Failed to open device");
			return;
		}
		
		if (!__Connection.claimInterface(__Interface, true)) {
			MainUti.LogD("USBDevice::Connect(): claimInterface failed\n");
			return;
		}
		
		Prot.WasError = false;
		Prot.WriteCompleteEvent.Set();
		Prot.Device.ConnectionPending = false;
		Prot.Device.DeviceName = device.getProductName();
		DevTrace(0xFF00FF00, "Opened USB device \"%s\"\n", Prot.Device.GetName());
				
		// сброс данных, оставшихся во входном буфере устройства
		byte[] TmpBuffer = new byte[128];
		// Reads 128-byte chunks with a 100 ms timeout until a transfer returns 0 or -1, discarding
		// bytes left in the device.
		while (__Connection.bulkTransfer(__InEndpoint, TmpBuffer, 0, 128, 100) > 0) {}
	}
	
	/**
	 * Receive buffer reused across Read calls; it grows to the larger of the requested count and
	 * Prot.InBufferSize and never shrinks.
	 */
	public byte[] Data;
	
	/**
	 * Sends AWriteCount bytes of Items starting at DataPos, repeating bulkTransfer after partial
	 * transfers. It returns the position just past the last byte sent, so Write can chain blocks;
	 * a -1 from the transfer throws.
	 */
	public final int DoWrite(PByteArray AData, int AWriteCount, int DataPos) throws Exception {

		if (__OutEndpoint == null) {
			MainUti.__throw("USBDevice::Write(): __OutEndpoint == null");
		}

		byte[] Items = (byte[]) AData.Items;
		
		while (AWriteCount != 0) {
			
			int n = __Connection.bulkTransfer(__OutEndpoint, Items, DataPos, AWriteCount, Prot.Timeout);
			if (n == -1) 
				MainUti.__throw("USBDevice::Write(): bulkTransfer() returned -1");
			
			AWriteCount -= n;
			DataPos += n;
			
			if (AWriteCount < 0) 
				MainUti.__throw("USBDevice::Write(): data size error");
		}
		
		return DataPos;
	}
	
	@Override
	public synchronized boolean Read(int AReadCount) {
		
		if (__Connection == null) {
			Prot.Device.DevError("USBDevice::Read(): Skipping because of WasError\n");
			return false;
		}
		
		boolean Result = false;
		
		int ReadTotal = 0;
		int BufferSize = Math.max(AReadCount, Prot.InBufferSize);
		
		if (Data == null || Data.length < BufferSize) Data = new byte[BufferSize];
		
		try {
			do {
                // Each transfer asks for up to the whole buffer, so the total can exceed
                // AReadCount. All n bytes go to InBuffer, and the loop stops once the total
                // reaches AReadCount.
                int n = __Connection.bulkTransfer(__InEndpoint, Data, Data.length, Prot.Timeout);
                if (n == -1) 
                	MainUti.__throw("ExchangerUSB::Read(): bulkTransfer() got -1 bytes");
                
				ReadTotal += n;
				
				Prot.InBuffer.Out(Data, 0, n);
				
			} while (ReadTotal < AReadCount);
			
			Result = true;
		}
		catch (Exception e) {
			
		}
		// Updated on success and on failure alike, from whatever InBuffer holds, including bytes
		// copied before an exception ended the loop.
		Prot.LastBytesReturned = Prot.InBuffer.GetCount();
		
		return Result;
	}
	
	@Override
	public synchronized boolean Write(PByteArray AData) {
		
		if (__Connection == null) {
			MainUti.LogD("USBDevice::Write(): Skipping because of WasError\n");
			return false;
		}
		
		byte[] Data = (byte[]) AData.Items;
		
		boolean Result = false;
		int MaxBytes = Prot.OutBufferSize;
		
		int WriteCount = AData.GetCount();
		
		// With WriteCount = 150 and OutBufferSize = 64, two full 64-byte blocks are sent, then the
		// remaining 22 bytes.
		int MaxBlocks = WriteCount / MaxBytes;
		
		int DataPos = 0;
		try {
			while (MaxBlocks-- != 0) {
				DataPos = DoWrite(AData, MaxBytes, DataPos);
			}
			
			if (WriteCount % MaxBytes != 0)
				DataPos = DoWrite(AData, WriteCount % MaxBytes, DataPos);
			
			Result = true;
		}
		catch (Exception e) {
			Prot.Device.DevError("%s", e.getMessage());
		}
		
		// Set whether or not the write succeeded, after any error has been reported.
		Prot.WriteCompleteEvent.Set();
		
		return Result;
	}
}

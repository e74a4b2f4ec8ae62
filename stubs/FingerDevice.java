/*
 * FingerDevice: a plain stand-in for the AngioCode finger device over Bluetooth LE and USB, for the
 * app under Robolectric (its tests, and the start with -Dstart.device=ble|usb). It is not a rebuild
 * of the device: it only carries the protocol's frames, so that the app's own BLE and USB code
 * (BTDeviceList, ExchangerBLE, USBDeviceList, ExchangerUSB) runs unchanged. What the device answers
 * comes from the app's own demo device: each whole frame is handed to ProtACDemo the way
 * ExchangerDemo hands it (Protocol.Dispatch). Answer is the one place where frames are answered.
 *
 * Transport, as the app's exchangers use it:
 * - BLE: Advertise() puts a scan result (the name, BuildConfig.RTXServiceUUID, an RSSI) before
 *   Robolectric's LE scanner. connectGatt reaches the device through ShadowBluetoothDevice's
 *   connection interceptor: the service with BuildConfig's RX and TX characteristics and RX's 0x2902
 *   descriptor, the connection callback from the device's own thread, the RSSI for readRemoteRssi.
 *   The app's writes to TX (18-byte reliable writes) reach the device through GattLink, a
 *   ShadowBluetoothGatt that hands the bytes on; replies go back as RX notifications of at most 20
 *   bytes, once RX's 0x2902 descriptor enables them.
 * - USB: PlugIn() adds one device (product name, serial, one interface with a bulk OUT and a bulk IN
 *   endpoint, permission granted) to ShadowUsbManager. UsbLink, a ShadowUsbDeviceConnection, carries
 *   the bulk transfers: OUT to the device, IN from its replies (-1 when nothing comes in time).
 * GattLink and UsbLink take effect where a test class lists them in @Config(shadows = ...).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zenmevan.angiocode.BuildConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.devices.demo.ExchangerDemo;
import ru.zenmevan.vk.devices.protangiocode.ProtACDemo;
import ru.zenmevan.vk.vectors.PByteArray;

public class FingerDevice {

	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The device plugged in over USB (one at a time), or null. */
	static volatile FingerDevice OnUsb;

	public final String Name;
	/** The app's demo device, which answers the frames. */
	public final ProtACDemo Prot = new ProtACDemo();
	private final ExchangerDemo Link = new ExchangerDemo(Prot);
	private final ByteArrayOutputStream Frame = new ByteArrayOutputStream();

	// BLE: the connection, its characteristics, the device's own thread for its callbacks
	private BluetoothGatt Gatt;
	private BluetoothGattCharacteristic RX;
	private final ExecutorService Radio = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "FingerDevice radio");
		t.setDaemon(true);
		return t;
	});
	// USB: reply bytes not yet taken by an IN transfer
	private byte[] ToHost = new byte[0];

	/** name: the device's name as a phone sees it (BLE advertisement or USB product name). */
	public FingerDevice(String name) {
		Name = name;
		Prot.EX = Link;
		// The demo protocol puts its device's name into the public flash area it reports.
		new ACDevice(0, Link, null).DeviceName = name.split("@")[0];
	}

	/**
	 * The one place where frames are answered: a whole frame from the app (a length word, then the
	 * command) goes to the demo protocol, and its reply frame comes back.
	 */
	protected byte[] Answer(byte[] frame) {
		PByteArray data = new PByteArray();
		data.Out(frame);
		Link.Write(data);
		Prot.Dispatch(0, null);
		byte[] reply = Arrays.copyOf((byte[])Prot.InBuffer.Items, Prot.InBuffer.GetCount());
		Prot.InBuffer.FastFlush();
		return reply;
	}

	/** Bytes from the app, collected up to a whole frame, which is answered. */
	synchronized void Receive(byte[] bytes, int offset, int count) {
		Frame.write(bytes, offset, count);
		byte[] frame = Frame.toByteArray();
		if (frame.length < 4 || frame.length < 4 + Word(frame))
			return;
		Frame.reset();
		byte[] reply = Answer(frame);
		if (Gatt != null) {
			Notify(reply);
			return;
		}
		ToHost = Arrays.copyOf(ToHost, ToHost.length + reply.length);
		System.arraycopy(reply, 0, ToHost, ToHost.length - reply.length, reply.length);
		notifyAll();
	}

	/**
	 * A new connection: nothing half received or unsent is left, and the demo protocol adds its
	 * test command to the virtual registers the app has just declared for its device.
	 */
	synchronized void Connected() {
		Frame.reset();
		ToHost = new byte[0];
		Prot.OnDeviceCreated();
	}

	static int Word(byte[] frame) {
		return ByteBuffer.wrap(frame, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	// ------------------------------------------------------------------ BLE

	/**
	 * Makes the device seen by the phone's LE scans at this address and signal strength. The
	 * phone's Bluetooth must be on while it is added (Robolectric's scanner exists only then).
	 */
	public BluetoothDevice Advertise(String address, int rssi) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(Name);
		ByteBuffer adv = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		adv.put(new byte[] {2, ScanRecord.DATA_TYPE_FLAGS, 6, 17, ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE});
		UUID service = UUID.fromString(BuildConfig.RTXServiceUUID);
		adv.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
		byte[] name = Name.getBytes(StandardCharsets.UTF_8);
		adv.put((byte)(name.length + 1)).put((byte)ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE).put(name);
		ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(adv.array(), adv.position()));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, rssi, 0));
		shadowOf(device).setGattConnectionInterceptor(gatt -> ConnectGatt(gatt, rssi));
		return device;
	}

	/** connectGatt: the device's service is there to discover, and the link comes up. */
	private void ConnectGatt(BluetoothGatt gatt, int rssi) {
		GattLink link = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(BuildConfig.RTXServiceUUID),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
		RX = new BluetoothGattCharacteristic(UUID.fromString(BuildConfig.RXCharacteristicUUID),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		RX.addDescriptor(new BluetoothGattDescriptor(CCCD,
			BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(BuildConfig.TXCharacteristicUUID),
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
			BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(RX);
		service.addCharacteristic(tx);
		link.addDiscoverableService(service);
		link.allowCharacteristicNotification(RX);
		link.allowCharacteristicNotification(tx);
		link.setRssi(rssi);
		link.Device = this;
		link.TX = tx;
		Gatt = gatt;
		Connected();
		Radio.execute(() -> link.notifyConnection(gatt.getDevice().getAddress()));
	}

	/** A reply as RX notifications, from the device's thread, once the app has enabled them. */
	private void Notify(byte[] reply) {
		BluetoothGatt gatt = Gatt;
		BluetoothGattCharacteristic rx = RX;
		Radio.execute(() -> {
			GattLink link = Shadow.extract(gatt);
			if (!link.isConnected() || !Arrays.equals(rx.getDescriptor(CCCD).getValue(),
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
				return;
			for (int i = 0; i < reply.length; i += 20) {
				byte[] part = Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20));
				rx.setValue(part);
				link.getGattCallback().onCharacteristicChanged(gatt, rx, part);
			}
		});
	}

	/** Robolectric's GATT connection, with the app's writes to TX handed to the device. */
	@Implements(BluetoothGatt.class)
	public static class GattLink extends ShadowBluetoothGatt {
		FingerDevice Device;
		BluetoothGattCharacteristic TX;

		@Implementation
		@Override
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			// Handed on before the write callback, which already sends the app's next piece.
			if (Device != null && characteristic == TX && isConnected()) {
				byte[] value = characteristic.getValue();
				Device.Receive(value, 0, value.length);
			}
			return super.writeCharacteristic(characteristic);
		}
	}

	// ------------------------------------------------------------------ USB

	/** Plugs the device into the phone's USB port, the app's permission granted. */
	public UsbDevice PlugIn(String serial) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "Data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {
			new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
			new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "Default", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, -24543 & 0xFFFF, 0, 0, 0,
			"ZenmeVan", Name, "1.00", new UsbConfiguration[] {configuration}, serial,
			false, false, false, false, false).build(new IUsbSerialReader.Stub() {
				@Override
				public String getSerial(String packageName) {
					return serial;
				}
			});
		UsbManager manager = (UsbManager)RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		OnUsb = this;
		return device;
	}

	/** An IN transfer: the reply bytes there are, up to count, waiting up to timeout ms for some. */
	synchronized int Send(byte[] buffer, int offset, int count, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (ToHost.length == 0) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return -1;
			try {
				wait(left);
			} catch (InterruptedException e) {
				return -1;
			}
		}
		int n = Math.min(count, ToHost.length);
		System.arraycopy(ToHost, 0, buffer, offset, n);
		ToHost = Arrays.copyOfRange(ToHost, n, ToHost.length);
		return n;
	}

	/** Robolectric's USB connection, with bulk transfers to and from the device plugged in. */
	@Implements(UsbDeviceConnection.class)
	public static class UsbLink extends ShadowUsbDeviceConnection {

		@Implementation
		@Override
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			FingerDevice device = OnUsb;
			if (device != null)
				device.Connected();
			return super.claimInterface(usbInterface, force);
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			FingerDevice device = OnUsb;
			if (device == null)
				return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
				return device.Send(buffer, offset, length, timeout);
			device.Receive(buffer, offset, length);
			return length;
		}

		@Implementation
		@Override
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}
	}
}

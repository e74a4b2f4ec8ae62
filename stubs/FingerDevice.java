/*
 * FingerDevice: a plain stand-in for the AngioCode finger device over Bluetooth LE and USB, for the
 * app under Robolectric (its tests, and the start with -Dstart.device=ble|usb). It is not a rebuild
 * of the device: it only carries the protocol's frames, so that the app's own BLE and USB code
 * (BTDeviceList, ExchangerBLE, USBDeviceList, ExchangerUSB) runs unchanged. What the device answers
 * comes from the app's own demo device: each whole frame is handed to ProtACDemo the way
 * ExchangerDemo hands it (Protocol.Dispatch). Answer is the one place where frames are answered.
 * Two groups are the stand-in's own, for what the app's card and firmware code sends:
 * - a memory card, once InsertCard() puts one in the slot: RD_HW_CONFIG reports it, and the SD_*
 *   commands of the app's MemoryCard and RD_VIRT_STRING_BATCH (user.ini of slots 1..9 as strings
 *   17..25) work on a small in-memory file store (Card: paths, file bytes, FAT dates);
 * - the boot loader, for ProtAngioscan.LoadTarget: the boot bit on RESET_TARGET and off on
 *   START_TARGET, FLASH_INIT, each block answered FLASH_OK, WR_SIGNAT's signature kept and reported
 *   by RD_SIGNAT (Signature); over USB a reset, FLASH_INIT or start drops the device off the bus and
 *   brings it back a second later (Android's detach and attach broadcasts), as a restarting device.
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
import android.content.Intent;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.devices.demo.ExchangerDemo;
import ru.zenmevan.vk.devices.protangiocode.ProtACDemo;
import ru.zenmevan.vk.mainuti.MainUti;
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
	// USB: reply bytes not yet taken by an IN transfer; the device as plugged in; off the bus while
	// it restarts
	private byte[] ToHost = new byte[0];
	private UsbDevice Usb;
	private volatile boolean OffBus;

	/** name: the device's name as a phone sees it (BLE advertisement or USB product name). */
	public FingerDevice(String name) {
		Name = name;
		Prot.EX = Link;
		// The demo protocol puts its device's name into the public flash area it reports.
		new ACDevice(0, Link, null).DeviceName = name.split("@")[0];
	}

	/**
	 * The one place where frames are answered: a whole frame from the app (a length word, then the
	 * command) is answered by the memory card's group, else by the loader's group, else by the
	 * demo protocol.
	 */
	protected byte[] Answer(byte[] frame) {
		int command = MainUti.ExtractUint32(frame, 4) & 0xe0ffffff;
		byte[] reply = CardCommand(command, frame);
		if (reply == null)
			reply = LoaderCommand(command, frame);
		return reply != null ? reply : Demo(frame);
	}

	/** The demo protocol's reply to a whole frame. */
	private byte[] Demo(byte[] frame) {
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
		if (frame.length < 4 || frame.length < 4 + MainUti.ExtractUint32(frame, 0))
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

	// ------------------------------------------------------------------ memory card

	/** A file on the card (its bytes), or a folder (Data null), with its FAT date and time. */
	public static final class Entry {
		public byte[] Data;
		short Date, Time;

		Entry(byte[] data, long when) {
			Data = data;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(when);
			Date = (short)((c.get(Calendar.YEAR) - 1980) << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH));
			Time = (short)(c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2);
		}
	}

	static final int CARD_SIZE = 1 << 30;
	static final int FR_OK = 0, FR_NO_FILE = 4, FR_NO_PATH = 5, FR_DENIED = 7, FR_EXIST = 8, FR_INVALID_OBJECT = 9;

	/**
	 * The memory card in the device's slot, or null while the slot is empty: files and folders by
	 * their path as the app names them ("\\USERS\\1\\user.ini"), in any case; the root is "".
	 */
	public TreeMap<String, Entry> Card;
	/** The device's clock as SD_SET_APPLY last set it ("yyyy-MM-dd HH:mm:ss"), or null. */
	public String Clock;
	private final HashMap<Integer, Entry> Handles = new HashMap<>();
	private final HashMap<Integer, Integer> Positions = new HashMap<>();
	private int LastHandle;
	private Iterator<String> Listing;

	/** Puts a card into the slot, as the device sets one up: its settings file and users folder. */
	public FingerDevice InsertCard() {
		Card = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		SetUpCard();
		return this;
	}

	private void SetUpCard() {
		Card.put("\\USERS", new Entry(null, System.currentTimeMillis()));
		PutFile("\\system.ini", "[Options]\nCurrentUser=1\nUserRange=1-9\nLanguage=0\nLanguage0=English\n"
			+ "Language1=Russian\nContrast=5\nContrastRange=0-10\nDispPos=1\n", System.currentTimeMillis());
	}

	/** Writes a file dated when (local time), with the folders on its path. */
	public synchronized void PutFile(String path, String text, long when) {
		for (int i = path.indexOf('\\', 1); i > 0; i = path.indexOf('\\', i + 1))
			Card.putIfAbsent(path.substring(0, i), new Entry(null, when));
		Card.put(path, new Entry(text.getBytes(StandardCharsets.UTF_8), when));
	}

	/** The text of a file on the card, or null if there is none. */
	public synchronized String FileText(String path) {
		Entry e = Card.get(path);
		return e == null || e.Data == null ? null : new String(e.Data, StandardCharsets.UTF_8);
	}

	private boolean IsFolder(String path) {
		Entry e = Card.get(path);
		return path.isEmpty() || e != null && e.Data == null;
	}

	private static String Parent(String path) {
		return path.substring(0, Math.max(path.lastIndexOf('\\'), 0));
	}

	/** The paths of the files and folders in a folder. */
	private List<String> Children(String folder) {
		List<String> paths = new ArrayList<>();
		for (String path : Card.keySet())
			if (Parent(path).equalsIgnoreCase(folder))
				paths.add(path);
		return paths;
	}

	private static byte[] Name(String path) {
		return path.substring(path.lastIndexOf('\\') + 1).getBytes(StandardCharsets.UTF_8);
	}

	/** A string of a command: its length, its bytes, maybe a closing zero. */
	private static String Text(ByteBuffer in) {
		byte[] b = new byte[in.getInt()];
		in.get(b);
		int n = b.length > 0 && b[b.length - 1] == 0 ? b.length - 1 : b.length;
		return new String(b, 0, n, StandardCharsets.UTF_8);
	}

	/** A reply to frame: its length word, to be filled by Done, and the command word it echoes. */
	private static ByteBuffer Reply(byte[] frame) {
		return ByteBuffer.allocate(1 << 15).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(MainUti.ExtractUint32(frame, 4));
	}

	private static byte[] Done(ByteBuffer reply) {
		reply.putInt(0, reply.position() - 4);
		return Arrays.copyOf(reply.array(), reply.position());
	}

	/**
	 * The card's commands, as MemoryCard sends them: the card in RD_HW_CONFIG, the users' user.ini
	 * as virtual strings 17..25 and the SD_* file commands. Null for other commands, and without a
	 * card.
	 */
	private byte[] CardCommand(int command, byte[] frame) {
		if (Card == null)
			return null;
		ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
		in.position(8);
		ByteBuffer r = Reply(frame);
		switch (command) {
			case 0x80000807: { // RD_HW_CONFIG: the demo's, with one card (after Len and five counts)
				byte[] reply = Demo(frame);
				reply[8 + 4 + 5] = 1;
				return reply;
			}
			case 0x8000082c: { // RD_VIRT_STRING_BATCH: a mask of the strings there, then each one
				int count = in.getInt(), mask = 0;
				ByteBuffer strings = ByteBuffer.allocate(1 << 14).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < count; i++) {
					Entry e = Card.get("\\USERS\\" + (in.getInt() - 16) + "\\user.ini");
					if (e != null && e.Data != null) {
						mask |= 1 << i;
						strings.putInt(e.Data.length).put(e.Data);
					}
				}
				r.putInt(mask).put(strings.array(), 0, strings.position());
				break;
			}
			case 0x80000810: { // SD_RD_INFO
				int used = 0;
				for (Entry e : Card.values())
					used += e.Data != null ? e.Data.length : 0;
				r.putInt(FR_OK).putInt(CARD_SIZE).putInt(CARD_SIZE - used);
				break;
			}
			case 0x8000080f: { // SD_LOAD_FILE: a whole file
				Entry e = Card.get(Text(in));
				if (e == null || e.Data == null)
					r.putInt(FR_NO_FILE);
				else
					r.putInt(FR_OK).putInt(e.Data.length).put(e.Data);
				break;
			}
			case 0x80000817: { // SD_OPEN_FILE: mode 1 reads, a write mode (bit 2) creates or empties
				boolean write = (in.getInt() & 2) != 0;
				String path = Text(in);
				Entry e = Card.get(path);
				if (!IsFolder(Parent(path)))
					r.putInt(FR_NO_PATH);
				else if (e != null && e.Data == null)
					r.putInt(FR_DENIED);
				else if (e == null && !write)
					r.putInt(FR_NO_FILE);
				else {
					if (write)
						Card.put(path, e = new Entry(new byte[0], System.currentTimeMillis()));
					Handles.put(++LastHandle, e);
					Positions.put(LastHandle, 0);
					r.putInt(FR_OK).putInt(LastHandle).putInt(e.Data.length);
				}
				break;
			}
			case 0x80000813: { // SD_RD_FILE: the next bytes of an open file
				int handle = in.getInt(), size = in.getInt();
				Entry e = Handles.get(handle);
				if (e == null) {
					r.putInt(FR_INVALID_OBJECT);
					break;
				}
				int at = Positions.get(handle), n = Math.max(0, Math.min(size, e.Data.length - at));
				Positions.put(handle, at + n);
				r.putInt(FR_OK).putInt(n).put(e.Data, at, n);
				break;
			}
			case 0x80000814: { // SD_WR_FILE: bytes added to an open file
				Entry e = Handles.get(in.getInt());
				byte[] data = new byte[in.getInt()];
				in.get(data);
				if (e != null) {
					e.Data = Arrays.copyOf(e.Data, e.Data.length + data.length);
					System.arraycopy(data, 0, e.Data, e.Data.length - data.length, data.length);
				}
				r.putInt(e != null ? FR_OK : FR_INVALID_OBJECT);
				break;
			}
			case 0x80000818: // SD_CLOSE_FILE
				r.putInt(Handles.remove(in.getInt()) != null ? FR_OK : FR_INVALID_OBJECT);
				break;
			case 0x80000811: { // SD_RD_DIR: the files of a folder with the given extension
				String folder = Text(in), ext = "." + Text(in).toLowerCase();
				if (!IsFolder(folder)) {
					r.putInt(FR_NO_PATH);
					break;
				}
				List<String> paths = Children(folder);
				paths.removeIf(path -> !path.toLowerCase().endsWith(ext) || Card.get(path).Data == null);
				r.putInt(FR_OK).putInt(paths.size());
				for (String path : paths) {
					Entry e = Card.get(path);
					r.putInt(e.Data.length).putShort(e.Date).putShort(e.Time).put((byte)0x20).put(Arrays.copyOf(Name(path), 15));
				}
				break;
			}
			case 0x8000081a: { // SD_OPEN_DIR: the folder's listing, read by SD_RD_DIR_SEQ
				String folder = Text(in);
				Listing = IsFolder(folder) ? Children(folder).iterator() : null;
				r.putInt(Listing != null ? FR_OK : FR_NO_PATH);
				break;
			}
			case 0x8000081b: { // SD_RD_DIR_SEQ: the next entry (a long name), or an empty one at the end
				if (Listing == null || !Listing.hasNext()) {
					r.putInt(FR_OK).putInt(0).putShort((short)0).putShort((short)0).put((byte)0).put((byte)0);
					break;
				}
				String path = Listing.next();
				Entry e = Card.get(path);
				byte[] name = Name(path);
				r.putInt(FR_OK).putInt(e.Data != null ? e.Data.length : 0).putShort(e.Date).putShort(e.Time)
					.put((byte)(e.Data != null ? 0x20 : 0x10)).put((byte)(name.length + 1)).put(name).put((byte)0);
				break;
			}
			case 0x80000812: { // SD_MK_DIR
				String path = Text(in);
				if (Card.containsKey(path))
					r.putInt(FR_EXIST);
				else if (!IsFolder(Parent(path)))
					r.putInt(FR_NO_PATH);
				else {
					Card.put(path, new Entry(null, System.currentTimeMillis()));
					r.putInt(FR_OK);
				}
				break;
			}
			case 0x80000815: { // SD_DELETE: a file, or an empty folder
				String path = Text(in);
				if (!Card.containsKey(path))
					r.putInt(FR_NO_FILE);
				else if (!Children(path).isEmpty())
					r.putInt(FR_DENIED);
				else {
					Card.remove(path);
					r.putInt(FR_OK);
				}
				break;
			}
			case 0x80000816: // SD_FORMAT: the card emptied, then set up again by the device
				Card.clear();
				Handles.clear();
				Listing = null;
				SetUpCard();
				r.putInt(FR_OK);
				break;
			case 0x80000819: { // SD_SET_APPLY: the device takes system.ini again, and the date if enabled
				in.getInt();
				int year = in.getShort(), month = in.get(), day = in.get(), hour = in.get(), min = in.get(), sec = in.get();
				if (in.get() != 0)
					Clock = String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
				r.putInt(FR_OK);
				break;
			}
			default:
				return null;
		}
		return Done(r);
	}

	// ------------------------------------------------------------------ loader (firmware update)

	/** The firmware's signature the device holds (WR_SIGNAT), or null for the app's own file's. */
	public Integer Signature;
	/** The blocks flashed since the last FLASH_INIT. */
	public int Blocks;

	/**
	 * The loader's commands, as ProtAngioscan.LoadTarget and Boot send them: the boot bit (the
	 * demo's status word) on RESET_TARGET and off on START_TARGET, each block answered with its
	 * flash status, the signature kept; a reset, FLASH_INIT or start re-attaches the device over
	 * USB. Null for other commands.
	 */
	private byte[] LoaderCommand(int command, byte[] frame) {
		ByteBuffer r = Reply(frame);
		switch (command) {
			case 0x80000101: { // RD_SIGNAT: the demo's, with the signature held
				byte[] reply = Demo(frame);
				if (Signature != null)
					ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).putInt(8, Signature);
				return reply;
			}
			case 0x80000009: // RESET_TARGET
				Prot.LastStatus |= 1;
				Reattach();
				break;
			case 0x80000105: // FLASH_INIT
				Blocks = 0;
				r.putInt(0);
				Reattach();
				break;
			case 0x80000106: // a block: address, size, data and key
				Blocks++;
				r.putInt(0);
				break;
			case 0x80000102: // WR_SIGNAT
				Signature = MainUti.ExtractUint32(frame, 8);
				r.putInt(0);
				break;
			case 0x80000104: // START_TARGET
				Prot.LastStatus &= ~1;
				r.putInt(0);
				Reattach();
				break;
			default:
				return null;
		}
		return Done(r);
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
		return Usb = device;
	}

	/**
	 * Over USB the device drops off the bus once the app has taken its reply, and is back a second
	 * later, as a restarting device is: Android's detach and attach broadcasts go out.
	 */
	private void Reattach() {
		if (OnUsb != this)
			return;
		Radio.execute(() -> {
			try {
				synchronized (this) {
					for (int i = 0; i < 100 && ToHost.length != 0; i++)
						wait(10);
					OffBus = true;
					notifyAll();
				}
				Context app = RuntimeEnvironment.getApplication();
				UsbManager manager = (UsbManager)app.getSystemService(Context.USB_SERVICE);
				shadowOf(manager).removeUsbDevice(Usb);
				app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, Usb));
				Thread.sleep(1000);
				OffBus = false;
				shadowOf(manager).addOrUpdateUsbDevice(Usb, true);
				app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, Usb));
			} catch (InterruptedException e) {
				OffBus = false;
			}
		});
	}

	/** An IN transfer: the reply bytes there are, up to count, waiting up to timeout ms for some. */
	synchronized int Send(byte[] buffer, int offset, int count, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (ToHost.length == 0) {
			long left = end - System.currentTimeMillis();
			if (left <= 0 || OffBus)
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
			if (device.OffBus)
				return -1;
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

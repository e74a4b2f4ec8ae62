/*
 * Carries a protocol's bytes over a Bluetooth LE GATT link. Connect opens the link, and the nested
 * callback handler finds the RX and TX characteristics and enables notifications; the link counts
 * as connected only after that. Incoming notifications are appended to InputBuffer and set
 * GotInputDataEvent, which Read polls until enough bytes arrive or the timeout fires, then copies
 * them into Prot.InBuffer. Write sends Prot.OutBuffer in chunks of up to 18 bytes, one
 * reliable-write transaction each, and waits for Prot.WriteCompleteEvent, which the callback sets
 * after the last chunk. Close disconnects, waits for the callback to clear its connected flag,
 * then drops the GATT and the handler.
 */
package ru.zenmevan.vk.devices.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.graphics.Color;
import android.os.SystemClock;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.Exchanger;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DebugMessageObject;
import ru.zenmevan.vk.mainuti.EvHandler;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.PBoolOption;
import ru.zenmevan.vk.mainuti.PEvent;
import ru.zenmevan.vk.mainuti.TimedTrigger;
import ru.zenmevan.vk.vectors.PByteArray;

public class ExchangerBLE extends Exchanger {

    /**
     * Turns on the verbose location and byte logging in every callback below.
     */
    public static PBoolOption TraceBLEActivity = PBoolOption._PBoolOptionFalse("TraceBLEActivity");

    /**
     * Emptied at the start of each Send.
     */
    public final StringBuilder LogBuffer = new StringBuilder();
    public BluetoothGatt Gatt;
    /**
     * Offset in Prot.OutBuffer of the next byte to send; Send resets it to zero and
     * onReliableWriteCompleted advances it by the length of each confirmed chunk.
     */
    public int BytesWritten;
    /**
     * Counts failed writeCharacteristic attempts for this instance; WriteRetryCountTotal counts
     * them across all instances.
     */
    public int WriteRetryCount;
    /**
     * Counts GATT status 133 events that trigger a reconnect in onConnectionStateChange.
     */
    public int Error133Count;

    public static int WriteRetryCountTotal;
    public BTLECallbackHandlerGatt mBluetoothGattCallback;

    /**
     * Written by the Bluetooth callback thread and drained by Read; both sides lock on this
     * object.
     */
    public final PByteArray InputBuffer = new PByteArray();
    /**
     * Read timeout; Read rearms it to Prot.Timeout and restarts it each time data arrives.
     */
    public final TimedTrigger Trigger;
    public boolean SilentConnect;

    public final PEvent GotInputDataEvent = new PEvent();

    public ExchangerBLE (Protocol prot) {
        super (prot);
        Trigger = new TimedTrigger(prot.Timeout);
    }

    @Override
    public void Connect(DeviceInfo deviceInfo, boolean silent) {
        MainUti.LogDT("ExchangerBLE.Connect(%s)\n", deviceInfo.toString());
        BluetoothDevice targetDevice;
        // mConnected turns true only after service discovery succeeds, so a handler still
        // mid-connection does not stop a new handler and connectGatt call here.
        if (mBluetoothGattCallback != null &&
                mBluetoothGattCallback.mConnected) {
            return;
        }
        ConnectedDeviceInfo = deviceInfo;
        // Cleared in onServicesDiscovered once the characteristics are ready.
        Prot.Device.ConnectionPending = true;

        // Kept so that reconnects after status 133 reuse it and so failed discovery can stay
        // quiet.
        SilentConnect = silent;
        targetDevice = (BluetoothDevice)deviceInfo.DeviceObject;
        // A new handler for each connection starts with no characteristics and mConnected false.
        mBluetoothGattCallback = new BTLECallbackHandlerGatt(deviceInfo);
        // Direct connection over the LE transport; the returned handle serves Write, ReadRSSI and
        // Close.
        Gatt = targetDevice.connectGatt(MainUti.AppContext, false,
                mBluetoothGattCallback,
                BluetoothDevice.TRANSPORT_LE);
    }

    @Override
    public PByteArray GetLastReadData() {
        // Null when no handler exists, as before Connect or after Close.
        return (mBluetoothGattCallback == null) ? null : mBluetoothGattCallback.LastReadData;
    }

    @Override
    public PByteArray GetLastWrittenData() {
        return (mBluetoothGattCallback == null) ? null : mBluetoothGattCallback.LastWrittenData;
    }

    @Override
    public void ReadRSSI() {
        if (mBluetoothGattCallback != null &&
                mBluetoothGattCallback.mConnected) {
            // The reading arrives later, in onReadRemoteRssi.
            if (Gatt != null)
                Gatt.readRemoteRssi();
        }
    }

    @Override
    public String GetName() {
        return "Bluetooth";
    }

    @Override
    public boolean Read(int MinCount) {

        Trigger.Milliseconds =Prot.Timeout;
        Trigger.Reset();

        long Ticks = System.currentTimeMillis();
        boolean res = false;
        try {
            int TotalRead;
            // TotalRead is the whole unread count in InputBuffer, not a per-pass increment. With
            // MinCount 10 and two 6-byte notifications, TotalRead goes 6 then 12, and all 12 bytes
            // are copied below.
            for (TotalRead = 0; TotalRead < MinCount;) {
                // The trigger is reset on every arrival, so this measures silence since the last
                // packet rather than total time.
                if (Trigger.Test())
                    break;
                // A dropped link ends the read with false and no timeout exception.
                if (mBluetoothGattCallback == null ||
                        !mBluetoothGattCallback.mConnected)
                    return false;

                if (GotInputDataEvent.IsSet(100)) {
                    // Cleared before the count is taken, so a notification landing afterwards sets
                    // the event again and is picked up next pass.
                    GotInputDataEvent.Signaled = false;
                    Trigger.Reset();
                    synchronized (InputBuffer) {
                        TotalRead = InputBuffer.RemainingInBytes();
                    }
                }
            }

            PByteArray Src = InputBuffer;
            PByteArray Dest = Prot.InBuffer;

            // After the copy, InPosition advances so those bytes count as consumed; on a timeout
            // the bytes received so far are still copied.
            if (Src.EnsureInCapacity(TotalRead)) {
                Dest.Out((byte[]) Src.Items, Src.InPosition, TotalRead);
                Src.InPosition += TotalRead;
            }

            // The exception is caught below, so a timeout also yields false.
            if (TotalRead < MinCount)
                MainUti.__throw_ex(2, "Device read error: Timeout (%d ms)", Prot.Timeout);
            res = true;
        } catch (Exception e) {
            // Any failure, timeout included, sets Prot.TraceLevel to 1 and returns false.
            Prot.TraceLevel = 1;
        }
        return res;
    }

    @Override
    public synchronized boolean Write(PByteArray Data) {
        // Stale input is flushed and both events cleared before sending, so the next Read sees
        // only the reply to this write. The bytes sent come from Prot.OutBuffer via WriteOutput.
        Prot.WriteCompleteEvent.Signaled = false;
        InputBuffer.FastFlush();
        GotInputDataEvent.Signaled = false;
        // Send returns true even when sending its first chunk throws; the wait below then runs to
        // WriteTimeout.
        if (Gatt != null && mBluetoothGattCallback.Send(Gatt)) {
            if (!Prot.WriteCompleteEvent.IsSet(Prot.WriteTimeout)) {
                // The event is left set on every failure path.
                Prot.WriteCompleteEvent.Set();
                MainUti.LogD("\nDevice write error: Timeout (%d ms)\n", Prot.WriteTimeout);
                return false;
            }
            return true;
        }
        Prot.WriteCompleteEvent.Set();
        MainUti.LogD("\nDevice write error: %s\n", Gatt == null ? "Gatt == null" : "Send failed");
        return false;
    }

    /**
     * Builds colored RSSI text in one reused ColorString, so each call overwrites what the
     * previous call returned.
     */
    public static class RSSIVisualizer {
        public final ColorString CS = new ColorString();

        public ColorString GetText (CharSequence Prefix, int RSSI, AtomicInteger RSSICounter) {
            CS.clear();
            if (Prefix != null)
                CS.append(Prefix).append(": ");

            // Later tests override earlier ones, so the lowest threshold passed wins. For -90 the
            // -75 and -85 tests pass and -95 fails, giving dark yellow; -75 and above stays green.
            int Rgb = Color.rgb(0, 236, 0); // зеленый
            if (RSSI < -75) Rgb = Color.rgb(230, 255, 0); // желтый яркий
            if (RSSI < -85) Rgb = Color.rgb(255, 240, 0); // желтый темный
            if (RSSI < -95) Rgb = Color.rgb(254, 181, 46); // янтарный
            if (RSSI < -105) Rgb = Color.rgb(254, 139, 46); // оранжевый
            if (RSSI < -110) Rgb = Color.rgb(255, 0, 0); // красный

            CS.AppendV(Rgb, Integer.toString(RSSI));
            CS.AppendV(Rgb, " dBm");

            return CS;
        }
    }

    /*
    Данные передаются устройству пакетами не более 18 байт с подтверждением (reliable write);
    следующий пакет отправляется после onReliableWriteCompleted.
    */
    public class BTLECallbackHandlerGatt extends BluetoothGattCallback {
        /**
         * Null until GetCharacteristics succeeds after service discovery.
         */
        public BluetoothGattCharacteristic TXCharacteristic, RXCharacteristic;
        public final DeviceInfo Info;

        /**
         * Prefixes messages with this handler's name, key and hex id.
         */
        public String ThisString(String fmt, Object... args) {
            return MainUti.fsstr("\"%s\": %s", toString(), MainUti.fsstr(fmt, args));
        }

        /**
         * Reused buffer for full 18-byte chunks; a shorter final chunk goes into ShortOutArray,
         * and LastOutArray points at whichever was sent.
         */
        public final byte []OutArray = new byte[18];
        public final PByteArray LastWrittenData = new PByteArray();
        public final PByteArray LastReadData = new PByteArray();
        public byte[]LastOutArray;
        public byte[]ShortOutArray;

        /**
         * Set only at the end of a successful onServicesDiscovered and cleared on disconnect;
         * Read, WriteOutput, ReadRSSI and Close all test it.
         */
        public boolean mConnected = false;

        public BTLECallbackHandlerGatt(DeviceInfo info) {
            Info = info;
        }

        @Override
        public String toString() {
            return MainUti.fsstr("%s: %s, %X", Info.Name, Info.Key, Info.Id);
        }

        @Override
        public void onReadRemoteRssi (BluetoothGatt Gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Forwards the reading as custom event 1006 tagged with the device id.
                EvHandler.Send_OnCustomEvent(1006, rssi, Info.Id, true, false);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, characteristic.toString());
            if (!mConnected) {
                DevError(ThisString("Attempt to read data before device is connected"));
                return;
            }
            if (RXCharacteristic == null) {
                DevError(ThisString("Attempt to read data from null characteristic"));
                return;
            }
            // Notifications are enabled on TX too, so packets from any characteristic but RX are
            // dropped here.
            if (!characteristic.getUuid().equals(RXCharacteristic.getUuid()))
                return;
            byte[] GotArray = characteristic.getValue();

            // Holds only the latest packet, unlike InputBuffer, which accumulates.
            LastReadData.FastFlush();
            LastReadData.Out(GotArray);

            // Appending and signaling under the lock keeps Read's count in step with the event.
            synchronized (InputBuffer) {
                InputBuffer.Out (GotArray);

                GotInputDataEvent.Set ();
            }

            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("Got %d bytes: %s", GotArray.length, MainUti.PrintByteArray(GotArray, 0, GotArray.length)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("charact: %s, status = %d", characteristic.toString(), status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("status = %d", status));

            // The queued chunk is committed whatever the status; the result comes in
            // onReliableWriteCompleted.
            if (!gatt.executeReliableWrite())
                DevError(ThisString("executeReliableWrite() failed"));
        }

        @Override
        public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange (gatt, status, newState);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("status = %d, newState = %d"), status, newState);

            // Post-increment lets counts 0 to 3 pass, so four close-and-reconnect cycles run; a
            // fifth 133 falls through to the state handling below.
            if (status == 133 && Error133Count++ < 4) {
                MainUti.LogD(ThisString("Reconnecting Gatt due to error 133\n"));
                Close();
                Connect(ConnectedDeviceInfo, SilentConnect);
                return;
            }

            switch (newState) {
                // Connecting only starts service discovery and does not set mConnected.
                case BluetoothProfile.STATE_CONNECTED:
                    DevTrace (Color.rgb(0, 255, 0), "Connected BLE device \"%s\"\n", Prot.Device.GetName());
                    // The result arrives in onServicesDiscovered, which finishes the connection.
                    boolean allOk = gatt.discoverServices();
                    if (TraceBLEActivity.get())
                        MainUti.LogD(ThisString("discoverServices() %s\n", allOk ? "Ok" : "Failed"));
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Clearing the flag also ends the wait loop in Close.
                    mConnected = false;
                    EvHandler.Send_OnCustomEvent(1010, 0, 0, false, false);
                    Prot.Device.Detached = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("status = %d", status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("status = %d", status));
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, ThisString("status = %d", status));

            // The status is not checked; each completion advances the offset. A 40-byte buffer
            // goes out as 18, 18 and 4 bytes, and after the third BytesWritten is 40, so the event
            // is set.
            BytesWritten += LastOutArray.length;

            LastWrittenData.FastFlush();
            LastWrittenData.Out(LastOutArray);

            PByteArray DeviceBuffer = Prot.OutBuffer;
            if (BytesWritten < DeviceBuffer.GetCount()) {
                try {
                    WriteOutput (gatt);
                } catch (Exception e) {
                    DevError(ThisString("Sending data to device failed: %s", e.getMessage()));
                }
            } else {
                // запись закончена
                Prot.WriteCompleteEvent.Set();
            }
        }

        public final void GetCharacteristics(BluetoothGatt gatt) throws Exception {
            BluetoothGattService Service = null;
            // The service and characteristic UUIDs come from build config; any failure here
            // propagates to onServicesDiscovered, which leaves mConnected false.
            Service = gatt.getService(UUID.fromString(MainUti.GetBuildConfigValue("RTXServiceUUID", null)));
            if (Service == null) {
                MainUti.__throw_ex(2, ThisString("Failed to get bluetooth service from device"));
            }

            RXCharacteristic = Service.getCharacteristic(UUID.fromString(MainUti.GetBuildConfigValue("RXCharacteristicUUID", null)));
            if (RXCharacteristic == null) {
                MainUti.__throw_ex(2, ThisString("Failed to get bluetooth RX characteristic from device"));
            }

            TXCharacteristic = Service.getCharacteristic(UUID.fromString(MainUti.GetBuildConfigValue("TXCharacteristicUUID", null)));
            if (TXCharacteristic == null) {
                MainUti.__throw_ex(2, ThisString("Failed to get bluetooth TX characteristic from device"));
            }

            // Both characteristics get local notification delivery, but only RX has its
            // configuration descriptor written below.
            if (!gatt.setCharacteristicNotification(RXCharacteristic, true) ||
                    !gatt.setCharacteristicNotification(TXCharacteristic, true)) {
                MainUti.__throw_ex(2, ThisString("Failed to set characteristic notification"));
            }

            // 0x2902 is the standard Client Characteristic Configuration descriptor; writing
            // ENABLE_NOTIFICATION_VALUE asks the device to send notifications.
            final BluetoothGattDescriptor descriptor = RXCharacteristic.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result is not checked; completion is reported in onDescriptorWrite.
            gatt.writeDescriptor(descriptor);

            if (TraceBLEActivity.get())
                MainUti.LogD("%s\n", ThisString("Got characteristics"));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (TraceBLEActivity.get())
                DebugMessageObject.LogThisLocation(true, "status = %d", status);

            try {

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    MainUti.__throw_ex(2, "Gatt services discovery failed");
                }

                GetCharacteristics(gatt);

                super.onServicesDiscovered(gatt, status);

                // mConnected is set last, after the characteristics exist, so Read and WriteOutput
                // never see a connected handler without them.
                ExchangerBLE.this.Prot.WasError = false;
                Prot.Device.ConnectionPending = false;
                mConnected = true;
            } catch (Exception e) {
                // A silent connect reports nothing; the connection stays pending with mConnected
                // false.
                if (!SilentConnect)
                    DevError(ThisString(e.getMessage()));
            }
        }

        /**
         * Starts a transfer from the start of Prot.OutBuffer by sending its first chunk; the
         * callbacks send the rest.
         */
        public boolean Send(BluetoothGatt Gatt) {
            LogBuffer.setLength(0);
            BytesWritten = 0;
            if (TXCharacteristic == null) {
                DevError(ThisString("Attempt to transmit data to null characteristic"));
                return false;
            }
            try {
                WriteOutput(Gatt);
            } catch (Exception e) {
                DevError(ThisString("Sending data to device failed"));
            }
            return true;
        }

        /**
         * Synchronized because the first chunk is sent from the writing thread and the rest from
         * the callback thread.
         */
        public final synchronized void WriteOutput (BluetoothGatt Gatt) throws Exception {

            PByteArray Items = Prot.OutBuffer;

            // With nothing left, as for an empty buffer, no transaction starts and no completion
            // arrives, so Write waits out its timeout.
            if (BytesWritten >= Prot.OutBuffer.GetCount())
                return;

            if (!mConnected)
                MainUti.__throw_ex(2, "Attempt to transmit data to non-connected device");

            // Chunk size is the smaller of the bytes left and 18; with 40 bytes and 36 written,
            // Count is 4.
            int Count = Prot.OutBuffer.GetCount() - BytesWritten;
            if (Count > OutArray.length)
                Count = OutArray.length;
            byte[] DataArray = OutArray;
            LastOutArray = DataArray;

            // A shorter chunk needs an array of exactly that length, since setValue sends the
            // whole array.
            if (Count < DataArray.length) {
                if (ShortOutArray == null || ShortOutArray.length != Count)
                    ShortOutArray = new byte[Count];
                DataArray  = ShortOutArray;
                LastOutArray = DataArray;
            }

            // Copies straight from the output buffer's backing array at the current offset.
            System.arraycopy (Items.Items, BytesWritten, DataArray, 0, Count);

            // The transaction begins before the write, so the packet is queued in it and
            // onCharacteristicWrite executes it.
            if (!Gatt.beginReliableWrite())
                MainUti.__throw_ex(2, "Failed to beginReliableWrite()");

            // до 10 попыток записи характеристики
            int Iter = 11;
            // Pre-decrement from 11 allows up to 10 attempts, sleeping 200 ms after each failure;
            // Iter reaches 0 only if all of them fail.
            while (--Iter != 0) {
                if (!TXCharacteristic.setValue(DataArray))
                    MainUti.__throw_ex(2, "Failed to set TX characteristic data");

                if (!Gatt.writeCharacteristic(TXCharacteristic)) {
                    WriteRetryCount++;
                    WriteRetryCountTotal++;
                    SystemClock.sleep(200);
                } else
                    break;
            }
            if (Iter == 0)
                MainUti.__throw_ex(2, "Failed to writeCharacteristic()");
        }
    }

    /**
     * Returns false when there is no open GATT.
     */
    @Override
    public boolean Close () {

        if (Gatt != null) {
            MainUti.LogDT("BTLECallbackHandlerGatt::Close()\n");
            BluetoothGatt Gatt = this.Gatt;
            // Any pending reliable-write transaction is dropped before disconnecting.
            Gatt.abortReliableWrite();
            Gatt.disconnect();
            TimedTrigger Trigger = new TimedTrigger(5000L);
            // Polls every 20 ms for up to 5 s until onConnectionStateChange clears mConnected; a
            // handler that never connected exits at once.
            while (mBluetoothGattCallback.mConnected)
                if (Trigger.Test())
                    break;
                else {
                    SystemClock.sleep (20);
                }
            // The field is nulled before close, so a later Write fails its null check rather than
            // using a closed handle.
            this.Gatt = null;
            Gatt.close();
            mBluetoothGattCallback = null;
            Prot.Device.ClosePending = false;
            return true;
        }
        return false;
    }
}

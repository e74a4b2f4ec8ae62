/*
 * Base for the BLE, demo and USB device variants. The constructor registers virtual SFR addresses
 * and string slots, gives the protocol the device's exchanger, and publishes the protocol to the
 * main activity as the shared one. It then connects and builds the memory card over that protocol.
 * The variants supply their own settings read and write.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.ACDevice;
import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.Exchanger;
import ru.zenmevan.vk.devices.ITraceError;
import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.INIStream;

public class AngioCodeDevice extends ACDevice {

    /**
     * Built in the constructor, after connecting, on the shared protocol; the variants read
     * system.ini from it.
     */
    public MemoryCard Card;
    public boolean InitComplete;

    public AngioCodeDevice (DeviceInfo DI, Exchanger Ex, ITraceError TraceError) {
        super(DI.Id, Ex, TraceError);
        // Virtual SFRs
        new Protocol.VirtSFR(0x60012, "VSFR_TEST_COMMAND");
        new Protocol.VirtSFR(0x60015, "VSFR_TEST_END_MODE");
        new Protocol.VirtSFR(0x60014, "VSFR_TEST_DURATION");
        new Protocol.VirtSFR(0x500, "VSFR_POWER_OFF");
        new Protocol.VirtSFR(0x501, "VSFR_DISPLAY_CTRL");
        // Strings
        new Protocol.VirtString(14, "VS_TEST_RESULTS");
        new Protocol.VirtString(17, "VS_USER_INI_1");
        new Protocol.VirtString(18, "VS_USER_INI_2");
        new Protocol.VirtString(19, "VS_USER_INI_3");
        new Protocol.VirtString(20, "VS_USER_INI_4");
        new Protocol.VirtString(21, "VS_USER_INI_5");
        new Protocol.VirtString(22, "VS_USER_INI_6");
        new Protocol.VirtString(23, "VS_USER_INI_7");
        new Protocol.VirtString(24, "VS_USER_INI_8");
        new Protocol.VirtString(25, "VS_USER_INI_9");
        // Set data and protocol
        Exchanger EX = Prot.EX = this.EX;
        // Each new device replaces the shared protocol, so the receiver and the card work with the
        // most recent one.
        MainActivity.ProtAS = (ProtAngioscan)Prot;
        // The error flag is cleared before this device connects.
        MainActivity.ProtAS.WasError = false;
        // Connect
        EX.Connect(DI, false);
        // Create MemoryCard
        Card = new MemoryCard(MainActivity.ProtAS);
    }

    /**
     * The card can be written unless a card file operation is under way.
     */
    public boolean IsWriteable () {
        // Writes are allowed only while no card file operation is counted as busy.
        return MainActivity.FilesAPIBusy == 0;
    }

    public INIStream GetDeviceSettings () {
        // Reaching this base version raises a NullPointerException. The BLE, demo and USB variants
        // override it.
        throw null;
    }
    public void WriteDeviceSettings (INIStream INI) {
        throw null;
    }

}

package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.ITraceError;
import ru.zenmevan.vk.devices.ble.ExchangerBLE;
import ru.zenmevan.vk.devices.protangioscan.ProtASBLE;
import ru.zenmevan.vk.mainuti.INIStream;

public class ACodeBLEDevice extends AngioCodeDevice {

    public ACodeBLEDevice (DeviceInfo DI, ITraceError TraceError) {
        super(DI, new ExchangerBLE(new ProtASBLE()), TraceError);
        // Runs after the base constructor has connected and created the memory card.
        Prot.OnDeviceCreated();
    }
    @Override
    public INIStream GetDeviceSettings () {
        // Settings come from the memory card rather than a separate file; a device without a
        // card read (no system.ini) has none.
        return Card.SystemINI != null ? Card.SystemINI.Stream : null;
    }
    @Override
    public void WriteDeviceSettings (INIStream Stream) {
        if (Stream != null)
            Card.ApplySystemINI(MainActivity.SyncDeviceTime.get());
    }

}

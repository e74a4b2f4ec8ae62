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
        // Settings come from the memory card rather than a separate file.
        return Card.SystemINI.Stream;
    }
    @Override
    public void WriteDeviceSettings (INIStream Stream) {
        Card.ApplySystemINI(MainActivity.SyncDeviceTime.get());
    }

}

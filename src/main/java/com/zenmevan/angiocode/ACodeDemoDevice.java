/*
 * Demo variant of the device. It uses a demo exchanger and protocol, marks itself as a demo, reads
 * its settings from DemoSystem.ini under the log files root, and reports a fixed name.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.ITraceError;
import ru.zenmevan.vk.devices.demo.ExchangerDemo;
import ru.zenmevan.vk.devices.protangiocode.ProtACDemo;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.MainUti;

public class ACodeDemoDevice extends AngioCodeDevice {

    public ACodeDemoDevice (DeviceInfo DI, ITraceError TraceError) {
        super(DI, new ExchangerDemo(new ProtACDemo()), TraceError);
        IsDemo = true;
        Prot.OnDeviceCreated();
    }
    @Override
    public INIStream GetDeviceSettings () {
        return new INIStream(MainUti.fsstr("%s/DemoSystem.ini", MainUti.LogFilesRoot), 0);
    }
    @Override
    public void WriteDeviceSettings (INIStream Stream) {
        // Writing only closes the given stream and sends nothing to a device. A null Stream throws
        // NullPointerException.
        Stream.close();
    }

    @Override
    public String GetName() {
       return "AngioCode-301D";
    }

}

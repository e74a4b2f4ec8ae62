/*
 * USB variant of the device, with settings read from and applied to the memory card's system.ini.
 * When several firmware targets are possible, it shows a firmware-choice fragment on the main
 * thread. The calling thread then waits until the fragment's callback sets the event, and returns
 * the stored choice.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.DeviceInfo;
import ru.zenmevan.vk.devices.ITraceError;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.devices.usb.ExchangerUSB;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.INIStream;
import ru.zenmevan.vk.mainuti.PEvent;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

public class ACodeUSBDevice extends AngioCodeDevice {

    public ACodeUSBDevice (DeviceInfo DI, ITraceError TraceError) {
        super(DI, new ExchangerUSB(new ProtAngioscan()), TraceError);
        Prot.OnDeviceCreated();
    }

    // Firmware choice
    public PEvent FirmwareChoiceEvent = new PEvent();
    /**
     * Stays -1 unless the user confirms a selection in the fragment.
     */
    public int FirmwareChoice;
    @Override
    public int ChooseMultiTarget (boolean AllowCancel) {

        // Both values are reset before the fragment is shown, so a signal or choice left over from
        // an earlier call is never returned.
        FirmwareChoiceEvent.Signaled = false;
        FirmwareChoice = -1;

        BaseApplication.RunOnMainThread(() -> {

            PToolbarActivity.WaitCursor WC = PToolbarActivity.WCursor;
            WC.Queue.Flush();
            WC.PumpQueue();

            FrgFirmware F;
            (F = new FrgFirmware()).GetArguments().putBoolean("AllowCancel", AllowCancel);
            MainActivity.ActMain.SetFragment(F, false, 0, Choice -> {
                // Only result 1 copies the fragment's selection; any other result leaves -1. The
                // event is set in every case, so the waiting thread always resumes.
                if (Choice == 1)
                    FirmwareChoice = F.Choice;
                FirmwareChoiceEvent.Set();
            });

        });

        // Wait for the user's choice
        while (!FirmwareChoiceEvent.IsSet(100)) {
        }

        // Reached once the event is set; the loop above polls it in 100 ms waits.
        return FirmwareChoice;

    }

    @Override
    public INIStream GetDeviceSettings () {
        // None without a card read (no system.ini).
        return Card.SystemINI != null ? Card.SystemINI.Stream : null;
    }
    @Override
    public void WriteDeviceSettings (INIStream Stream) {
        if (Stream != null)
            Card.ApplySystemINI(MainActivity.SyncDeviceTime.get());
    }

}

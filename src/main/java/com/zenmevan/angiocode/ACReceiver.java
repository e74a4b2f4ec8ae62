/*
 * Reacts to USB attach and detach broadcasts. Attach is only logged. Detach disconnects the
 * current device once its protocol has finished booting; before that, it only flags the device as
 * detached, and only when the interface type is 1.
 */
package com.zenmevan.angiocode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenmevan.vk.mainuti.MainUti;

public class ACReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent Intent) {
        String Action = Intent.getAction();
        // Broadcasts without an action are ignored.
        if (Action == null)
            return;
        // The check uses contains rather than equals, so any action string that includes the
        // marker matches.
        if (Action.contains ("USB_DEVICE_ATTACHED")) {
            MainUti.LogD ("Broadcast event: USB_DEVICE_ATTACHED\n");
        }
        else if (Action.contains ("USB_DEVICE_DETACHED")) {

            MainUti.LogD ("Broadcast event: USB_DEVICE_DETACHED\n");

            // If device instantiated...
            if (MainActivity.Device != null) {
                if (MainActivity.ProtAS.BootComplete) {
                    MainActivity.DisconnectDevice();
                } else {
                    if (MainActivity.DevInterfaceType.get() == 1)
                        MainActivity.Device.Detached = true;
                }
            }

        }
    }

}

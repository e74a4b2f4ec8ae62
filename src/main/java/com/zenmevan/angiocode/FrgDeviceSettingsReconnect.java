/*
 * Shared runnable that disconnects the device, returns home, and reopens device selection, posted
 * after forcing a firmware reload.
 */
package com.zenmevan.angiocode;

public final class FrgDeviceSettingsReconnect implements Runnable {
    public static final FrgDeviceSettingsReconnect INSTANCE = new FrgDeviceSettingsReconnect();

    @Override
    public final void run() {
        MainActivity.DisconnectDevice();
        MainActivity.ActMain.CmHome();
        MainActivity.ActMain.SelectDevice(false);
    }
}

package com.zenmevan.angiocode;

public final class FrgDeviceSettings$$ExternalSyntheticLambda0 implements Runnable {
    public static final FrgDeviceSettings$$ExternalSyntheticLambda0 INSTANCE = new FrgDeviceSettings$$ExternalSyntheticLambda0();

    @Override
    public final void run() {
        // Disconnects first so that device selection starts without a connection.
        MainActivity.DisconnectDevice();
        MainActivity.ActMain.CmHome();
        MainActivity.ActMain.SelectDevice(false);
    }
}

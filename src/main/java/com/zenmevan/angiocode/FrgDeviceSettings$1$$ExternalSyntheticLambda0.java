package com.zenmevan.angiocode;

public final class FrgDeviceSettings$1$$ExternalSyntheticLambda0 implements Runnable {
    public static final FrgDeviceSettings$1$$ExternalSyntheticLambda0 INSTANCE = new FrgDeviceSettings$1$$ExternalSyntheticLambda0();

    @Override
    public final void run() {
        // Passed to RunOnMainThread so the switch to the home screen happens on the main thread.
        MainActivity.ActMain.CmHome();
    }
}

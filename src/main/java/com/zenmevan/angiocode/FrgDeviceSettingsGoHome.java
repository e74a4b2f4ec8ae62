/*
 * Shared runnable that shows the main activity's home screen, sent to the main thread after a
 * format attempt.
 */
package com.zenmevan.angiocode;

public final class FrgDeviceSettingsGoHome implements Runnable {
    public static final FrgDeviceSettingsGoHome INSTANCE = new FrgDeviceSettingsGoHome();

    @Override
    public final void run() {
        MainActivity.ActMain.CmHome();
    }
}

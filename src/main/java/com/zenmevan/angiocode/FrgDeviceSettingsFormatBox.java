/*
 * Confirmation box for formatting the memory card. PreSetup joins the question with a red
 * data-loss warning. On yes, with a valid card, a wait message is queued, Format runs, and a false
 * result is raised as an exception so the same error box handles it. The wait item is marked and
 * the queue pumped in finally. The device is then disconnected, the home screen is shown on the
 * main thread, and device selection starts, whether formatting succeeded or not.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.ColorString;
import ru.zenmevan.vk.mainuti.DIstr;
import ru.zenmevan.vk.mainuti.DlgInterfaceDefaults;
import ru.zenmevan.vk.mainuti.MainUti;
import ru.zenmevan.vk.mainuti.MessageBoxer;
import ru.zenmevan.vk.ptoolbaractivity.PToolbarActivity;

class FrgDeviceSettingsFormatBox extends MessageBoxer {
    /**
     * The argument is ignored; the box keeps no reference to the settings page.
     */
    public FrgDeviceSettingsFormatBox(FrgDeviceSettings frgDeviceSettings) {
    }

    @Override
    public void PreSetup() {
        ColorString colorString = new ColorString();
        colorString.Append(-1, MainUti.Rstring(R.string.MSG_FORMAT_Q));
        colorString.Append(R.color.CID_R_RED_LIGHT, MainUti.Rstring(R.string.MSG_DATA_LOST));
        SetText(colorString);
    }

    @Override
    public void OnPositiveResult() {
        if (MainActivity.IsMemoryCardValid(true)) {
            try {
                String message = MainUti.fsstr(MainUti.Rstring(R.string.MSG_FORMATTING));
                PToolbarActivity.WaitCursor cursor = PToolbarActivity.WCursor;
                DIstr cursorItem = new DIstr(message);
                cursor.Queue.ThisList.add(cursorItem);
                cursor.PumpQueue();
                try {
                    if (MainActivity.GetCard().Format()) {
                        MainUti.MessageBoxEx(MainUti.TopActivity, 513, R.string.MSG_SUCCESS, R.string.MSG_FORMAT_OK, null);
                    } else {
                        throw new Exception();
                    }
                } finally {
                    // снять сообщение ожидания
                    cursorItem.Data |= 1;
                    PToolbarActivity.WCursor.PumpQueue();
                }
            } catch (Exception unused) {
                MainUti.ErrBox(R.string.MSG_FORMAT_FAILED);
            }
            // Reached after both outcomes, since the catch does not return.
            MainActivity.DisconnectDevice();
            // Only the home-screen switch is sent to the main thread; SelectDevice is called on
            // the current thread.
            BaseApplication.RunOnMainThread(FrgDeviceSettingsGoHome.INSTANCE);
            MainActivity.ActMain.SelectDevice(true);
        }
    }

    @Override
    public void EvCommand(int cmdId) {
        DlgInterfaceDefaults.EvCommand(this, cmdId);
    }
}

/*
 * Runs one of three settings-page actions chosen by Kind: 0 opens the device user list, 1 asks to
 * confirm card formatting, and any other value forces a firmware reload. The firmware path records
 * the current force-update flag, turns it on, allows multi-target cancel, and posts the shared
 * reconnect runnable so disconnecting happens after the click returns.
 */
package com.zenmevan.angiocode;

import ru.zenmevan.vk.devices.Protocol;
import ru.zenmevan.vk.devices.protangioscan.ProtAngioscan;
import ru.zenmevan.vk.mainuti.BaseApplication;
import ru.zenmevan.vk.mainuti.GUI;
import ru.zenmevan.vk.mainuti.MainUti;

public final class FrgDeviceSettingsClick implements GUI.SimpleOnClickListener {
    /**
     * Only 0 and 1 are matched; every other value takes the firmware path.
     */
    public final int Kind;
    public final FrgDeviceSettings Owner;

    @Override
    public final void OnClick() {
        switch (Kind) {
            case 0:
                // список пользователей устройства
                MainActivity.ActMain.SetFragment(new FrgDeviceUsers1(), false, 0, null);
                return;
            case 1:
                // запрос на форматирование карты памяти
                MainUti.MessageBoxEx(MainUti.TopActivity, 272, R.string.MSG_CONFIRM, R.string.MSG_FORMAT_Q,
                        new FrgDeviceSettingsFormatBox(Owner));
                return;
            default:
                // принудительная загрузка прошивки
                MainActivity.SavedForceTargetUpdate = ProtAngioscan.ForceTargetUpdate.get();
                MainActivity.UseSavedForceTargetUpdate = true;
                ProtAngioscan.ForceTargetUpdate.set(true);
                Protocol.AllowMultiTargetCancel = true;
                // Posting rather than calling defers the disconnect until the current handler has
                // finished.
                BaseApplication.BaseHandler.post(FrgDeviceSettingsReconnect.INSTANCE);
                return;
        }
    }

    public FrgDeviceSettingsClick(FrgDeviceSettings Owner, int Kind) {
        this.Kind = Kind;
        this.Owner = Owner;
    }
}
